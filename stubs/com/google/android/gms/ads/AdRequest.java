// Stand-in for the Google Mobile Ads SDK's AdRequest, which no reachable registry serves. It carries
// nothing: the stand-in ad service serves no ad.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
