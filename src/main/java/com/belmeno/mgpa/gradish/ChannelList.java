/*
 * Holds a list of channel strings parsed from a JSON array; getChannels returns null until
 * parseChannels succeeds with a non-empty array.
 */
package com.belmeno.mgpa.gradish;

import java.util.ArrayList;

import org.json.JSONArray;

public class ChannelList {
    private static final String channelControlKey = SdkConstants.NAME + "_vendorChannelControl";
    private ArrayList channels = null;

    public ArrayList getChannels() {
        return this.channels;
    }

    /**
     * A null or empty array returns false and keeps any earlier list, while a successful call
     * replaces it with a new one.
     */
    public boolean parseChannels(JSONArray channels) {
        if (channels == null || channels.length() <= 0) {
            return false;
        }
        this.channels = new ArrayList();
        for (int i = 0; i < channels.length(); i++) {
            // optString turns a non-string entry into its text form instead of rejecting it, so
            // each array slot adds one entry.
            this.channels.add(channels.optString(i));
        }
        return true;
    }
}
