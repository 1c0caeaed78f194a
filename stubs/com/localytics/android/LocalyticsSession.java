/*
 * Stand-in for the Localytics analytics client, which no registry serves and whose servers can't
 * be reached. Only the members that LocalyticsHelper calls are here. Tagged events are kept until
 * upload(), which writes each one to android.util.Log in place of sending it to Localytics.
 */
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalyticsSession {

    private static final String TAG = "LocalyticsSession";

    private final String appKey;
    private final List<String> events = new ArrayList<String>();
    private boolean open = false;

    /**
     * The context is ignored here and events stay in memory; the Localytics client keeps them in
     * storage on the device.
     */
    public LocalyticsSession(Context context, String appKey) {
        this.appKey = appKey;
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }

    /**
     * Events are kept only while the session is open; attributes may be null.
     */
    public void tagEvent(String event, Map<String, String> attributes) {
        if (open) {
            events.add(attributes == null ? event : event + " " + attributes);
        }
    }

    /**
     * Sends the events not yet sent, one log line each with the app key, and forgets them.
     */
    public void upload() {
        for (String event : events) {
            Log.i(TAG, appKey + ": " + event);
        }
        events.clear();
    }
}
