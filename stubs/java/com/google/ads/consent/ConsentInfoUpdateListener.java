// Plain stand-in for the Google consent SDK (ConsentInfoUpdateListener), not the real library.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    /** The consent information was updated. */
    void a(ConsentStatus consentStatus);

    /** The update failed. */
    void a(String errorDescription);
}
