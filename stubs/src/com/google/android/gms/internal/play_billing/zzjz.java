package com.google.android.gms.internal.play_billing;

/** Stand-in for Play Billing's internal log proto of an API call's failure. */
public final class zzjz {
    public final String name;

    public zzjz(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
