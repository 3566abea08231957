package R0;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for Material's NavigationMenuPresenter: the menu view (b) holding the header layout (c),
 * the top padding it last applied (C) and whether the menu sits behind the status bar (A).
 */
public final class NavigationMenuPresenter {
    public int C;
    public final LinearLayout c;
    public boolean A = true;
    public final LinearLayout b;

    public NavigationMenuPresenter(Context context) {
        b = new LinearLayout(context);
        b.setOrientation(LinearLayout.VERTICAL);
        c = new LinearLayout(context);
        b.addView(c);
    }
}
