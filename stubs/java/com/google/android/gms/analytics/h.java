// Plain stand-in for the Google Analytics SDK (HitBuilders.ScreenViewBuilder under its obfuscated name), not the real library.
package com.google.android.gms.analytics;

public class h extends HitBuilders.ScreenViewBuilder {
}
