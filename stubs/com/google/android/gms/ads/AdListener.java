// Stand-in for the Google Mobile Ads SDK's AdListener. The stand-in ad service serves no ad, so it
// never calls these.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
