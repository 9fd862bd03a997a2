/*
 * One media server within System, MediaServers and then this list, grouping its sections: system
 * info, stream server, configuration, storage, processing, software and product state. Gson maps
 * each section by its capitalized field name; only the id comes from the "@_id" key. A section
 * missing from the input stays null, so check each getter's result.
 */
package tv.simple.api.models.system;

import com.google.gson.annotations.SerializedName;

public class MediaServer
{
    private SysInfo SysInfo;
    @SerializedName("@_id")
    private String id;

    private StreamServer StreamServer;
    private SysConfig SysConfig;
    private StorageDeviceStates StorageDeviceStates;
    private ProcessingConfig ProcessingConfig;
    private SoftwareState SoftwareState;
    private SoftwareConfig SoftwareConfig;
    private ProductState ProductState;

    public SysInfo getSysInfo() {
        return SysInfo;
    }

    public StreamServer getStreamServer() {
        return StreamServer;
    }

    public SysConfig getSysConfig() {
        return SysConfig;
    }

    public String getId() {
        return id;
    }

    public StorageDeviceStates getStorageDeviceStates() {
        return StorageDeviceStates;
    }

    public ProcessingConfig getProcessingConfig() {
        return ProcessingConfig;
    }

    public SoftwareState getSoftwareState() {
        return SoftwareState;
    }

    public SoftwareConfig getSoftwareConfig() {
        return SoftwareConfig;
    }

    public ProductState getProductState() {
        return ProductState;
    }
}
