/*
 * Holds one action from an event message, read by Gson from keys such as "@name", "@id" and
 * "@state", with error text, a tuner index and raw data strings. getDataHashmap turns the raw
 * "key|value" strings into a lookup map on first use and then keeps returning that same map.
 */
package tv.simple.model.event;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;

public class Action {
    @SerializedName("@name")
    private String name;
    @SerializedName("@id")
    private String id;
    @SerializedName("@state")
    private String state;
    private String errorCode;
    private String errorDetail;
    private java.util.List<java.lang.String> data;
    private HashMap<String, String> mDataHashMap;
    private Integer tunerIndex;

    public String getId() {
        return id;
    }

    public String getState() {
        return state;
    }

    public String getName() {
        return name;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public HashMap<String, String> getDataHashmap() {
        // The map is built only once and cached in mDataHashMap, so later calls return the same
        // instance. A null data list gives an empty map.
        if (mDataHashMap == null) {
            mDataHashMap = new HashMap<>();
            if (data != null) {
                for (String tmp : data) {
                    // Example: "a.b_c|xyz" splits into "a.b_c" and "xyz". The key part is split on
                    // '.' or '_', and only its last piece "c" is used, so the entry is c→xyz. Text
                    // after a second '|' is dropped. An entry with no '|' makes arr[1] throw
                    // ArrayIndexOutOfBoundsException. A later duplicate key overwrites the earlier
                    // one.
                    String arr[] = tmp.split("\\|");
                    String keyArr[] = arr[0].split("\\.|_");
                    mDataHashMap.put(keyArr[keyArr.length - 1], arr[1]);
                }
            }
        }
        return mDataHashMap;
    }

    public Integer getTunerIndex() {
        return tunerIndex;
    }
}
