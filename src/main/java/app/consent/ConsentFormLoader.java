package app.consent;

import android.app.Activity;

import com.google.android.ump.UserMessagingPlatform;

import N2.ConsentInfoListener;
import U2.ConsentFlow;

/**
 * The consent flow's loader: loads UMP's consent form and shows it over the activity. An answered
 * form goes to the listener as handled, a form that fails to load or show as an error.
 */
public final class ConsentFormLoader implements ConsentFlow.FormLoader {
    @Override
    public void load(Activity activity, ConsentInfoListener listener) {
        UserMessagingPlatform.loadConsentForm(activity,
                form -> form.show(activity, error -> {
                    if (error == null) {
                        listener.onConsentHandled(UserMessagingPlatform.getConsentInformation(activity));
                    } else {
                        listener.onConsentError(new Exception(error.getMessage()));
                    }
                }),
                error -> listener.onConsentError(new Exception(error.getMessage())));
    }
}
