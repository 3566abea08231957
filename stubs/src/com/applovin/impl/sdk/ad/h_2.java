package com.applovin.impl.sdk.ad;

import logging.AppLog;

/** Stand-in for a merged lambda that the shrinker put in an ad library's class: a schedule callback that logs failures. */
public final class h_2 implements l0.ScheduleCallback {
    public final int kind;

    public h_2(int kind) {
        this.kind = kind;
    }

    @Override
    public void onSchedule(Exception error) {
        if (error != null) {
            AppLog.logError("EventGDTLogger", "Sending event failed: " + error);
        }
    }
}
