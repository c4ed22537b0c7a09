package br.com.tallevel.somaseg.GridCameras;

import android.content.Context;

import org.videolan.libvlc.LibVLC;

/**
 * One LibVLC shared by every player of the process; created on first use, released by stop so
 * the next get creates a new one.
 */
public class VLCInstance {

    private static LibVLC sLibVLC = null;

    public static synchronized LibVLC get(Context context) {
        if (sLibVLC == null) {
            // The application context keeps the shared instance from holding on to an activity.
            sLibVLC = new LibVLC(context.getApplicationContext());
        }
        return sLibVLC;
    }

    /**
     * Synchronized with get, so a release never overlaps a creation.
     */
    public static synchronized void stop() {
        if (sLibVLC != null) {
            sLibVLC.release();
            sLibVLC = null;
        }
    }
}
