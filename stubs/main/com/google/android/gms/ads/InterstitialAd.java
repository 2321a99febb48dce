// Plain stand-in for the ad service's interstitial (com.google.android.gms.ads is not served):
// loading reports the ad loaded to the listener; show() displays nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Succeeds at once; real loads are asynchronous and may fail.
        if (listener != null) listener.onAdLoaded();
    }

    public void show() {
    }
}
