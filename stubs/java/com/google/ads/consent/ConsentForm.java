// Plain stand-in for the Google consent SDK (ConsentForm), not the real library.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

/** A form without UI: loading succeeds, and showing it closes it as NON_PERSONALIZED, which is stored. */
public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
    }

    /** Loads the form; it answers later, on the main looper. */
    public void a() {
        // Loading always succeeds and needs no network.
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.a();
                }
            }
        });
    }

    /** Shows the form, which closes at once as non-personalized. */
    public void b() {
        // Unlike the SDK, no dialog appears: NON_PERSONALIZED is stored and both callbacks run at
        // once, before b() returns.
        ConsentInformation.store(context, ConsentStatus.NON_PERSONALIZED);
        if (listener != null) {
            listener.b();
            listener.a(ConsentStatus.NON_PERSONALIZED, false);
        }
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder a(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        /** An ad option the form offers; the form without UI offers nothing. */
        public Builder c() {
            return this;
        }

        /** Another ad option; ignored as well. */
        public Builder b() {
            return this;
        }

        public ConsentForm a() {
            return new ConsentForm(this);
        }
    }
}
