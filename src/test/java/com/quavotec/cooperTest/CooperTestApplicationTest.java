/*
 * Checks showAd against the interstitial ad's close callback: four calls show two ads, and none
 * once ads are removed in Settings.
 */
package com.quavotec.cooperTest;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import org.junit.Test;

public class CooperTestApplicationTest extends AppTestCase {
    /**
     * Closed-ad count, zero for each test's new instance.
     */
    private int mShown = 0;

    /**
     * Counts the ads shown, and asks for the next one as the app's own listener does.
     */
    private void countShownAds() {
        // Replaces the ad's listener, so an ad counts only when it is closed.
        CooperTestApplication.interAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mShown++;
                CooperTestApplication.interAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    @Test
    public void everySecondCallShowsTheAd() {
        countShownAds();
        for (int i = 0; i < 4; i++) CooperTestApplication.getInstance().showAd();
        assertEquals(2, mShown);
    }

    @Test
    public void noAdsOnceAdsAreRemoved() {
        countShownAds();
        settings().setAdRemoved(true);
        for (int i = 0; i < 4; i++) CooperTestApplication.getInstance().showAd();
        assertEquals(0, mShown);
    }
}
