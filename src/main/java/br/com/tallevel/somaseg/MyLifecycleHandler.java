package br.com.tallevel.somaseg;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities, so PushReceiver can tell whether the app is open and
 * visible. Registered by SomasegApplication.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * The counters are static so PushReceiver can check them without an instance. They only grow;
     * foreground is their difference.
     */
    private static int started = 0;
    private static int stopped = 0;

    /**
     * Made once per Application, when no activity has started yet.
     */
    public MyLifecycleHandler() {
        // The counters start from zero for this Application's activities.
        started = 0;
        stopped = 0;
    }

    /**
     * True while at least one activity of the app is started (visible).
     */
    public static boolean isApplicationInForeground() {
        // Started 3 and stopped 2 means foreground. When one activity opens another, the new one
        // starts before the old one stops, so there is no false background gap.
        return started > stopped;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
