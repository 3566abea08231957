package com.mapway.svg.library;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Stand-in for the maker's SVG map renderer view: a WebView that holds the state the app reads and
 * sets. The page that draws the map is not rebuilt.
 */
public class MapwayMapView extends WebView {
    public static float defaultScale = 1f;

    /** Bumped by each route scroll, so an older posted scroll sees it is stale. */
    public int scrollGeneration;
    public Object gestureListener;
    protected float scale = defaultScale;

    public MapwayMapView(Context context) {
        super(context);
    }

    public MapwayMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public float getScale() {
        return scale;
    }
}
