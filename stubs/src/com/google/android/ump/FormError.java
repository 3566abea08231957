package com.google.android.ump;

/** Stand-in for UMP's FormError: why the consent info update or the consent form failed. */
public class FormError {
    private final String message;

    public FormError(int errorCode, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
