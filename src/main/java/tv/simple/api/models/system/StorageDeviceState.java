/*
 * State of one storage device, keyed by the "@_id" value. It holds state, file system, attach type
 * and privileges as strings, three Boolean flags, and capacity and free space as Long. Every field
 * is boxed, so a device missing a value reports null. Check capacity and free space for null
 * before comparing them, because auto-unboxing a null throws NullPointerException.
 */
package tv.simple.api.models.system;

import com.google.gson.annotations.SerializedName;

public class StorageDeviceState
{
    @SerializedName("@_id")
    private String id;

    private String State;
    private String FileSystem;
    private String AllowedFileSystems;
    private String AttachType;
    private String Privileges;
    private Boolean VolumeName;
    private Boolean System;
    private Boolean Ready;

    private Long Capacity;
    private Long FreeSpace;

    public String getState() {
        return State;
    }

    public String getFileSystem() {
        return FileSystem;
    }

    public String getAllowedFileSystems() {
        return AllowedFileSystems;
    }

    public String getAttachType() {
        return AttachType;
    }

    public String getPrivileges() {
        return Privileges;
    }

    public Boolean getVolumeName() {
        return VolumeName;
    }

    public Boolean getSystem() {
        return System;
    }

    public Boolean getReady() {
        return Ready;
    }

    public Long getCapacity() {
        return Capacity;
    }

    public Long getFreeSpace() {
        return FreeSpace;
    }
}
