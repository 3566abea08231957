package com.mapway.view;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Stand-in for the maker's view library's bottom sheet behaviour: Material's behaviour that also
 * knows whether the station info is shown in it.
 */
public class BottomSheetBehaviour<V extends View> extends BottomSheetBehavior<V> {
    public boolean stationInfoShown;

    public BottomSheetBehaviour(V view) {
        super(view);
    }
}
