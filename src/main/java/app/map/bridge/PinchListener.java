/*
 * Watches pinch gestures on a MapwayMapView and logs when the finger span shrinks below 70% of
 * where the gesture began. It never consumes scale events.
 */
package app.map.bridge;

import android.view.ScaleGestureDetector;

import com.mapway.svg.library.MapwayMapView;

public final class PinchListener implements ScaleGestureDetector.OnScaleGestureListener {

    public final MapwayMapView view;

    public PinchListener(MapwayMapView view) {
        this.view = view;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        // Because onScale always returns false, the detector keeps accumulating the factor from
        // onScaleBegin, so this is the total change: a span falling from 200 to 130 pixels gives
        // 0.65 and passes.
        if (0.7f > scaleGestureDetector.getScaleFactor()) {
            MapwayMapView view = this.view;
            if (view.gestureListener != null) {
                float defaultScale = MapwayMapView.defaultScale;
                Logger.logDebug("com.mapway.svg.library.MapwayMapView", "Pinch Out Detected");
                view.gestureListener.getClass();
            }
        }
        return false;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        return true;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
    }
}
