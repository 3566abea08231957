package com.google.android.ump;

import android.app.Activity;

/** Stand-in for UMP's ConsentForm: shown over the activity, it is answered at once. */
public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    public void show(Activity activity, OnConsentFormDismissedListener onDismissed) {
        onDismissed.onConsentFormDismissed(null);
    }
}
