/*
 * Animates a MapwayMapView so that a point given in unscaled map coordinates ends up at the view's
 * centre. The task carries a generation number and does nothing unless it still equals the view's
 * scrollGeneration when it runs, so a later request cancels an earlier one that is still queued.
 * Both axes animate linearly from the current scroll offset over the same duration.
 */
package app.map.bridge;

import android.animation.ObjectAnimator;
import android.view.animation.LinearInterpolator;

import com.mapway.svg.library.MapwayMapView;

public final class RouteScroller implements Runnable {
    public final int duration;
    public final int generation;
    public final MapwayMapView view;
    public final int scrollX;
    public final int scrollY;

    public RouteScroller(MapwayMapView view, int scrollX, int scrollY, int duration, int generation) {
        this.view = view;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.duration = duration;
        this.generation = generation;
    }

    @Override
    public final void run() {
        MapwayMapView view = this.view;
        int generation = this.generation;
        // A newer route scroll was requested after this one was posted
        if (generation != view.scrollGeneration) {
            return;
        }
        int[] yValues = new int[2];
        int[] xValues = new int[2];
        float scale = view.getScale();
        // Scales the point to view pixels and subtracts half the view size to centre it: scale 2,
        // point x 300 and width 400 give 600 - 200 = 400.
        float xScrollTo = (this.scrollX * scale) - (view.getWidth() / 2);
        float yScrollTo = (this.scrollY * scale) - (view.getHeight() / 2);
        float defaultScale = MapwayMapView.defaultScale;
        Logger.logDebug("com.mapway.svg.library.MapwayMapView", "RouteScrollRunnable scale[" + scale + "] xScrollTo[" + xScrollTo + "] yScrollTo[" + yScrollTo + "]");
        xValues[0] = view.getScrollX();
        xValues[1] = (int) xScrollTo;
        // ObjectAnimator drives the view's scrollX and scrollY properties through their setters,
        // from the current offset to the truncated target.
        ObjectAnimator scrollXAnimator = ObjectAnimator.ofInt(view, "scrollX", xValues);
        yValues[0] = view.getScrollY();
        yValues[1] = (int) yScrollTo;
        ObjectAnimator scrollYAnimator = ObjectAnimator.ofInt(view, "scrollY", yValues);
        int duration = this.duration;
        scrollXAnimator.setDuration(duration);
        scrollXAnimator.setInterpolator(new LinearInterpolator());
        scrollXAnimator.start();
        scrollYAnimator.setDuration(duration);
        scrollYAnimator.setInterpolator(new LinearInterpolator());
        scrollYAnimator.start();
    }
}
