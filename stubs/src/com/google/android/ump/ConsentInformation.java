package com.google.android.ump;

import android.app.Activity;

/**
 * Stand-in for UMP's ConsentInformation: the consent state the last info update left. The update
 * finds a consent form available and reports success.
 */
public class ConsentInformation {
    public boolean consentFormAvailable;

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    public boolean isConsentFormAvailable() {
        return consentFormAvailable;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        consentFormAvailable = true;
        onSuccess.onConsentInfoUpdateSuccess();
    }
}
