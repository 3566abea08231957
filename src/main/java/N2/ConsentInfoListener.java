package N2;

import com.google.android.ump.ConsentInformation;

/**
 * What the consent flow reports: the form is ready to load, it was handled, or it failed.
 */
public interface ConsentInfoListener {
    void onConsentFormReady(ConsentInformation consentForm);

    void onConsentHandled(ConsentInformation consentForm);

    void onConsentError(Exception e);
}
