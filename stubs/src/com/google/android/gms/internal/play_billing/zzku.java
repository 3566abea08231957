package com.google.android.gms.internal.play_billing;

/** Stand-in for Play Billing's internal client-info proto: which package and library version log. */
public final class zzku {
    public final String packageName;

    public zzku(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return packageName;
    }
}
