/*
 * Mutable holder for one map marker's position, texts, rectangles, optional bitmap and bounds,
 * with type and scale starting at 1.
 */
package app.map.bridge;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

public final class MarkerInfo {
    public String address;
    public Rect labelArea;
    public String name;
    public String source;
    public Rect touchArea;
    public int x;
    public int y;
    public int type = 1;
    public Bitmap bitmap = null;
    public RectF bounds = null;
    public float scale = 1f;
}
