package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads request (not the real SDK): it carries nothing.
 */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
