/*
 * Routes the app's logging through android.util.Log, with each wrapper forwarding its tag and
 * message only when isDebug returns true. Because isDebug returns a constant true, every call
 * logs.
 */
package ws.evvirex.core.helper;

import android.util.Log;

public final class Debug {

    /***
     *  Classe para centralizar LOGs do app.
     */


    private static final String DEBUG_TAG = "DEBUG";

    /**
     * This is the single gate checked by every wrapper, so changing its return value turns all
     * logging through this class on or off at once.
     */
    public static boolean isDebug() {
        return true;
    }

    public static final void v(String tag, String msg) {
        if (isDebug())
            Log.v(tag, msg);
    }

    public static final void d(String tag, String msg) {
        if (isDebug())
            Log.d(tag, msg);
    }

    public static final void e(String tag, String msg) {
        if (isDebug())
            Log.e(tag, msg);
    }

    public static final void i(String tag, String msg) {
        if (isDebug())
            Log.i(tag, msg);
    }

    /**
     * This overload takes no tag and logs under the fixed DEBUG_TAG.
     */
    public static final void i(String msg) {
        if (isDebug())
            Log.i(DEBUG_TAG, msg);
    }

    public static final void w(String tag, String msg) {
        if (isDebug())
            Log.w(tag, msg);
    }

    public static final void wtf(String tag, String msg) {
        if (isDebug())
            Log.wtf(tag, msg);
    }
}
