package br.com.tallevel.somaseg.hikvision;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceView;

import androidx.core.content.ContextCompat;

import br.com.tallevel.somaseg.GridCameras.VLCInstance;
import br.com.tallevel.somaseg.R;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * One tile of CameraLayoutActivity that plays a camera URL through libvlc on itself. Tile size and
 * margins follow the same grid as PlayImageView (columns = square root of the camera count).
 */
public class PlaySurfaceView extends SurfaceView implements MediaPlayer.EventListener {
	private final String TAG = "PlaySurfaceView";

	/**
	 * Set by CameraLayoutActivity before setAspect: landscape tiles show 16:9, portrait ones 4:3.
	 */
	boolean paisagem = false;

	private int m_iWidth = 0;
	private int m_iHeight = 0;
	private int m_totColumns = -1;
	private int m_index = -1;
	// "rtsp" or "hikvision"; CameraLayoutActivity only starts playback (libvlc) for non-Hikvision cameras.
	private String classe;
	private String aspecto = "4:3";
	private MediaPlayer mMediaPlayer = null;

	public PlaySurfaceView(Context context, int index, String classe) {
		super(context);
		m_index = index;
		this.classe = classe;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// One pixel less than the tile in each direction. Tiles placed at multiples of the tile
		// size therefore leave a one-pixel gap between them.
		super.setMeasuredDimension(m_iWidth - 1, m_iHeight - 1);
	}

	public int getTopMargin(int index) {
		if (m_totColumns == 1) {
			return 0;
		} else {
			// Row number times tile height. For example, with 4 cameras on an 800-pixel-high area
			// there are 2 columns and 400-pixel tiles, so index 3 sits in row 1 at top 400.
			return (m_iHeight) * (index / (m_totColumns));
		}
	}

	public int getLeftMargin(int index) {
		return (m_iWidth) * (index % m_totColumns);
	}

	public void setParam(int iWidth, int iHeight, int num) {
		// Columns are the square root of num, rounded down: 4 or 5 cameras give 2 columns, and 9
		// give 3. A num below 1 gives 0 columns, and the divisions below then throw.
		m_totColumns = (int) Math.sqrt(num);
		m_iWidth = iWidth / m_totColumns;
		m_iHeight = iHeight / m_totColumns;
		if (mMediaPlayer != null) {
			// Resizes the video output of a tile that is already playing.
			mMediaPlayer.getVLCVout().setWindowSize(m_iWidth, m_iHeight);
		}
	}

	public void setAspect() {
		aspecto = paisagem ? "16:9" : "4:3";
		if (mMediaPlayer != null) {
			mMediaPlayer.setAspectRatio(aspecto);
		}
	}

	/**
	 * A failure while starting shows the error image instead of throwing; errors during playback
	 * show it through onEvent.
	 */
	public void startPreviewVLC(String url) {
		try {
			setBackground(null);
			if (mMediaPlayer == null) {
				// The player is created once per view and reused for later URLs, until
				// stopPreviewVLC(true) frees it.
				mMediaPlayer = new MediaPlayer(VLCInstance.get(getContext()));
				mMediaPlayer.getVLCVout().setVideoView(this);
				mMediaPlayer.getVLCVout().setWindowSize(m_iWidth, m_iHeight);
				mMediaPlayer.getVLCVout().attachViews();
				mMediaPlayer.setEventListener(this);
			}
			mMediaPlayer.setAspectRatio(aspecto);

			Media media = new Media(VLCInstance.get(getContext()), Uri.parse(url));
			// Network buffering of 800 ms.
			media.addOption(":network-caching=800");
			mMediaPlayer.setMedia(media);
			mMediaPlayer.play();
			// The player keeps its own reference to the media.
			media.release();
		} catch (Exception e) {
			Log.e(TAG, "Erro preview VLC " + m_index + ": " + e.getMessage());
			setBackground(ContextCompat.getDrawable(getContext(), R.drawable.error));
		}
	}

	/**
	 * Stops playback; with released the player is also freed, and the next startPreviewVLC makes a
	 * new one.
	 */
	public void stopPreviewVLC(boolean released) {
		if (mMediaPlayer == null) {
			return;
		}
		mMediaPlayer.stop();
		if (released) {
			// The listener is cleared and the views detached before release, so no event or frame
			// reaches this view afterwards.
			mMediaPlayer.setEventListener(null);
			mMediaPlayer.getVLCVout().detachViews();
			mMediaPlayer.setMedia(null);
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	public void onEvent(MediaPlayer.Event event) {
		if (event.type == MediaPlayer.Event.EncounteredError) {
			setBackground(ContextCompat.getDrawable(getContext(), R.drawable.error));
		}
	}
}
