package app.route.map;

import android.view.View;

import org.json.JSONArray;

import app.viewmodel.ClusterState;
import app.viewmodel.ResultState;
import core.AppContext;
import routing.Route;

/**
 * Clicks on the map screen. Kind 0: the find-route button finds the route between the chosen
 * stations and posts it. Kind 1: the station card opens the station sheet. Kind 2: the route card
 * opens the route sheet.
 */
public final class ClickListener implements View.OnClickListener {
    public final RouteMapFragment fragment;
    public final int kind;

    public ClickListener(RouteMapFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                ClusterState state = fragment.clusterViewModel.getStateLiveData().getValue();
                if (state == null || state.from == null || state.to == null) return;
                Route route = fragment.clusterViewModel.getRoute(state.from, state.to);
                fragment.routeDataViewModel.legs = route == null ? new JSONArray() : route.getLegList();
                fragment.routeViewModel.getResultState().setValue(route == null ? ResultState.NONE : ResultState.FOUND);
                fragment.clusterViewModel.getRouteLiveData().setValue(route);
                if (route != null) AppContext.instance.host.showRoute();
                break;
            case 1:
                AppContext.instance.host.showStation();
                break;
            default:
                AppContext.instance.host.showRoute();
                break;
        }
    }
}
