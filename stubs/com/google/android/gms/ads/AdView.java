// Stand-in for the Google Mobile Ads banner view (the ads SDK is not served here and an ad service is not rebuilt):
// an empty view that the layout inflates and that shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
