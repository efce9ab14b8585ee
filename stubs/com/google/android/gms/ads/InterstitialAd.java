// Stand-in for the ad service's interstitial (the service is not rebuilt here): it never loads an
// ad, so isLoaded stays false and show has nothing to show. It counts the requests it is given.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private int requests;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Counts calls made before setAdUnitId, where the library throws.
     */
    public void loadAd(AdRequest request) {
        requests++;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
