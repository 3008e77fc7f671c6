// Plain stand-in for the Google Analytics SDK (Tracker), not the real library.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Sends nothing anywhere: each hit is logged (tag "Analytics") and kept in HITS. */
public class Tracker {
    /** The last hits of all trackers, oldest first, one readable line each. */
    public static final List<String> HITS = Collections.synchronizedList(new ArrayList<String>());
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Enables advertising-id collection; there is no such id here, so nothing changes. */
    public void a(boolean enabled) {
    }

    /** Sets the screen name sent with the following hits. */
    public void a(String screenName) {
        this.screenName = screenName;
    }

    public void a(Map<String, String> hit) {
        send(hit);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> fields = new LinkedHashMap<>(hit);
        if (screenName != null) {
            fields.put("screen", screenName);
        }
        // Unlike the SDK, no hit is sent: each is only logged and kept in HITS, which drops its
        // oldest line once it passes 200 entries.
        String line = trackingId + " " + fields;
        Log.i("Analytics", line);
        synchronized (HITS) {
            HITS.add(line);
            if (HITS.size() > 200) {
                HITS.remove(0);
            }
        }
    }
}
