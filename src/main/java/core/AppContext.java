package core;

import com.mapway.isubway.MainActivity;

/**
 * The running screen, for the parts that reach it from outside its views.
 */
public final class AppContext {
    public static AppContext instance;

    public final MainActivity host;
    public final MainActivity sheetManager;

    public AppContext(MainActivity host) {
        this.host = host;
        this.sheetManager = host;
    }
}
