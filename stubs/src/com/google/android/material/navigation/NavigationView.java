package com.google.android.material.navigation;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import R0.NavigationMenuPresenter;

/**
 * Stand-in for Material's NavigationView: a FrameLayout showing its presenter's menu view, with the
 * system insets it was given (c_3) and the drawable painted under them (b).
 */
public class NavigationView extends FrameLayout {
    public Rect c_3;
    public final NavigationMenuPresenter k;
    public Drawable b;

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        k = new NavigationMenuPresenter(context);
        addView(k.b);
    }
}
