package F0;

import android.app.Dialog;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Material's BottomSheetDialog: a Dialog showing its sheet, with the sheet's behavior
 * (whose callbacks list is Y) and the current edge-to-edge callback.
 */
public class BottomSheetDialog extends Dialog {
    /** The sheet's behavior: Y holds the callbacks told of the sheet's moves. */
    public static final class Behavior {
        public final List<EdgeToEdgeCallback> Y = new ArrayList<>();
    }

    public final Behavior behavior = new Behavior();
    public final FrameLayout bottomSheet;
    public EdgeToEdgeCallback edgeToEdgeCallback;

    public BottomSheetDialog(Context context) {
        super(context);
        bottomSheet = new FrameLayout(context);
        setContentView(bottomSheet);
    }
}
