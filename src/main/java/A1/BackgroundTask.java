package A1;

import android.content.Context;

import D3.LoadCallback;
import app.map.bridge.MapFiles;
import logging.AppLog;
import network.ClusterMap;

/**
 * A load that runs off the main thread and hands its result to the callback. Kind 6: the network
 * map file of the map folder. A missing file gives nothing; a file that does not read as a map is
 * logged and gives nothing.
 */
public final class BackgroundTask implements Runnable {
    public static final String NETWORK_MAP = "network.json";

    public final int kind;
    public final Context context;
    public final LoadCallback callback;

    public BackgroundTask(int kind, Context context, LoadCallback callback) {
        this.kind = kind;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (kind != 6) return;
        try {
            String text = MapFiles.read(context, NETWORK_MAP);
            if (text != null) callback.onLoaded(new ClusterMap(text));
        } catch (Exception e) {
            AppLog.error("A1", "network map not loaded [" + e.getMessage() + "]");
        }
    }
}
