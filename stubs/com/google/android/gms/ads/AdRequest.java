// Stand-in for Google Play Services Ads (com.google.android.gms.ads), which no registry here serves.
// Only what the app's own ad classes call.
package com.google.android.gms.ads;

/** An ad request; this stand-in carries nothing. */
public final class AdRequest {

    /** The error code of a request that no ad filled. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() { }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
