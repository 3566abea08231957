package com.bumptech.glide;

import okio.ByteString;
import okio.Options;

/** Stand-in for a shrunk helper: j builds okio Options from the byte strings a JSON reader matches names against. */
public final class d {
    private d() {
    }

    public static Object j(ByteString[] sequences) {
        return Options.of(sequences);
    }
}
