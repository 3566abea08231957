package com.google.android.gms.internal.play_billing;

/** Stand-in for Play Billing's internal log proto of a status. */
public final class zzlq {
    public final String name;

    public zzlq(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
