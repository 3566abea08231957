package com.google.android.material.bottomsheet;

import android.view.View;

import java.util.ArrayList;

/**
 * Stand-in for Material's bottom sheet behaviour: it keeps the sheet's state ({@code N}), shows or
 * hides the sheet's view for it, and tells its callbacks of each change, and of the slide where
 * the sheet settles (1 expanded, 0 collapsed).
 */
public class BottomSheetBehavior<V extends View> {
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;
    public static final int STATE_HALF_EXPANDED = 6;

    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(View bottomSheet, int newState);

        public abstract void onSlide(View bottomSheet, float slideOffset);
    }

    /** The state. */
    public int N = STATE_HIDDEN;
    public final V view;
    public final ArrayList<BottomSheetCallback> callbacks = new ArrayList<>();

    public BottomSheetBehavior(V view) {
        this.view = view;
        view.setVisibility(View.GONE);
    }

    public void addBottomSheetCallback(BottomSheetCallback callback) {
        callbacks.add(callback);
    }

    /** Sets the state. */
    public void t(int state) {
        if (state == N) return;
        N = state;
        view.setVisibility(state == STATE_HIDDEN ? View.GONE : View.VISIBLE);
        for (BottomSheetCallback callback : new ArrayList<>(callbacks)) {
            if (state == STATE_EXPANDED || state == STATE_COLLAPSED) callback.onSlide(view, state == STATE_EXPANDED ? 1f : 0f);
            callback.onStateChanged(view, state);
        }
    }

    /** Settles the sheet at the state. */
    public void w(View child, int state, boolean animate) {
        t(state);
    }
}
