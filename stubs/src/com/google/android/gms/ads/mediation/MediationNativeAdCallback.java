package com.google.android.gms.ads.mediation;

// Stand-in for Google Mobile Ads' MediationNativeAdCallback: the mediated native ad's events reported back.
public interface MediationNativeAdCallback {
    void onVideoComplete();
}
