/*
 * Static logger that filters by priority, can prefix author, thread name, calling method and
 * source location, and writes through android.util.Log or to standard output. Every public method
 * funnels into log, which takes one of two paths: the direct Log path keeps only INFO and above,
 * while the formatting path honours the enabled flag and the level threshold and builds a
 * decorated line. Settings are shared static fields, so a setter changes output for all callers in
 * the process.
 */
package xin.lance.android.utils;

import android.os.Build;
import android.util.Log;

/**
 * 日志记录器
 */
@SuppressWarnings("unused")
public final class Logger {
    private static final int VERBOSE = Log.VERBOSE;
    private static final int DEBUG = Log.DEBUG;
    private static final int INFO = Log.INFO;
    private static final int WARN = Log.WARN;
    private static final int ERROR = Log.ERROR;
    /**
     * Minimum priority for the formatting path. The Log constants rise from VERBOSE (2) to ERROR
     * (6), so setting INFO (4) drops debug (3) and verbose calls.
     */
    private static int level = VERBOSE;
    private static String tag = "Tag";
    private static String author = "Author";
    private static boolean useAndroidLog = false;
    private static boolean enabled = true;
    private static boolean showAuthor = false;
    private static boolean showThread = false;
    private static boolean showMethod = false;
    private static boolean showLocation = false;
    private static boolean printStackTrace = true;

    /**
     * Debug信息
     *
     * @param msg 信息
     */
    public static void debug(String msg) {
        log(Log.DEBUG, null, msg, null, null);
    }

    /**
     * 输出消息
     *
     * @param tag 标签
     * @param msg 信息
     */
    public static void debugWithTag(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null, null);
    }

    /**
     * Error信息
     *
     * @param tag 标签
     * @param msg 信息
     */
    public static void error(String tag, String msg) {
        log(ERROR, tag, msg, null, null);
    }

    /**
     * INFO信息
     *
     * @param tag 标签
     * @param msg 信息
     */
    public static void info(String tag, String msg) {
        log(INFO, tag, msg, null, null);
    }

    private static void printDebug(String tag, String s) {
        // When Build.TYPE is null, the line is printed to standard output as tag:message instead
        // of going to Log; the other print helpers follow the same rule.
        if (Build.TYPE != null) {
            Log.d(tag, s);
        } else {
            printStdout(tag, s);
        }
    }

    private static void printError(String tag, String s) {
        if (Build.TYPE != null) {
            Log.e(tag, s);
        } else {
            printStdout(tag, s);
        }
    }

    private static void printInfo(String tag, String s) {
        if (Build.TYPE != null) {
            Log.i(tag, s);
        } else {
            printStdout(tag, s);
        }
    }

    private static void printVerbose(String tag, String s) {
        if (Build.TYPE != null) {
            Log.v(tag, s);
        } else {
            printStdout(tag, s);
        }
    }

    private static void printWarn(String tag, String s) {
        if (Build.TYPE != null) {
            Log.w(tag, s);
        } else {
            printStdout(tag, s);
        }
    }

    private static void log(int priority, String tag, String msg, String customAuthor, Throwable tr) {
        // The enabled flag and the level only apply when useAndroidLog is false; the direct Log
        // path does its own INFO cutoff below.
        if (!useAndroidLog && (!enabled || priority < level)) {
            return;
        }

        // TAG设置
        if (tag == null) {
            tag = Logger.tag;
        }

        if (useAndroidLog) {
            if (priority < INFO) {
                return;
            }

            if (tr != null) {
                // On this path the throwable's stack text is always appended; printStackTrace only
                // governs the formatting path.
                msg += "\n" + android.util.Log.getStackTraceString(tr);
            }

            // Only INFO, WARN and ERROR are written here; any other priority falls to default and
            // is dropped.
            switch (priority) {
                case INFO:
                    android.util.Log.i(tag, msg);
                    break;
                case WARN:
                    android.util.Log.w(tag, msg);
                    break;
                case ERROR:
                    android.util.Log.e(tag, msg);
                    break;
                default:
                    break;
            }
        } else {
            StringBuilder content = new StringBuilder();
            if (showAuthor) {
                if (customAuthor == null) {
                    customAuthor = author;
                }
                content.append("[").append(customAuthor).append("] ");
            }
            if (showThread || showMethod || showLocation) {
                Thread currentThread = Thread.currentThread();
                if (showThread) {
                    content.append("<").append(currentThread.getName()).append("> ");
                }
                if (showMethod) {
                    // The fixed stack depth of 4 assumes log was reached through exactly one
                    // public wrapper such as info or error; adding another call layer would report
                    // the wrong frame. The class name is cut to its simple name after the last
                    // dot, so a.b.Foo becomes Foo.
                    StackTraceElement caller = currentThread.getStackTrace()[4];
                    String className = caller.getClassName();
                    content.append("[").append(className == null ? null : className.substring(className.lastIndexOf('.') + 1)).append("::").append(caller.getMethodName()).append("] ");
                }
                if (showLocation) {
                    StackTraceElement caller = currentThread.getStackTrace()[4];
                    content.append("[").append(caller.getFileName()).append("::").append(caller.getLineNumber()).append("] ");
                }
            }
            content.append(msg);
            // With printStackTrace false, the throwable is left out entirely and only the message
            // is written.
            if (tr != null && printStackTrace) {
                content.append('\n').append(android.util.Log.getStackTraceString(tr));
            }
            switch (priority) {
                case DEBUG:
                    printDebug(tag, content.toString());
                    break;
                case VERBOSE:
                    printVerbose(tag, content.toString());
                    break;
                case INFO:
                    printInfo(tag, content.toString());
                    break;
                case WARN:
                    printWarn(tag, content.toString());
                    break;
                case ERROR:
                    printError(tag, content.toString());
                    break;
                // Priorities outside the five Log constants produce no output.
                default:
                    break;
            }
        }
    }

    private static void printStdout(String tag, String tagInfo) {
        System.out.println(tag + ":" + tagInfo);
    }

    /**
     * 设置日志输出级别
     */
    public static void setLevel(int level) {
        // Takes a Log priority constant; it does not affect the direct Log path.
        Logger.level = level;
    }

    public static void setShowMethod(boolean showMethod) {
        Logger.showMethod = showMethod;
    }

    public static void setShowLocation(boolean showLocation) {
        Logger.showLocation = showLocation;
    }

    public static void setShowThread(boolean showThread) {
        Logger.showThread = showThread;
    }

    /**
     * 是否需要打印异常堆栈的完整信息. 默认为true
     */
    public static void setPrintStackTrace(boolean printStackTrace) {
        Logger.printStackTrace = printStackTrace;
    }
}
