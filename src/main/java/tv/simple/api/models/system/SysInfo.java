/*
 * Basic identity of a media server: manufacturer, model and a status string, each stored exactly
 * as read.
 */
package tv.simple.api.models.system;

public class SysInfo
{
    private String Manufacturer;
    private String Model;
    private String MediaServerStatus;

    public String getManufacturer() {
        return Manufacturer;
    }

    public String getModel() {
        return Model;
    }

    public String getMediaServerStatus() {
        return MediaServerStatus;
    }
}
