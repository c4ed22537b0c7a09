// Stand-in for libvlc's org.videolan.libvlc.LibVLC (VideoLAN libvlc-android), whose native
// libraries exist only for Android devices. Only the members the app calls; no native code.
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {

    /**
     * Loads no native libraries, unlike libvlc.
     */
    public LibVLC(Context context) {
    }

    public void release() {
    }
}
