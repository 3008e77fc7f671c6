// Plain stand-in for the Google Analytics SDK (Tracker under its obfuscated name), not the real library.
package com.google.android.gms.analytics;

public class k extends Tracker {
    k(String trackingId) {
        super(trackingId);
    }
}
