package com.google.android.datatransport.runtime.backends;

/** Stand-in for the datatransport runtime's transport backend factory (the type a backend registry creates). */
public interface BackendFactory {
}
