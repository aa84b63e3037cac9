/*
 * Stand-in for the ad network, which can't be had here: it shows a plain banner in the ad strip.
 */
package com.bradarel.pipeline.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdsManager {
    public static View showAds(String adId, Activity activity, LinearLayout layout, View adView) {
        if (adView == null) {
            TextView banner = new TextView(activity);
            banner.setText("AD");
            banner.setGravity(Gravity.CENTER);
            banner.setTextColor(Color.BLACK);
            banner.setBackgroundColor(Color.YELLOW);
            adView = banner;
            layout.addView(adView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        return adView;
    }

    public static void destoryAds(String adId, View adView, Activity activity) {
        if (adView != null && adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
    }
}
