package welroren.secsignersigg;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The log of the component. Each message has a level; it is written (to standard error)
 * when its level is below the current level, so level 0 writes nothing.
 * Levels: 0 error, 10 warning, 20 info, 40 detail, 50 debug, 60 trace.
 */
final class Log {

    private static final int ERROR = 0;
    private static final int WARN = 10;
    private static final int INFO = 20;
    private static final int DEBUG = 50;

    /**
     * The single instance; all static methods write through it.
     */
    private static final Log instance = new Log();

    /** Messages with a level below this one are written. */
    private int level = 30;

    private final PrintStream out = System.err;

    private Log() {
    }

    /**
     * @return the log
     */
    static Log getInstance() {
        return instance;
    }

    /**
     * @return the current level
     */
    int getLevel() {
        return level;
    }

    /**
     * Sets the level; messages below it are written, 0 switches logging off.
     *
     * @param newLevel the new level
     * @param announce whether to write a line telling of the change
     */
    synchronized void setLevel(int newLevel, boolean announce) {
        level = newLevel;
        if (announce) {
            // The announcement is at info level, so it is written only when the new level is above
            // 20; setLevel(20, true) writes nothing.
            log("Log level set to " + newLevel, INFO);
        }
    }

    /**
     * Flushes the output. Later messages are still written.
     */
    static void close() {
        // System.err is only flushed, never closed.
        instance.out.flush();
    }

    /**
     * Writes a message with a level.
     */
    static void log(String message, int messageLevel) {
        instance.write(message, messageLevel);
    }

    static void error(String message) {
        log(message, ERROR);
    }

    static void warn(String message) {
        log(message, WARN);
    }

    static void info(String message) {
        log(message, INFO);
    }

    static void debug(String message) {
        log(message, DEBUG);
    }

    /**
     * Writes a throwable at info level, its stack trace at debug level.
     */
    static void info(Throwable t) {
        instance.write(t, null, INFO);
    }

    /**
     * Writes a throwable and its stack trace at debug level.
     */
    static void debug(Throwable t) {
        instance.write(t, null, DEBUG);
    }

    /**
     * Writes a throwable at error level, its stack trace at debug level.
     */
    static void exception(Throwable t) {
        instance.write(t, null, ERROR);
    }

    /**
     * Writes a throwable at error level, its stack trace at debug level.
     *
     * @param where what was being done, put in front of the throwable
     */
    static void exception(Throwable t, String where) {
        instance.write(t, where, ERROR);
    }

    private synchronized void write(Throwable t, String where, int messageLevel) {
        // where goes in front; a null throwable writes "null" and no stack trace.
        write((null == where ? "" : where + ": ") + t, messageLevel);
        // The trace needs a level above 50, the same test a debug message must pass.
        if (null != t && DEBUG < level) {
            t.printStackTrace(out);
        }
    }

    private synchronized void write(String message, int messageLevel) {
        // Strictly below: level 0 writes nothing, not even errors. The default 30 writes errors,
        // warnings and info but no debug.
        if (messageLevel < level) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            // write is synchronized, so lines from different threads do not interleave.
            out.println(time + " [" + Thread.currentThread().getName() + "] " + message);
        }
    }
}
