/*
 * Subscription state of the product on a media server. The id comes from the "@_id" key and the
 * rest from field names. The day count and the expired flag are boxed, so a missing value reads as
 * null rather than 0 or false.
 */
package tv.simple.api.models.system;

import com.google.gson.annotations.SerializedName;

public class ProductState
{
    @SerializedName("@_id")
    private String id;

    private String ProductCode;
    private String ProductName;
    private String SubscriptionState;
    private Integer DaysToExpiration;
    private Boolean Expired;

    public String getId() {
        return id;
    }

    public String getProductCode() {
        return ProductCode;
    }

    public String getProductName() {
        return ProductName;
    }

    public String getSubscriptionState() {
        return SubscriptionState;
    }

    public Integer getDaysToExpiration() {
        return DaysToExpiration;
    }

    public Boolean getExpired() {
        return Expired;
    }
}
