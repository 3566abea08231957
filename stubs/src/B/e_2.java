package B;

import android.content.Context;

/** Stand-in for a library-internal helper built from a context (target of the type-2 handler). */
public final class e_2 {
    public final Context context;

    public e_2(Context context) {
        this.context = context.getApplicationContext();
    }
}
