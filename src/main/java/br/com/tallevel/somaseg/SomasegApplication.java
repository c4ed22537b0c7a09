package br.com.tallevel.somaseg;

import android.app.Application;

/**
 * The app's Application (android:name in the manifest): registers MyLifecycleHandler so pushes
 * know whether a screen is open.
 */
public class SomasegApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before any activity is created, so MyLifecycleHandler sees every screen from
        // the first one on.
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
    }
}
