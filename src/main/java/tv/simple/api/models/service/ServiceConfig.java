/*
 * Gson model of the global service settings. Both values are read from "@"-prefixed keys and kept
 * as raw strings with no parsing here.
 */
package tv.simple.api.models.service;

import com.google.gson.annotations.SerializedName;

public class ServiceConfig
{
    @SerializedName("@directoryUpdatePeriod")
    private String directoryUpdatePeriod;
    @SerializedName("@serviceURLs")
    private String serviceURLs;

    public String getDirectoryUpdatePeriod() {
        return directoryUpdatePeriod;
    }

    public String getServiceURLs() {
        return serviceURLs;
    }
}
