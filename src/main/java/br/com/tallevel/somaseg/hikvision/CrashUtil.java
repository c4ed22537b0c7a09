package br.com.tallevel.somaseg.hikvision;

import android.content.Context;
import android.util.Log;

/**
 * Logs any uncaught exception with its thread before handing it to the previous handler.
 */
public class CrashUtil implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashUtil";
    private static CrashUtil instance;

    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashUtil() {
    }

    /**
     * synchronized so that two threads cannot create two instances.
     */
    public static synchronized CrashUtil getInstance() {
        if (instance == null) {
            instance = new CrashUtil();
        }
        return instance;
    }

    /**
     * context is not used, because the handler covers the whole process.
     */
    public void init(Context context) {
        // Installed once, so a second init does not chain the handler to itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "Erro não tratado na thread " + thread.getName(), ex);
        // Passing the exception on keeps the platform's usual crash handling. With no previous
        // handler, the exception is only logged.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
