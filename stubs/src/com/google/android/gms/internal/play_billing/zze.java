package com.google.android.gms.internal.play_billing;

import android.util.Log;

/** Stand-in for Play Billing's internal logger: zzm logs a warning with its cause. */
public final class zze {
    private zze() {
    }

    public static void zzm(String tag, String message, Throwable error) {
        Log.w(tag, message, error);
    }
}
