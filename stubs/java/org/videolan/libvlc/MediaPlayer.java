// Stand-in for libvlc's org.videolan.libvlc.MediaPlayer (VideoLAN libvlc-android). Only the
// members the app calls: a plain player whose play/stop/isPlaying keep state and raise the
// Vout/Stopped/EncounteredError events on the creating thread's looper (main looper when it has
// none), as libvlc does; nothing is decoded.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;

import java.util.ArrayList;

public class MediaPlayer {

    public static class Event {
        public static final int Stopped = 0x106;
        public static final int EncounteredError = 0x10a;
        public static final int Vout = 0x112;

        public final int type;

        protected Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler handler;
    private final Vout vout = new Vout();
    private Media media;
    private EventListener listener;
    private boolean playing = false;
    private boolean released = false;

    public MediaPlayer(LibVLC libVLC) {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        if (playing) {
            stop();
        }
        this.media = media;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Starts "playback" of the media: Vout when video views are attached, EncounteredError when
     * its Uri has no scheme (nothing libvlc could open); without media it does nothing.
     */
    public void play() {
        if (released || media == null || playing) {
            return;
        }
        if (media.getUri() == null || media.getUri().getScheme() == null) {
            raise(Event.EncounteredError);
            return;
        }
        playing = true;
        if (vout.attached) {
            raise(Event.Vout);
        }
    }

    public void stop() {
        if (!playing) {
            return;
        }
        playing = false;
        raise(Event.Stopped);
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * An empty body: the scale is ignored here, while libvlc's MediaPlayer applies it to the
     * rendered video.
     */
    public void setScale(float scale) {
    }

    /**
     * An empty body: the aspect ratio is ignored here, while libvlc's MediaPlayer applies it to
     * the rendered video.
     */
    public void setAspectRatio(String aspect) {
    }

    public final void release() {
        playing = false;
        released = true;
    }

    private void raise(final int type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventListener l = listener;
                if (!released && l != null) {
                    l.onEvent(new Event(type));
                }
            }
        });
    }

    private class Vout implements IVLCVout {
        private final ArrayList<Callback> callbacks = new ArrayList<>();
        private Object view;
        private boolean attached = false;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            view = videoSurfaceView;
        }

        @Override
        public void setVideoView(TextureView videoTextureView) {
            view = videoTextureView;
        }

        /**
         * Ignores the size it is given, while libvlc's IVLCVout passes the window size on to its
         * video output.
         */
        @Override
        public void setWindowSize(int width, int height) {
        }

        @Override
        public void attachViews() {
            if (attached || view == null) {
                return;
            }
            attached = true;
            for (Callback c : new ArrayList<>(callbacks)) {
                c.onSurfacesCreated(this);
            }
        }

        @Override
        public void detachViews() {
            if (!attached) {
                return;
            }
            attached = false;
            for (Callback c : new ArrayList<>(callbacks)) {
                c.onSurfacesDestroyed(this);
            }
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }
    }
}
