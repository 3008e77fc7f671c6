// Plain stand-in for the Google consent SDK (ConsentStatus), not the real library.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
