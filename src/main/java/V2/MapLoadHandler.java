package V2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import app.callback.MultiCallbackHandler;
import app.map.bridge.MapEventListener;
import app.map.bridge.MapFiles;
import app.map.bridge.UpdateVersions;
import logging.AppLog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the map update: when the archive at {@link #updateUrl} has a newer name than the installed
 * one (the last update's, else the name in the map's package.json; UpdateVersions), it fetches it,
 * unpacks it into the map folder ({@link MapFiles#mapDir}) and reports to {@link #listener} on the
 * main thread: onFinished, or onDataReceived(reason) on failure. Nothing is reported when there is
 * nothing to fetch.
 */
public final class MapLoadHandler {
    /** The model whose loading flag the listener sets (MainViewModel provides it). */
    public interface Model {
        MutableLiveData<Boolean> loadingLiveData();
    }

    /** URL of the latest map archive, e.g. ".../metro-v4.13.zip"; null (no update) until set. */
    public static volatile String updateUrl;
    static final String PREFS = "map_update";
    static final String INSTALLED = "installed";
    private static final OkHttpClient client = new OkHttpClient();

    public final Model model;
    public final String tag;
    public MapEventListener listener = new MultiCallbackHandler(this, 0);

    public MapLoadHandler(Model model, String tag) {
        this.model = model;
        this.tag = tag;
    }

    /** Starts the update; returns false when there is nothing to fetch. */
    public boolean update(final Context context) {
        final String url = updateUrl;
        if (url == null) {
            return false;
        }
        final String name = UpdateVersions.getRemoteFilename(url);
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final String updated = prefs.getString(INSTALLED, null);
        final String installed = updated != null ? updated : installedPackage(context);
        if (!UpdateVersions.isNewerVersion(name, installed)) {
            AppLog.log(tag, "map " + installed + " is up to date");
            return false;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> listener.onDataReceived(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String failure = null;
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        failure = "HTTP " + r.code();
                    } else {
                        if (MapFiles.unzip(r.body().byteStream(), MapFiles.mapDir(context)) == 0) {
                            throw new IOException("no map files in the archive");
                        }
                        prefs.edit().putString(INSTALLED, name).apply();
                    }
                } catch (IOException e) {
                    failure = e.getMessage();
                }
                final String reason = failure;
                main.post(() -> {
                    if (reason == null) {
                        listener.onFinished();
                    } else {
                        listener.onDataReceived(reason);
                    }
                });
            }
        });
        return true;
    }

    /** The name in the installed map's package.json, or null before a map is installed. */
    private static String installedPackage(Context context) {
        try {
            String data = MapFiles.readPackage(context);
            return data == null ? null : new JSONObject(data).optString("name", null);
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
