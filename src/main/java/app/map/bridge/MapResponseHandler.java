package app.map.bridge;

import androidx.lifecycle.MutableLiveData;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Owner of one station boards request: hands the board ("fboard_result") or the failure on to
 * whoever asked through {@link #result}, the LiveData the station sheet observes. A failure is
 * posted as {"error": reason}, an object without "fboard_events", so the sheet shows its error
 * state. Both may be called from OkHttp's threads.
 */
public final class MapResponseHandler {
    public final MutableLiveData<JSONObject> result;

    public MapResponseHandler(MutableLiveData<JSONObject> result) {
        this.result = result;
    }

    public static void handleResult(MapResponseHandler handler, JSONObject board) {
        handler.result.postValue(board);
    }

    /** reason is the HTTP status code or the error message. */
    public static void handleFailure(MapResponseHandler handler, Object reason) {
        handler.result.postValue(new JSONObject(Collections.singletonMap("error", String.valueOf(reason))));
    }
}
