package com.google.android.ump;

/** Stand-in for UMP's ConsentRequestParameters: the info update's parameters (none are set). */
public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
