/*
 * Receives view scroll changes and ignores them, because its callback body is empty.
 */
package app.map.bridge;

import android.view.View;

public final class ScrollChangeListener implements View.OnScrollChangeListener {
    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
    }
}
