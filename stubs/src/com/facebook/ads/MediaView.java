package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

// Stand-in for Meta Audience Network's MediaView: the view that plays an ad's video.
public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }
}
