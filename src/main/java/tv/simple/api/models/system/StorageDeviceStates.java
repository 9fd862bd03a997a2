/*
 * Wraps the list of StorageDeviceState entries, read from the key "StorageDeviceState".
 */
package tv.simple.api.models.system;

import java.util.List;

public class StorageDeviceStates
{
    private List<StorageDeviceState> StorageDeviceState;

    public List<StorageDeviceState> getStorageDeviceState() {
        return StorageDeviceState;
    }
}
