/*
 * Configuration of a media server as Gson reads it. It covers its name, region, relay URLs,
 * recording guard times, player session limits, storage reserves, feature flags and tuner scan
 * threshold. Every numeric and flag field is boxed, so a key missing from the JSON leaves it null.
 */
package tv.simple.model.system;

import java.io.Serializable;

public class SysConfig implements Serializable {
    /**
     * MediaServer.compareTo sorts servers by this name, so it must be set wherever servers are
     * sorted.
     */
    private String Name;
    private String CountryCode;
    private String ZipPostalCode;
    private String DistributionServiceID;
    private String StoragePurgePolicy;
    private String RelayListenURL;
    private String RelayStreamURL;
    private String EventDefaultResponseChannel;
    /**
     * The start and end recording guards are Integer. Auto-unboxing one that was never set throws
     * a NullPointerException.
     */
    private Integer RecordGuardStart;
    private Integer RecordGuardEnd;
    private Integer PlayerSessionTimeout;
    private Integer MaxPlayerSessions;
    private Integer LivePauseBufferLength;
    private Integer StorageReservedForStartRecording;
    private Integer StorageReservedForContinueRecording;
    private Integer StorageMinReadSpeed;
    /**
     * Boolean flags can be null as well as true or false, so a caller has to decide what null
     * means before testing them.
     */
    private Boolean EnableLogging;
    private Boolean EnableGuideUpload;
    private Boolean EraseDataFollowingRescue;
    private Boolean IsPremium;
    /**
     * Kept as a Float percentage exactly as the JSON gives it, with no range check.
     */
    private Float TunerScanMinSignalStrengthPercent;

    public String getName() {
        return Name;
    }

    public String getCountryCode() {
        return CountryCode;
    }

    public String getZipPostalCode() {
        return ZipPostalCode;
    }

    public String getDistributionServiceID() {
        return DistributionServiceID;
    }

    public String getStoragePurgePolicy() {
        return StoragePurgePolicy;
    }

    public String getRelayListenURL() {
        return RelayListenURL;
    }

    public String getRelayStreamURL() {
        return RelayStreamURL;
    }

    public String getEventDefaultResponseChannel() {
        return EventDefaultResponseChannel;
    }

    public Integer getRecordGuardStart() {
        return RecordGuardStart;
    }

    public Integer getRecordGuardEnd() {
        return RecordGuardEnd;
    }

    /**
     * The two guard values are the only fields in this class that can be changed after Gson fills
     * it.
     */
    public void setRecordGuardStart(Integer recordGuardStart) {
        RecordGuardStart = recordGuardStart;
    }

    public void setRecordGuardEnd(Integer recordGuardEnd) {
        RecordGuardEnd = recordGuardEnd;
    }

    public Integer getPlayerSessionTimeout() {
        return PlayerSessionTimeout;
    }

    public Integer getMaxPlayerSessions() {
        return MaxPlayerSessions;
    }

    public Integer getLivePauseBufferLength() {
        return LivePauseBufferLength;
    }

    public Integer getStorageReservedForStartRecording() {
        return StorageReservedForStartRecording;
    }

    public Integer getStorageReservedForContinueRecording() {
        return StorageReservedForContinueRecording;
    }

    public Integer getStorageMinReadSpeed() {
        return StorageMinReadSpeed;
    }

    public Boolean getEnableLogging() {
        return EnableLogging;
    }

    public Boolean getEnableGuideUpload() {
        return EnableGuideUpload;
    }

    public Boolean getEraseDataFollowingRescue() {
        return EraseDataFollowingRescue;
    }

    public Boolean getIsPremium() {
        return IsPremium;
    }

    public Float getTunerScanMinSignalStrengthPercent() {
        return TunerScanMinSignalStrengthPercent;
    }
}
