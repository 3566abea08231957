package journey;

import androidx.lifecycle.LiveData;

/**
 * The screen's sheet state: which sheet ("station", "route", "search", "stepthrough") is active.
 */
public interface InfoPanel {
    LiveData<String> getActiveSheet();
}
