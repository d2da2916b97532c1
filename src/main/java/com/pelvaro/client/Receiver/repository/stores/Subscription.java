/*
 * Records the state of one subscription: a status parsed from text, an action URL, an id, a
 * reason, and attributes that each hold a list. isSubscribed is true only for SUBSCRIBED, and
 * toString prints only the fields that are set.
 */
package com.pelvaro.client.Receiver.repository.stores;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.annotations.SerializedName;

public class Subscription
{
    private StatusType status;
    private URL actionUrl = null;
    private URL questionUrl = null;
    private String subscriptionId;
    /**
     * Attribute lists keyed by name; putting an existing key again replaces its earlier list.
     */
    private Map attributes = new HashMap();
    String reason;

    public void putAttribute(String key, List value)
    {
        attributes.put(key, value);
    }

    public URL getActionUrl()
    {
        return actionUrl;
    }

    public boolean isSubscribed()
    {
        return (status == StatusType.SUBSCRIBED);
    }

    public void setActionUrl(URL actionUrl)
    {
        this.actionUrl = actionUrl;
    }

    public void setSubscriptionId(String subscriptionId)
    {
        this.subscriptionId = subscriptionId;
    }

    public void setReason(String reason)
    {
        this.reason = reason;
    }

    public void setStatus(String status)
    {
        // Text that is not recognised becomes NOT_SUBSCRIBED; null throws, because fromString
        // calls toLowerCase on it.
        this.status = StatusType.fromString(status);
    }

    @Override
    public String toString()
    {
        StringBuilder out = new StringBuilder("Subscription{");
        if (subscriptionId != null)
        {
            out.append(("mId='" + subscriptionId + '\n'));
        }
        if (actionUrl != null)
        {
            out.append("mActionUrl=" + actionUrl.toString() + "\n");
        }
        if (questionUrl != null)
        {
            out.append("mQuestionUrl=" + questionUrl.toString() + "\n");
        }
        if (!attributes.isEmpty())
        {
            // Each attribute is printed as its key, a colon and the list's own toString.
            Set<String> keys = attributes.keySet();
            for (String key : keys)
            {
                out.append(key + ":" + attributes.get(key) + "\n");
            }
        }
        if (status != null)
        {
            out.append("mStatus=" + status + "\n");
        }
        if (reason != null)
        {
            out.append(("mReason='" + reason + '\n'));
        }
        out.append('}');

        return out.toString();
    }

    /**
     * The SerializedName values set Gson's names for these constants; Gson does not use
     * fromString.
     */
    public enum StatusType
    {
        @SerializedName("subscribed")
        SUBSCRIBED,

        @SerializedName("notsubscribed")
        NOT_SUBSCRIBED,

        @SerializedName("pending")
        PENDING,

        @SerializedName("approved")
        APPROVED,

        @SerializedName("denied")
        DENIED;

        public static StatusType fromString(String str)
        {
            // The input is lower-cased with the default locale before matching, so "Pending" gives
            // PENDING and "DENIED" gives DENIED.
            String lowerCased = str.toLowerCase();
            switch (lowerCased)
            {
                case "notSubscribed":
                    return NOT_SUBSCRIBED;
                case "subscribed":
                    return SUBSCRIBED;
                case "pending":
                    return PENDING;
                case "approved":
                    return APPROVED;
                case "denied":
                    return DENIED;
                default:
                    // Any other input is treated as not subscribed.
                    return NOT_SUBSCRIBED;
            }
        }
    }
}
