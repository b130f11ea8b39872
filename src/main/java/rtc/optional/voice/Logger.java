/*
 * Thin static front over android.util.Log with four levels and several alias names; apart from
 * turning the message into a string, it does no level filtering or formatting.
 */
package rtc.optional.voice;

import android.util.Log;

/**
 * Engine log: every level goes to android.util.Log under the caller's tag.
 */
public final class Logger {

    private Logger() {}

    /**
     * String.valueOf turns a null message into the text "null", so a null message is logged as
     * that text rather than passed on as null.
     */
    public static void d(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }
    public static void d(String tag, String msg, Throwable t) { Log.d(tag, String.valueOf(msg), t); }
    public static void i(String tag, String msg) { Log.i(tag, String.valueOf(msg)); }
    public static void i(String tag, String msg, Throwable t) { Log.i(tag, String.valueOf(msg), t); }
    public static void w(String tag, String msg) { Log.w(tag, String.valueOf(msg)); }
    public static void w(String tag, String msg, Throwable t) { Log.w(tag, String.valueOf(msg), t); }
    public static void e(String tag, String msg) { Log.e(tag, String.valueOf(msg)); }
    public static void e(String tag, String msg, Throwable t) { Log.e(tag, String.valueOf(msg), t); }

    /**
     * The long names are aliases: debug, info, warn and error call d, i, w and e with the same
     * arguments.
     */
    public static void debug(String tag, String msg) { d(tag, msg); }
    public static void debug(String tag, String msg, Throwable t) { d(tag, msg, t); }
    public static void info(String tag, String msg) { i(tag, msg); }
    public static void info(String tag, String msg, Throwable t) { i(tag, msg, t); }
    public static void warn(String tag, String msg) { w(tag, msg); }
    public static void warn(String tag, String msg, Throwable t) { w(tag, msg, t); }
    public static void error(String tag, String msg) { e(tag, msg); }
    public static void error(String tag, String msg, Throwable t) { e(tag, msg, t); }

    /**
     * debugThrowable logs at debug level, exception logs at error level, and both log overloads
     * log at info level.
     */
    public static void debugThrowable(String tag, String msg, Throwable t) { d(tag, msg, t); }
    public static void exception(String tag, String msg, Throwable t) { e(tag, msg, t); }
    public static void log(String tag, String msg) { i(tag, msg); }
    public static void log(String tag, String msg, Throwable t) { i(tag, msg, t); }
}
