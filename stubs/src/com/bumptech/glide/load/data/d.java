package com.bumptech.glide.load.data;

/** Stand-in for Glide's DataFetcher.DataCallback under its shrunk name: d = onLoadFailed, g = onDataReady. */
public interface d {
    void d(Exception e);

    void g(Object data);
}
