/*
 * Writes leveled log lines to standard output, with each logger's threshold read from system
 * properties named after its class. getLevel searches from the full class name up through its
 * dotted prefixes for a "<name>.level" property, and of applies whatever it finds; otherwise the
 * logger keeps the error threshold. Each public method checks the threshold before formatting with
 * MessageFormat, and any Throwable argument also gets its stack trace printed.
 */
package com.dornelix.framework;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Minimal stand in logger for logging against.
 * 
 * 
 */
public class Log {
    /**
     * Declaration order matters: isLoggable compares ordinals, so a message passes when its level
     * is at or after the threshold.
     */
    public enum LogLevel {
        debug, info, warning, error
    }

    /**
     * Each logger has its own formatter, used for the timestamp at the start of every line.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS", Locale.getDefault());

    /**
     * Example: for a.b.C it checks a.b.C.level, then a.b.level, then a.level, and the first
     * property found wins. An unknown level name stops the search and returns null instead of
     * trying shorter prefixes.
     */
    private static LogLevel getLevel(String name) {
        while (name != null) {
            String levelName = System.getProperty(name + ".level");
            if (levelName != null) {
                try {
                    return LogLevel.valueOf(levelName);
                } catch (IllegalArgumentException e) {
                    System.out.println("Invalid level: " + levelName + " @ " + name);
                    return null;
                }
            }
            int idx = name.lastIndexOf('.');
            if (idx >= 0) {
                name = name.substring(0, idx);
            } else {
                name = null;
            }
        }
        return null;
    }

    /**
     * Return new log setup for the given class.
     * 
     * @param clazz the class
     * @return a new log
     */
    public static Log of(Class<?> clazz) {
        // The lookup uses the full class name, while output lines show only the simple name.
        return of(clazz, getLevel(clazz.getName()));
    }

    /**
     * Return new log setup for the given class.
     * 
     * @param clazz the class
     * @param level the level to use
     * @return a new log
     */
    public static Log of(Class<?> clazz, LogLevel level) {
        Log log = new Log(clazz);
        if (level != null) {
            log.setLevel(level);
        }
        return log;
    }

    /**
     * This is the default threshold, so with no matching property only error messages print.
     */
    private LogLevel level = LogLevel.error;
    private final String className;

    private Log(Class<?> clazz) {
        className = clazz.getSimpleName();
    }

    /**
     * A null level resets the threshold to error, the same as the default.
     */
    public void setLevel(LogLevel level) {
        if (level == null) {
            this.level = LogLevel.error;
        } else {
            this.level = level;
        }
    }

    public boolean isLoggable(LogLevel level) {
        if (level == null) {
            return false;
        }
        // Example: with a warning threshold (ordinal 2), warning and error pass, while info (1)
        // and debug (0) are dropped.
        return level.ordinal() >= this.level.ordinal();
    }

    private boolean shouldInfo() {
        return isLoggable(LogLevel.info);
    }

    public void info(String message, Object... objects) {
        if (shouldInfo()) {
            log(LogLevel.info, message, objects);
        }
    }

    private void log(LogLevel level, String message, Object... objects) {
        if (isLoggable(level)) {
            // Throwable arguments fill their placeholders with their string form and also get
            // stack traces printed below the line.
            String userMsg = MessageFormat.format(message, objects);
            String date = dateFormat.format(new Date());
            System.out.println(MessageFormat.format("{0} {1} {2} - {3}", date, level.toString().toUpperCase(), className, userMsg));
            for (Object o : objects) {
                if (o instanceof Throwable) {
                    ((Throwable) o).printStackTrace();
                }
            }
        }
    }

    private boolean shouldWarn() {
        return isLoggable(LogLevel.warning);
    }

    public void warn(String message, Object... objects) {
        if (shouldWarn()) {
            log(LogLevel.warning, message, objects);
        }
    }

    private boolean shouldError() {
        return isLoggable(LogLevel.error);
    }

    public void error(String message, Object... objects) {
        if (shouldError()) {
            log(LogLevel.error, message, objects);
        }
    }

    private boolean shouldDebug() {
        return isLoggable(LogLevel.debug);
    }

    public void debug(String message, Object... objects) {
        if (shouldDebug()) {
            log(LogLevel.debug, message, objects);
        }
    }
}
