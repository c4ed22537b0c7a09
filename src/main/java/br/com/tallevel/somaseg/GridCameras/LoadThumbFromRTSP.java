/*
 * Captures one still frame from an RTSP camera by playing its stream with libVLC into a grid
 * card's TextureView. Playback starts in the constructor if the texture is ready, otherwise in
 * onSurfaceTextureAvailable. Player events decide the result: half a second after video output
 * appears, the texture's current frame is read, while a stop or an error yields the error image.
 * Either way the bitmap goes to the callback with the position, then the player is released, and
 * the salvouBitmap flag lets only the first such event report.
 */
package br.com.tallevel.somaseg.GridCameras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import br.com.tallevel.somaseg.R;
import br.com.tallevel.somaseg.hikvision.Camera;
import br.com.tallevel.somaseg.hikvision.CameraRtsp;

import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Although it extends TextureView, it draws into the TextureView it is given and acts as that
 * view's surface listener and as the player's event listener.
 */
public class LoadThumbFromRTSP extends TextureView implements TextureView.SurfaceTextureListener, MediaPlayer.EventListener {
    private static final String TAG = LoadThumbFromRTSP.class.getSimpleName();
    private MediaPlayer mMediaPlayer = null;
    private Context mContext;
    private Surface mSurface;
    private TextureView mTextureView;
    private String mUrl;
    private boolean salvouBitmap = false;
    private LoadThumbFromRTSPCallback mCallback;
    private int mPosition;

    public LoadThumbFromRTSP(Context context, TextureView textureView, Camera camera, int position, LoadThumbFromRTSPCallback callback) {
        super(context, null, 0);

        mContext = context;
        mTextureView = textureView;
        mUrl = ((CameraRtsp)camera).getUrl();
        mPosition = position;
        mCallback = callback;

        mMediaPlayer = new org.videolan.libvlc.MediaPlayer(VLCInstance.get(context));
        // Registering replaces any listener left on a recycled card's texture, so surface
        // callbacks now reach this loader.
        mTextureView.setSurfaceTextureListener(this);

        // Otherwise playback starts in onSurfaceTextureAvailable
        if (mTextureView.isAvailable()) {
            attachViewSurface();
            if (mMediaPlayer.getMedia() != null) {
                mMediaPlayer.play();
            } else {
                play(mUrl);
            }
        }
    }

    private void attachViewSurface() {
        mMediaPlayer.setScale(0);
        // Views bound earlier are detached before this texture is bound; the window size is the
        // texture's current pixel size, so the video is laid out to fit the card.
        mMediaPlayer.getVLCVout().detachViews();
        mMediaPlayer.getVLCVout().setVideoView(mTextureView);

        mMediaPlayer.getVLCVout().setWindowSize(mTextureView.getWidth(), mTextureView.getHeight());
        mMediaPlayer.getVLCVout().attachViews();
        mTextureView.setKeepScreenOn(true);
    }

    private void play(String url) {
        try {
            Uri uri = Uri.parse(url);
            Media media = new Media(VLCInstance.get(mContext), uri);
            mMediaPlayer.setMedia(media);
            mMediaPlayer.setAspectRatio("16:9");
            mMediaPlayer.play();
            mMediaPlayer.setEventListener(this);

            // The player holds on to the media it was given, so this local reference is released
            // right after handing it over; any exception here is only logged.
            media.release();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Runs when the texture becomes ready after construction; the media check lets a player that
     * already has a stream resume instead of opening it again.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        attachViewSurface();
        if (mMediaPlayer.getMedia() != null) {
            mMediaPlayer.play();
        } else {
            play(mUrl);
        }
    }

    public Bitmap getImage() {
        return mTextureView.getBitmap();
    }

    /**
     * Returning true tells Android the SurfaceTexture may be released; the player is stopped and
     * detached first so that it no longer draws into it, and teardown errors are ignored.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.getVLCVout().detachViews();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception ignored) {

        }

        if (mSurface != null) {
            mSurface.release();
        }

        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * Same teardown as when the surface goes away; setting mMediaPlayer to null also makes onEvent
     * ignore any later events.
     */
    public void destroy() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.getVLCVout().detachViews();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception ignored) {

        }

        if (mSurface != null) {
            mSurface.release();
        }

        mSurface = null;
    }

    /**
     * Receives the captured frame or the error image, together with the position given at
     * construction.
     */
    public interface LoadThumbFromRTSPCallback {
        void cacheBitmap(Bitmap bitmap, int position);
    }

    /**
     * Vout arrives when video output starts, and the frame is read 500 ms later on the Timer's
     * thread; Stopped and EncounteredError report the error image at once, and other event types
     * are ignored.
     */
    @Override
    public void onEvent(MediaPlayer.Event event) {
        if (mMediaPlayer != null) {
            if (event.type == MediaPlayer.Event.Vout) {
                if (!salvouBitmap) {
                    salvouBitmap = true;
                    final Timer timer = new Timer();
                    TimerTask tarefa = new TimerTask() {
                        //Captura e salva o Bitmap depois de meio segundo
                        @Override
                        public void run() {
                            setCanvas(false);
                            // Its one task is done: the timer's thread ends
                            timer.cancel();
                        }
                    };
                    timer.schedule(tarefa, 500);
                }
            } else if (event.type == MediaPlayer.Event.Stopped) {
                if (!salvouBitmap) {
                    salvouBitmap = true;
                    setCanvas(true);
                }
            } else if (event.type == MediaPlayer.Event.EncounteredError) {
                if (!salvouBitmap) {
                    salvouBitmap = true;
                    setCanvas(true);
                }
            }
        }
    }

    /**
     * The frame is read before destroy() releases the player; the callback runs on the calling
     * thread, which for a captured frame is the Timer's.
     */
    public void setCanvas (boolean erro) {
        Bitmap bitmap = null;
        if (erro) {
            //Thumb de Erro
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.error);
        } else {
            //Thumb OK
            bitmap = getImage();
        }

        mCallback.cacheBitmap(bitmap, mPosition);
        destroy();
    }

}
