// Stand-in for the ad network's request, so that the app's ad code runs without an ad network.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
