package widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for a UI library's list spacing decoration: it leaves the given space below each item.
 */
public class ItemSpacingHelper extends RecyclerView.ItemDecoration {
    public final int spacing;

    public ItemSpacingHelper(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, spacing);
    }
}
