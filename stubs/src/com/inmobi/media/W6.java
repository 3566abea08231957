package com.inmobi.media;

/**
 * Stand-in for an InMobi SDK internal: a native ad whose clicks are counted.
 */
public class W6 {
    public int clicks;
}
