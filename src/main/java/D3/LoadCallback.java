package D3;

import app.viewmodel.MapViewModel;

import android.content.Context;

import network.ClusterMap;

/**
 * Receives what a background load produced. Kind 25: the network map, posted to the view model.
 */
public final class LoadCallback {
    public final int kind;
    public final MapViewModel viewModel;
    public final Context context;

    public LoadCallback(int kind, MapViewModel viewModel, Context context) {
        this.kind = kind;
        this.viewModel = viewModel;
        this.context = context;
    }

    public void onLoaded(Object result) {
        if (kind == 25) {
            viewModel.getMapLiveData().postValue((ClusterMap) result);
        }
    }
}
