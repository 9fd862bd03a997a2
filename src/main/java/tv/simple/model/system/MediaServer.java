/*
 * Root description of one media server device. Gson fills it from JSON, and the sub-objects hold
 * system info, streaming, configuration, storage, processing, software and product state. getId
 * accepts either of two id keys. getHardwareGeneration reads SysInfo's model. compareTo sorts
 * servers by SysConfig name.
 */
package tv.simple.model.system;

import com.google.gson.annotations.SerializedName;
import com.caldavex.helpers.utility.Helpers;

import java.io.Serializable;

public class MediaServer implements Comparable<MediaServer>, Serializable {

    public static final String GEN_1_MODEL = "STV_1000";

    @SerializedName("@_id")
    private String id;
    @SerializedName("_id")
    private String id2;
    private SysInfo SysInfo;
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

    public String getId(){
        return id != null ? id : id2;
    }

    public StorageDeviceStates getStorageDeviceStates(){
        return StorageDeviceStates;
    }

    public ProcessingConfig getProcessingConfig(){
        return ProcessingConfig;
    }

    public SoftwareState getSoftwareState(){
        return SoftwareState;
    }

    public SoftwareConfig getSoftwareConfig(){
        return SoftwareConfig;
    }

    public ProductState getProductState(){
        return ProductState;
    }

    // Generation 1 unless a known model other than GEN_1_MODEL is reported
    public int getHardwareGeneration(){
        // Stays 1 when SysInfo or its model is missing. Both sides are lower-cased with the same
        // Helpers locale, so "stv_1000" also counts as generation 1, while any other model string
        // such as "X200" gives 2.
        int generation = 1;

        if(SysInfo != null && SysInfo.getModel() != null){
            SysInfo.getModel().toLowerCase(Helpers.getLocale());

            if(!GEN_1_MODEL.toLowerCase(Helpers.getLocale()).equals(SysInfo.getModel().toLowerCase(Helpers.getLocale()))){
                generation = 2;
            }
        }

        return generation;
    }

    @Override
    public int compareTo(MediaServer another){
        // Case-sensitive lexicographic order on SysConfig names. Both servers need a non-null
        // SysConfig and name, otherwise a NullPointerException is thrown.
        return getSysConfig().getName().compareTo(another.getSysConfig().getName());
    }
}
