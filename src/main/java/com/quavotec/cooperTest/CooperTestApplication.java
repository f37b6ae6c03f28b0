/*
 * Owns one app-wide interstitial ad and a static handle to the Application. onCreate saves the
 * instance, loads the first ad and sets a listener that loads a new one each time an ad is closed.
 * show() displays the ad whenever one is loaded. showAd also checks the no-ad setting and a stored
 * counter.
 */
package com.quavotec.cooperTest;

import android.app.Application;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.quavotec.cooperTest.util.Settings;

public class CooperTestApplication extends Application {
    public static InterstitialAd interAd;
    private Settings mSettings;
    /**
     * Null until onCreate runs, so getInstance returns null before that.
     */
    private static CooperTestApplication instance = null;

    public static CooperTestApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mSettings = Settings.getInstance(this);
        interAd = new InterstitialAd(this);
        interAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        requestNewInterstitial();
        interAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Loads the next ad after each close, so one is ready for the next display.
                requestNewInterstitial();
            }

        });
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interAd.loadAd(adRequest);

    }

    public void show() {
        if (interAd.isLoaded()) {
            interAd.show();
        }
    }

    public void showAd() {
        if (!mSettings.isNoAdVersion()) {
            // Displays only when the stored count is exactly 2 and an ad is loaded; setAdCount
            // runs on every call that is not in the no-ad version, whether or not an ad was shown.
            if (mSettings.getAdCount() == 2) {
                if (interAd.isLoaded()) {
                    interAd.show();
                }
            }
            mSettings.setAdCount();
        }
    }

}
