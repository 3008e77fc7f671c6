// Plain stand-in for the Google Mobile Ads SDK (AdView), not the real library.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/** A banner that stays empty: there is no ad server, so every load answers no fill, later, on the main looper. */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // Unlike the SDK's AdView, no ad is requested: the request and a later no-fill are only
        // logged.
        Log.i("Ads", "banner load " + request);
        post(new Runnable() {
            public void run() {
                Log.i("Ads", "banner no fill");
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    /** Pauses the banner (obfuscated name). */
    public void b() {
        pause();
    }

    /** Resumes the banner (obfuscated name). */
    public void c() {
        resume();
    }

    /** Destroys the banner. */
    public void a() {
    }
}
