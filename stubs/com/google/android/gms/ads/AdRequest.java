// Stand-in for the Google Mobile Ads request (the ads SDK is not served here and an ad service is not rebuilt):
// it carries nothing, and AdView.loadAd shows no ad for it.
package com.google.android.gms.ads;

public class AdRequest {

    /**
     * Only build() exists here; the library's Builder also offers setters like addKeyword.
     */
    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
