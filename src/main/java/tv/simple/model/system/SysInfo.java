/*
 * Hardware identity and status of a media server. MediaServer.getHardwareGeneration reads Model
 * from here.
 */
package tv.simple.model.system;

import java.io.Serializable;

public class SysInfo implements Serializable {
    private String Model;
    private String Manufacturer;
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
