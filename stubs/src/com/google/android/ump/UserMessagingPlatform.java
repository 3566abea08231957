package com.google.android.ump;

import android.content.Context;

/**
 * Stand-in for UMP's UserMessagingPlatform: the app's consent information and the consent form
 * loader. The form loads unless {@link #loadError} is set (tests set it to make the load fail).
 */
public final class UserMessagingPlatform {
    private static final ConsentInformation consentInformation = new ConsentInformation();
    public static FormError loadError;

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        if (loadError != null) {
            onFailure.onConsentFormLoadFailure(loadError);
        } else {
            onSuccess.onConsentFormLoadSuccess(new ConsentForm());
        }
    }
}
