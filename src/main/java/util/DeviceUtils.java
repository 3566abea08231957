/*
 * Stateless static helpers over the platform. They build a user-agent string from the package and
 * device, read layout direction from the default locale, convert dp to pixels with the system
 * display density, check the active network for internet capability, and make the status bar
 * transparent. The private constructor means the class is only used through its static methods.
 */
package util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Device helpers: layout direction, connectivity, units and the app's user agent.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    public static String getUserAgent(Context context) {
        // For package p, release 14 and model M, this gives "p (Android 14; M)".
        return context.getPackageName() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isUsingRtl() {
        return isRtl();
    }

    public static JSONObject emptyJson() {
        return new JSONObject();
    }

    public static float convertDpToPx(float dp) {
        // Uses the system resources' density rather than a context's, so a density of 2.0 turns
        // 8dp into 16px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /** True when the active network reaches the internet. */
    public static boolean hasInternetAccess(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager leaves capabilities null, which counts as offline. Only
        // the INTERNET capability is checked.
        NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isOnline(Context context) {
        // A null context counts as offline instead of being passed on.
        return context != null && hasInternetAccess(context);
    }

    /** The app's window style over the map and its sheets: a transparent status bar. */
    public static void applyWindowStyle(Window window) {
        window.setStatusBarColor(Color.TRANSPARENT);
    }
}
