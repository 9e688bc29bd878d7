package com.lorvivel.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lorvivel.command.LogTableHandler;
import com.lorvivel.command.UserSession;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide logger. It keeps the application context, a log directory path under the app's
 * files dir, and a single-thread executor for writes.
 */
public final class Logger {
    Context context;
    public ThreadPoolExecutor executor;
    private static Logger instance;
    public String logDirectory;
    private SharedPreferences preferences;

    /**
     * Hands the line to LogTableHandler on the executor thread, so callers never wait on storage.
     * The timestamp is taken when the task runs, so a backed-up queue delays the times. A null
     * category is stored as DEFAULT. With 500 tasks already pending, the line is discarded without
     * notice.
     */
    public final void writeLog(final String tag, final String message, final Category category) {
        executor.execute(new Runnable() {
            public final void run() {
                String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()) + ", " + message;
                LogTableHandler.getInstance();
                LogTableHandler.log(context, category == null ? Category.DEFAULT : category, tag, line);
            }
        });
    }

    /**
     * After the first call, the context argument is ignored.
     */
    public static Logger getInstance(Context context) {
        if (instance == null) {
            instance = new Logger(context);
        }
        return instance;
    }

    private Logger(Context context) {
        // Holding the application context keeps the singleton from pinning an Activity.
        this.context = context.getApplicationContext();
        this.logDirectory = context.getFilesDir().getAbsolutePath() + "/logs/";
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Single worker thread; tasks beyond the queue capacity are silently dropped
        this.executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(500), new RejectedExecutionHandler() {
            public final void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            }
        });
    }

    public enum Category {
        DEFAULT,
        SERVICE,
        JOB_SERVICE,
        COMMAND,
        RECEIVER,
        AUTHENTICATION,
        DATABASE,
        DATA,
        SUBSCRIPTION,
        RATATOUILLE_NATIVE,
        GEOFENCE,
        UTILS,
        EXECUTOR,
        NETWORK,
        ENGAGEMENT,
        SYNC_MANAGER,
        SYSTEM,
        EXTERNALS,
        ENCRYPTION,
        CREDENTIALS
    }

    /**
     * Ordered from most to least severe. dispatch compares ordinals, so reordering the constants
     * changes which entries pass the filter.
     */
    public enum Level {
        ASSERT,
        ERROR,
        WARNING,
        INFO,
        DEBUG,
        VERBOSE
    }

    /**
     * One log record. log() fills its fields after construction, then dispatch filters and writes
     * it.
     */
    static final class LogEntry {
        private final Object lock = new Object();
        String message;
        private int pid;
        private long threadId;
        private long timestamp;
        Category category = Category.DEFAULT;
        Level level = Level.VERBOSE;
        String className;
        String methodName;
        Type type = Type.DEFAULT;

        @Override
        public final String toString() {
            // Produces "seconds : pid-threadId : LEVEL : CATEGORY : TYPE : class : method :
            // message". An empty class, method or message is left out together with its separator.
            // Example: "1700000000 : 1234-5 : ERROR : DATA : SCAN : ScanWorker : doWork : text".
            StringBuilder stringBuilder = new StringBuilder(String.valueOf(this.timestamp));
            stringBuilder.append(" : ");
            stringBuilder.append(String.valueOf(this.pid));
            stringBuilder.append("-");
            stringBuilder.append(String.valueOf(this.threadId));
            stringBuilder.append(" : ");
            stringBuilder.append(this.level);
            stringBuilder.append(" : ");
            stringBuilder.append(this.category);
            stringBuilder.append(" : ");
            stringBuilder.append(this.type);
            stringBuilder.append(" : ");
            if (!TextUtils.isEmpty(this.className)) {
                stringBuilder.append(this.className);
                stringBuilder.append(" : ");
            }
            if (!TextUtils.isEmpty(this.methodName)) {
                stringBuilder.append(this.methodName);
                stringBuilder.append(" : ");
            }
            if (!TextUtils.isEmpty(this.message)) {
                stringBuilder.append(this.message);
            }
            return stringBuilder.toString();
        }

        public LogEntry() {
            // Epoch seconds, pid and thread id are captured on the calling thread, so they
            // identify the caller and not the executor worker.
            this.timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
            this.pid = android.os.Process.myPid();
            this.threadId = Thread.currentThread().getId();
        }

        /**
         * Writes only when the entry is at least as severe as the session level (ordinal not
         * greater) and the background-log flag is set. Any exception is printed and swallowed, so
         * logging never throws to the caller. Example: session level INFO (3) passes ERROR (1) and
         * drops DEBUG (4).
         */
        public final void dispatch(Context context) {
            try {
                synchronized (this.lock) {
                    // A null category throws here and is caught below, so such an entry is
                    // dropped.
                    this.category.name();
                    Logger instance = Logger.getInstance(context);
                    Level logLevel = UserSession.getInstance(context).getLogLevel();
                    boolean shouldSendBackgroundLogForce = UserSession.getInstance(context).getShouldSendBackgroundLogForce();
                    if (this.level.ordinal() <= logLevel.ordinal() && shouldSendBackgroundLogForce) {
                        instance.writeLog(this.level.name(), toString(), this.category);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public enum Type {
        DEFAULT,
        CALLBACK,
        RAT,
        LOCATION,
        EXCEPTION,
        SCAN,
        SYNC,
        PENDING_COMMAND,
        WAKEUP,
        AR,
        STORAGE,
        SENSOR,
        STATE,
        LORVIVEL,
        NETWORK,
        MONITORING
    }

    /**
     * Locks this instance, while the static overload locks the class, so the two do not serialize
     * against each other.
     */
    public final synchronized void log(Level level, Category category, Type type, String className, String methodName, String message) {
        LogEntry logEntry = new LogEntry();
        logEntry.level = level;
        logEntry.category = category;
        logEntry.type = type;
        logEntry.className = className;
        logEntry.methodName = methodName;
        logEntry.message = message;
        logEntry.dispatch(this.context);
    }

    public static synchronized void log(Context context, Level level, Category category, Type type, String className, String methodName, String message) {
        LogEntry logEntry = new LogEntry();
        logEntry.level = level;
        logEntry.category = category;
        logEntry.type = type;
        logEntry.className = className;
        logEntry.methodName = methodName;
        logEntry.message = message;
        logEntry.dispatch(context.getApplicationContext());
    }

    public final void log(Level level, Category category, String className, String methodName, Throwable th) {
        logThrowable(context, level, category, className, methodName, th);
    }

    /**
     * The message is th.toString() followed by each frame as a tab plus "at ", with no line breaks
     * between frames. A null th throws NullPointerException. The entry is always typed EXCEPTION.
     */
    public static synchronized void logThrowable(Context context, Level level, Category category, String className, String methodName, Throwable th) {
        StringBuilder stringBuilder = new StringBuilder(th.toString());
        for (StackTraceElement element : th.getStackTrace()) {
            stringBuilder.append("\tat ").append(element);
        }
        log(context, level, category, Type.EXCEPTION, className, methodName, stringBuilder.toString());
    }

    public static void log(Context context, Level level, Category category, String className, String methodName, Throwable th) {
        logThrowable(context, level, category, className, methodName, th);
    }

    public static void logException(Context context, Level level, Category category, String className, String methodName, Throwable th) {
        logThrowable(context, level, category, className, methodName, th);
    }

    public static void logError(Context context, Level level, Category category, String className, String methodName, Throwable th) {
        logThrowable(context, level, category, className, methodName, th);
    }

    public static void logMessage(Context context, Level level, Category category, Type type, String className, String methodName, String message) {
        log(context, level, category, type, className, methodName, message);
    }

    public final void logEvent(Level level, Category category, Type type, String className, String methodName, String message) {
        log(level, category, type, className, methodName, message);
    }

    public final void write(Level level, Category category, Type type, String className, String methodName, String message) {
        log(level, category, type, className, methodName, message);
    }

    public static void logEvent(Context context, Level level, Category category, Type type, String className, String methodName, String message) {
        log(context, level, category, type, className, methodName, message);
    }

    public static void write(Context context, Level level, Category category, Type type, String className, String methodName, String message) {
        log(context, level, category, type, className, methodName, message);
    }

    public final void logException(Level level, Category category, String className, String methodName, Throwable th) {
        log(level, category, className, methodName, th);
    }
}
