package com.google.firebase.remoteconfig;

/** Stand-in for Firebase Remote Config's client-side exception. */
public class FirebaseRemoteConfigClientException extends Exception {
    public FirebaseRemoteConfigClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
