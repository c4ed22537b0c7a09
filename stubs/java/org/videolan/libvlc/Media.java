// Stand-in for libvlc's org.videolan.libvlc.Media (VideoLAN libvlc-android). Only the members
// the app calls; it keeps the Uri, nothing is opened or decoded.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Ignored here, unlike libvlc.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
    }

    public void release() {
    }
}
