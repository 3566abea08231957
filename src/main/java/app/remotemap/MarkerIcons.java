package app.remotemap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Map marker icons drawn from drawables.
 */
public final class MarkerIcons {
    private MarkerIcons() {
    }

    /** The drawable drawn at its own size, or null for none. */
    public static Bitmap fromDrawable(Drawable drawable) {
        if (drawable == null) return null;
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
