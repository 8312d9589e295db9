/*
 * Static wrappers over android.util.Log at four levels that pass each message through
 * String.valueOf, so a null message is logged as the text null.
 */
package velvirio.cn.sc_base;

import android.util.Log;

/**
 * The libraries' log, on android.util.Log.
 */
public class SCLog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
