/*
 * Gson model of one service entry, whose code and URL are read from the keys "@code" and "@url"
 * rather than from the field names.
 */
package tv.simple.api.models.service;

import com.google.gson.annotations.SerializedName;

public class Service
{
    @SerializedName("@code")
    private String code;
    @SerializedName("@url")
    private String url;

    public String getCode() {
        return code;
    }

    public String getUrl() {
        return url;
    }
}
