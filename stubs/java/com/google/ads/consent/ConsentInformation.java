// Plain stand-in for the Google consent SDK (ConsentInformation), not the real library.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * There is no consent server: the location is never known (so "in the EEA or unknown" is true) and
 * the status is the one the consent form last stored, UNKNOWN at first.
 */
public class ConsentInformation {
    static final String PREFS = "consent_stand_in";
    static final String STATUS = "status";
    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ConsentInformation a(Context context) {
        return new ConsentInformation(context);
    }

    static void store(Context context, ConsentStatus status) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(STATUS, status.name()).apply();
    }

    /** Requests the consent information; it answers later, on the main looper. */
    public void a(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Unlike the SDK, no server is asked: the answer is the status ConsentForm last stored, or
        // UNKNOWN.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.a(ConsentStatus.valueOf(prefs.getString(STATUS, ConsentStatus.UNKNOWN.name())));
            }
        });
    }

    /** Whether the user is in the EEA or the location is unknown. */
    public boolean d() {
        // Always true, whatever the location.
        return true;
    }
}
