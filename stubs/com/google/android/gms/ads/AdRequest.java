/*
 * Stand-in for Google Mobile Ads' AdRequest, which no registry here serves: only the builder that
 * MainActivity calls. It carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
