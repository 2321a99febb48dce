// Plain stand-in for the ad service's listener (com.google.android.gms.ads is not served).
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * Sole callback here; the real AdListener has more.
     */
    public void onAdLoaded() {
    }
}
