package com.google.android.ump;

/** Stand-in for UMP's ConsentInformation: the consent state the last info update left. */
public class ConsentInformation {
    public boolean consentFormAvailable;

    public boolean isConsentFormAvailable() {
        return consentFormAvailable;
    }
}
