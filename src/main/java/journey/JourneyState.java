package journey;

import android.content.Context;

import androidx.lifecycle.LiveData;

import app.viewmodel.ClusterSlot;

/**
 * The journey being built on the map: which end the next selected station fills, and the map
 * reload after the map data change.
 */
public interface JourneyState {
    LiveData<ClusterSlot> selectionMode();

    void reloadMap(Context context);
}
