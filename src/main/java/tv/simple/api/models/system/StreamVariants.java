/*
 * Wraps the list of StreamVariant entries, read from the key "StreamVariant".
 */
package tv.simple.api.models.system;

import java.util.List;

public class StreamVariants
{
    private List<StreamVariant> StreamVariant;

    public List<StreamVariant> getStreamVariant() {
        return StreamVariant;
    }
}
