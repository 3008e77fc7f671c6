// Plain stand-in for the Google Mobile Ads SDK (AdMob mediation adapter), not the real library.
package com.google.ads.mediation.admob;

/** Only names the network whose extras an AdRequest carries. */
public class AdMobAdapter {
}
