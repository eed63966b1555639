package com.zalvofen;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 * Stand-in for the ad service's helper, which is not rebuilt here: it loads and shows no ads and
 * adds nothing to the layout. Its exit interstitial closes the activity, as the real one does
 * when it is dismissed.
 */
public class AdHelper {
    public static final int EXIT_AD_ONLY = 1;

    private final Activity _Activity;

    private AdHelper(Activity activity) {
        _Activity = activity;
    }

    public static AdHelper getInstance(Activity activity) {
        return new AdHelper(activity);
    }

    public void loadStartInterstitial() {
    }

    public void showStartInterstitial() {
    }

    public void addBanner(RelativeLayout container) {
    }

    public void onReload(int which) {
    }

    public void onStop() {
    }

    public void showAppExitInterstitial() {
        _Activity.finish();
    }
}
