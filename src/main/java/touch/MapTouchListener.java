package touch;

import android.view.MotionEvent;
import android.view.View;

import app.route.map.RouteMapFragment;

/**
 * Touches on the map. Kind 3: a drag tells the map fragment that the user scrolled; the map still
 * gets the touch.
 */
public final class MapTouchListener implements View.OnTouchListener {
    public final Object owner;
    public final int kind;

    public MapTouchListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (kind == 3 && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            ((RouteMapFragment) owner).onScrollToMinimise();
        }
        return false;
    }
}
