package com.bumptech.glide;

import android.content.res.Resources;
import android.view.View;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapway.isubway.R;

import app.viewmodel.MainViewModel;
import app.viewmodel.MapViewModel;

/**
 * The map screen's card helpers (the shrinker moved them into this class): which of the
 * find-route button, station card and route card show, and the button's image.
 */
public final class c {
    private c() {
    }

    private static int mapMode(MainViewModel viewModel) {
        Integer mode = viewModel.getMapMode().getValue();
        return mode == null ? 0 : mode;
    }

    /** The find-route button shows once both stations are chosen, the station card while one is. */
    public static void D(Resources resources, MainViewModel viewModel, FloatingActionButton button, MaterialCardView stationCard, boolean animate) {
        button.setVisibility(mapMode(viewModel) == 2 ? View.VISIBLE : View.GONE);
        stationCard.setVisibility(mapMode(viewModel) == 1 ? View.VISIBLE : View.GONE);
    }

    /** The route card shows, in place of the station card, while a route joins both stations. */
    public static void A(Resources resources, MainViewModel viewModel, MapViewModel mapViewModel, MaterialCardView routeCard, MaterialCardView stationCard) {
        boolean route = mapViewModel.getRouteLiveData().getValue() != null
                && mapViewModel.getOriginName() != null && mapViewModel.getDestinationName() != null;
        routeCard.setVisibility(route ? View.VISIBLE : View.GONE);
        if (route) stationCard.setVisibility(View.GONE);
    }

    /** The button shows the destination icon once both stations are chosen. */
    public static void K(Resources resources, MainViewModel viewModel, FloatingActionButton button, MaterialCardView stationCard) {
        button.setImageResource(mapMode(viewModel) == 2 ? R.drawable.ic_pathway_destination : R.drawable.ic_pathway_from);
    }
}
