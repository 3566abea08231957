package F0;

import android.view.View;
import android.view.Window;

import androidx.core.view.WindowInsetsCompat;

/** Stand-in for Material's BottomSheetDialog edge-to-edge callback: the sheet, its insets and the window. */
public final class EdgeToEdgeCallback {
    public final View bottomSheet;
    public final WindowInsetsCompat insets;
    public Window window;

    public EdgeToEdgeCallback(View bottomSheet, WindowInsetsCompat insets) {
        this.bottomSheet = bottomSheet;
        this.insets = insets;
    }

    public void setWindow(Window window) {
        this.window = window;
    }
}
