// Stand-in for the Google Mobile Ads SDK (not served here): an interstitial counts as loaded once
// loadAd was called, and showing it shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        // Set at once here, while the real ad counts as loaded only after its asynchronous load
        // succeeds.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
    }
}
