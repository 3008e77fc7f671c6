/*
 * Builds and sends ad requests for one banner and one interstitial. The interstitial gets its ad
 * unit id in the constructor, so loadInterstitial works right away. The banner is kept only once
 * loadBanner is given it. Both load methods pass the same four strings to the builder's b method.
 * When the caller reports no opt-in, they also attach the "npa" extras before loading.
 */
package com.beltavio.christmassparks;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdLoader {
    public InterstitialAd interstitial;
    public AdView adView;

    public AdLoader(Context context, String id) {
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(id);
    }

    /**
     * The bundle is registered against AdMobAdapter, so the "npa" value travels with requests for
     * that adapter only.
     */
    private void addNpaExtras(AdRequest.Builder builder) {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
    }

    public void destroyAdView() {
        if (adView != null) {
            // Clearing the field after calling a makes a second call do nothing and lets
            // loadBanner store a fresh view later.
            adView.a();
            adView = null;
        }
    }

    public void loadBanner(AdView adView, boolean enrolleeOptInForPas) {
        this.adView = adView;

        AdRequest.Builder builder = new AdRequest.Builder();
        builder.b("E2DCCADFC16D9CB9A8E21BB4C3E613CA");
        builder.b("B25E64D83D0FE739DE63F66920174B98");
        builder.b("4E11714181B39403F6CECAAFCA2FB3C2");
        builder.b("0DCD1717646C4B4C687653FD4507BA94");

        // A true flag sends the request with no extras bundle at all.
        if (!enrolleeOptInForPas) {
            addNpaExtras(builder);
        }

        adView.loadAd(builder.build());
    }

    public void loadInterstitial(boolean enrolleeOptInForPas) {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.b("E2DCCADFC16D9CB9A8E21BB4C3E613CA");
        builder.b("B25E64D83D0FE739DE63F66920174B98");
        builder.b("4E11714181B39403F6CECAAFCA2FB3C2");
        builder.b("0DCD1717646C4B4C687653FD4507BA94");

        if (!enrolleeOptInForPas) {
            addNpaExtras(builder);
        }

        interstitial.loadAd(builder.build());
    }
}
