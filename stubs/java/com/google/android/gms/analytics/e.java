// Plain stand-in for the Google Analytics SDK (HitBuilders.EventBuilder under its obfuscated name), not the real library.
package com.google.android.gms.analytics;

public class e extends HitBuilders.EventBuilder {
}
