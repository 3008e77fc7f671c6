// Plain stand-in for the Google Mobile Ads SDK (InterstitialAd), not the real library.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** There is no ad server: every load answers no fill later, on the main looper; nothing is ever shown. */
public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Sets the listener. */
    public void a(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "interstitial " + adUnitId + " load " + request);
        // Unlike the SDK, nothing is fetched: every load ends in onAdFailedToLoad with code 3, and
        // b() stays false.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Log.i("Ads", "interstitial " + adUnitId + " no fill");
                if (listener != null) {
                    listener.onAdFailedToLoad(3);
                }
            }
        });
    }

    /** Whether an ad is loaded: never. */
    public boolean b() {
        return false;
    }

    /** Shows the loaded ad; there is none. */
    public void c() {
    }
}
