package com.inmobi.media;

import android.view.View;

/**
 * Stand-in for an InMobi SDK internal: the click handler of a native ad's view. A click on the
 * ad's view counts on the ad and is remembered as the last clicked view.
 */
public class x7 {
    public View lastClicked;

    public static void a(x7 handler, W6 ad, View view) {
        if (handler == null || ad == null) {
            return;
        }
        ad.clicks++;
        handler.lastClicked = view;
    }
}
