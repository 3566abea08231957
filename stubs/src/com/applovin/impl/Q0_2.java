package com.applovin.impl;

import journey.InfoPanel;

/**
 * App helpers that the shrinker moved into an ad library's class: the active-sheet check and the
 * camera zoom-level names.
 */
public final class Q0_2 {
    private Q0_2() {
    }

    /** True when the panel's active sheet is the one named. */
    public static boolean t(InfoPanel panel, String name) {
        return name.equals(panel.getActiveSheet().getValue());
    }

    /** The name of a camera zoom level. */
    public static String y(int level) {
        switch (level) {
            case 1: return "FAR";
            case 2: return "FAR_MED";
            case 3: return "MED";
            case 4: return "MID";
            default: return "null";
        }
    }
}
