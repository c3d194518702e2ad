// Stand-in for the Log4a logging library (outside code that can't be had here): static entry point that
// hands records to the configured Logger, or to android.util.Log when none is set.
package me.pqpo.librarylog4a;

public final class Log4a {
    private static volatile Logger logger;

    private Log4a() {
    }

    public static void setLogger(Logger newLogger) {
        logger = newLogger;
    }

    public static void v(String tag, String msg) {
        println(Level.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        println(Level.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        println(Level.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        println(Level.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        println(Level.ERROR, tag, msg);
    }

    private static void println(int level, String tag, String msg) {
        Logger current = logger;
        if (current != null) {
            current.println(level, tag, msg);
        } else {
            android.util.Log.println(level, tag, String.valueOf(msg));
        }
    }

    public static void flush() {
        Logger current = logger;
        if (current != null) {
            current.flush();
        }
    }

    public static void release() {
        Logger current = logger;
        logger = null;
        if (current != null) {
            current.release();
        }
    }
}
