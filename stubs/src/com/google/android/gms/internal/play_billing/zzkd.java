package com.google.android.gms.internal.play_billing;

/** Stand-in for Play Billing's internal log proto of an API call's success. */
public final class zzkd {
    public final String name;

    public zzkd(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
