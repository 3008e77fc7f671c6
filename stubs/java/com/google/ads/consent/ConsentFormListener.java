// Plain stand-in for the Google consent SDK (ConsentFormListener), not the real library.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    /** The form has loaded. */
    public void a() {
    }

    /** The form was closed with this choice. */
    public void a(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    /** The form was opened. */
    public void b() {
    }

    /** The form failed. */
    public void a(String errorDescription) {
    }
}
