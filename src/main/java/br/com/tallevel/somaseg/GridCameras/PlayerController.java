/*
 * Shows a live preview from one camera on a given SurfaceView, choosing the mode by the camera's
 * runtime class. For CameraRtsp it drives a LibVLC MediaPlayer that renders onto the surface and
 * follows the view's layout size. For the other camera types it builds a snapshot URL, and a
 * background thread polls about once a second by launching LoadBitmaps, which fetches an image
 * over HTTP with Basic or Digest authentication and sets it as the surface's background. The flags
 * stop, pause and finalizeiRequisicao and the counter num_erro are shared by the caller, the
 * polling thread and each LoadBitmaps task. startPreview must run before either mode, since the
 * snapshot URL and the RTSP address both come from mCamera.
 */
package br.com.tallevel.somaseg.GridCameras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import br.com.tallevel.somaseg.R;
import br.com.tallevel.somaseg.hikvision.Camera;
import br.com.tallevel.somaseg.hikvision.CameraDguard;
import br.com.tallevel.somaseg.hikvision.CameraHikvision;
import br.com.tallevel.somaseg.hikvision.CameraIntelbras;
import br.com.tallevel.somaseg.hikvision.CameraRtsp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class PlayerController extends SurfaceView implements IVLCVout.Callback, MediaPlayer.EventListener {

    private final static String TAG = "[PlaySurface2]";
    private LibVLC mLibVLC = null;
    private SurfaceView mSurfaceView;
    /**
     * Size given to startPreview; used as the VLC window size only until the layout listener has
     * measured the surface.
     */
    private int mWidth = 0, mHeight = 0;
    private Context mContext;
    private MediaPlayer mMediaPlayer = null;

    /**
     * Surface size last seen by the layout listener; zero means no layout change seen yet, and
     * nonzero values win over mWidth and mHeight when a player is created again.
     */
    private int mLastWidthChange = 0, mLastHeightChange = 0;
    private View.OnLayoutChangeListener mOnLayoutChangeListener;

    private ProgressBar mProgressBar;

    /**
     * Camera being shown; its class picks the mode both when a preview starts and when the old one
     * is torn down.
     */
    private Camera mCamera;

    //Http
    private String username, password, auth;
    /**
     * True while the next request should send the prepared Digest header held in auth instead of
     * Basic credentials.
     */
    private boolean tentarDigestAuthentication;
    /**
     * stop ends the polling loop and pause only skips fetches; both are volatile because the
     * caller writes them and the polling thread reads them.
     */
    private volatile boolean stop, pause;
    private Thread thread;
    private URL url;
    /**
     * Failure count for the HTTP mode; at 10 the polling loop ends and the error drawable is
     * shown.
     */
    private volatile int num_erro;
    /**
     * True when no LoadBitmaps task is in flight, which keeps the HTTP mode at one request at a
     * time.
     */
    private volatile boolean finalizeiRequisicao;

    /**
     * Video and snapshots go to the passed surface, not to this view; the progress bar is hidden
     * on the first frame or on an error.
     */
    public PlayerController(Context context, SurfaceView surface, ProgressBar progressBar) {
        super(context);
        mContext = context;
        mSurfaceView = surface;
        mProgressBar = progressBar;
    }

    public void startPreview(Camera camera, int w, int h) {

        mWidth = w;
        mHeight = h;

        //Destroi a instancia atual
        if (mCamera instanceof CameraRtsp) {
            // Teardown branches on the previous camera, so it runs before mCamera is replaced; on
            // the first call mCamera is null, instanceof is false, and stopPreviewHttp only sets
            // flags and clears the background.
            stopPreviewVLC();
        } else {
            stopPreviewHttp();
        }

        mCamera = camera;

        if (mCamera instanceof CameraRtsp) {
            System.out.println(TAG + " - instancia RTSP");

            mSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            mSurfaceView.getHolder().setFormat(PixelFormat.OPAQUE);

            startPreviewVLC();

        } else {
            System.out.println(TAG + " - instancia HTTP");
            startPreviewHttp();
        }
    }

    /**
     * In HTTP mode only the flag changes and the polling thread keeps waking without fetching; in
     * RTSP mode the player is stopped rather than paused, and play() on resume starts the media
     * already set.
     */
    public void setPause(boolean b) {

        if (b) {

            pause = true;

            //VLC
            if (this.mCamera instanceof CameraRtsp) {
                if (mMediaPlayer != null)
                    mMediaPlayer.stop();
            }


        } else {

            pause = false;

            //VLC
            if (mCamera instanceof CameraRtsp) {

                if (this.mMediaPlayer != null)
                    this.mMediaPlayer.play();

            }

        }
    }

    /**
     * Tears down both modes whatever the camera type; stopPreviewVLC returns at once when there is
     * no player.
     */
    public void stop() {
        stopPreviewHttp();
        stopPreviewVLC();
    }

    /**
     * HTTP CAM
     *
     */

    public void startPreviewHttp() {

        //Módulo do http
        if ((thread == null) || (thread.getState() == Thread.State.TERMINATED)) {
            System.out.println(TAG + " - CRIOU A THREAD");
            // A thread is made only when none exists or the last one has ended; one still looping
            // is reused and fetches again once stop is cleared below.
            createThread();
        }

        // Resetting the count and marking no request in flight lets the first loop pass fetch at
        // once.
        this.num_erro = 0;
        stop = false;
        finalizeiRequisicao = true;

        try {
            // A malformed address raises MalformedURLException, an IOException, which is only
            // printed, so url keeps its previous value.
            setDadosCamera(mCamera);
            System.out.println(TAG + " - SETOU OS DADOS");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only a new thread is started; calling start() on a thread that is already running throws
        // IllegalThreadStateException.
        if (this.thread.getState() == Thread.State.NEW) {
            this.thread.start();
        }
    }


    public void createThread() {

        thread = new Thread() {
            @Override
            public void run() {
                // Each pass first turns ten or more failures into stop, so that pass skips the
                // fetch and the loop ends after its sleep.
                while (!stop) {
                    if (!pause) {
                        if (num_erro >= 10) {
                            stop = true;
                        }

                        if (finalizeiRequisicao == true && stop == false) {
                            //Executa a requisição para obter o Bitmap da imagem
                            System.out.println("Rodando thread para INICIANDO LOADBITMAPS");
                            // A fresh task is made each time because an AsyncTask instance can be
                            // executed only once.
                            new LoadBitmaps().execute();
                        }
                    }
                    try {
                        // The one-second sleep paces the polls; a slow response delays the next
                        // fetch because finalizeiRequisicao stays false until it finishes.
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }


        };
    }

    public void stopPreviewHttp() {
        // The thread only sees stop after its current sleep, so it can run up to one more pass
        // before leaving the loop.
        stop = true;
        mSurfaceView.setBackground(null);
        this.invalidate();
    }

    /**
     * Matching is by exact class, so a subclass or any other camera type leaves url, username and
     * password from the previous camera.
     */
    public void setDadosCamera(Camera cameraAtual) throws IOException {
        if (cameraAtual.getClass().equals(CameraDguard.class)) {
            CameraDguard c = (CameraDguard) cameraAtual;
            String formato = "resolucao=640x480&formato=jpg";
            String formatoIn = "camera=";
            //Modelo final: http://ip:porta/camera.cgi?resolucao=640x480&formato=jpg&receiver=codigo&server=url&camera=1

            String urlLocal = "";
            // No scheme is added for D-Guard, so the stored IP must already carry one.
            urlLocal = c.getIp()
                    .concat(":")
                    .concat(String.valueOf(c.getPort()))
                    .concat("/camera.cgi?");
            urlLocal += formato;
            if (!c.getReceiver().equals(""))
                urlLocal += "&".concat("receiver=").concat(c.getReceiver());
            if (!c.getServer().equals(""))
                urlLocal += "&".concat("server=").concat(c.getServer());

            urlLocal += "&".concat(formatoIn).concat(c.getChannel());

            url = new URL(urlLocal);

            username = c.getUsrName();
            password = c.getPassword();

        } else if (cameraAtual.getClass().equals(CameraHikvision.class)) {
            CameraHikvision c = (CameraHikvision) cameraAtual;

            String urlLocal = "";
            urlLocal = (c.getIp().contains("http://") || c.getIp().contains("https://")) ? "" : "http://";
            urlLocal += c.getIp()
                    .concat(":")
                    .concat(String.valueOf(c.getPort()))
                    .concat("/PSIA/Streaming/channels/");
            // "01" is appended to the channel, so channel "2" gives ".../channels/201/picture".
            urlLocal += c.getChannel().concat("01").concat("/").concat("picture");

            url = new URL(urlLocal);
            username = c.getUsrName();
            password = c.getPassword();
        } else if (cameraAtual.getClass().equals(CameraIntelbras.class)) {
            CameraIntelbras c = (CameraIntelbras) cameraAtual;

            String urlLocal = "";
            urlLocal = (c.getIp().contains("http://") || c.getIp().contains("https://")) ? "" : "http://";
            urlLocal += c.getIp().concat(":").concat(String.valueOf(c.getPort()));
            // The channel follows a fixed "00", so channel "1" gives "channel=001&subtype=1".
            urlLocal += "/cgi-bin/snapshot.cgi?channel=00".concat(c.getChannel()).concat("&subtype=1");

            url = new URL(urlLocal);
            username = c.getUsrName();
            password = c.getPassword();
        }
    }

    private class LoadBitmaps extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing the flag before the background work stops the polling loop from starting a
            // second request.
            finalizeiRequisicao = false;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            try {

                // With stop set, or a username or password that is empty or one character long, no
                // request is made; the null result counts as a failure in onPostExecute.
                if (!stop) {

                    if (url.equals("") || username.equals("") || username.length() <= 1 || password.equals("") || password.length() <= 1) {
                        return null;
                    }
                } else {
                    return null;
                }

                System.out.println("Rodando thread para " + url);

                HttpURLConnection conn = getConnection(auth);

                conn.connect();

                int responseCode = conn.getResponseCode();
                Bitmap bmp = null;

                // Any success sets the flag back to false, so the following request is sent with
                // Basic credentials again.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (tentarDigestAuthentication) {
                        tentarDigestAuthentication = false;
                    }

                    InputStream in = conn.getInputStream();
                    if (in != null) {
                        bmp = BitmapFactory.decodeStream(in);
                    }
                    in.close();
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // On a first 401 the challenge is turned into a Digest header for the next
                    // poll; a second 401 in a row goes back to Basic. No image is returned either
                    // way, so each 401 counts as a failure.
                    if (!tentarDigestAuthentication) {
                        tentarDigestAuthentication = true;
                        auth = getDigestAuth(conn);
                    } else {
                        tentarDigestAuthentication = false;
                    }
                }
                conn.disconnect();

                return bmp;
            } catch (IOException e) {
                System.out.println("Erro 1 " + e);
                e.printStackTrace();
                // The null result is counted again in onPostExecute, so each exception adds two
                // and five exceptions in a row reach 10.
                num_erro++;
                return null;
            } catch (NoSuchAlgorithmException e) {
                System.out.println("Erro 2 " + e);
                e.printStackTrace();
                num_erro++;
                return null;
            } catch (JSONException e) {
                System.out.println("Erro 3 " + e);
                e.printStackTrace();
                num_erro++;
                return null;
            } catch (URISyntaxException e) {
                System.out.println("Erro 4 " + e);
                e.printStackTrace();
                num_erro++;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            // Runs on the UI thread and lets the polling loop start the next request.
            finalizeiRequisicao = true;

            if (bmp != null) {
                mProgressBar.setVisibility(View.GONE);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bmp);
                mSurfaceView.setBackground(drawable);

                // A success resets the count unless it has already reached 10.
                if (num_erro < 10) {
                    num_erro = 0;
                }
            } else {
                num_erro++;
                // Example: ten null results in a row with no exceptions hide the progress bar and
                // show the error drawable, and the loop stops on its next pass.
                if (num_erro >= 10) {
                    mProgressBar.setVisibility(View.GONE);
                    mSurfaceView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.error));
                }
            }
            cancel(true);
        }

        public HttpURLConnection getConnection(String authString) throws IOException {

            HttpURLConnection conn;

            String accept = "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8";
            String acceptEncoding = "gzip, deflate";
            String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36";
            String connection = "keep-alive";

            // Basic credentials are Base64 of "username:password" without line breaks; "a:b"
            // encodes as "YTpi". The authString argument is ignored here.
            if (!tentarDigestAuthentication) {
                String authOrig = username.concat(":").concat(password);
                authString = Base64.encodeToString(authOrig.getBytes(), Base64.NO_WRAP);

                conn = (HttpURLConnection) url.openConnection();

                conn.setDoInput(true);
                conn.setRequestMethod("GET");

                conn.setRequestProperty("Authorization", "Basic ".concat(authString));
                conn.setRequestProperty("Accept", accept);
                conn.setRequestProperty("Accept-Encoding", acceptEncoding);
                conn.setRequestProperty("User-Agent", userAgent);
                conn.setRequestProperty("Connection", connection);

                // setFollowRedirects is static and affects every HttpURLConnection made
                // afterwards; a redirect response is neither 200 nor 401 and gives no image.
                HttpURLConnection.setFollowRedirects(false);
                conn.setUseCaches(false);

                // Connect and read each time out after 15 seconds.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
            } else {
                conn = (HttpURLConnection) url.openConnection();

                conn.setDoInput(true);
                conn.setRequestMethod("GET");

                // The value from getDigestAuth is sent verbatim and already begins with "Digest ".
                conn.setRequestProperty("Authorization", authString);
                conn.setRequestProperty("Accept", accept);
                conn.setRequestProperty("Accept-Encoding", acceptEncoding);
                conn.setRequestProperty("User-Agent", userAgent);
                conn.setRequestProperty("Connection", connection);

                HttpURLConnection.setFollowRedirects(false);
                conn.setUseCaches(false);

                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
            }

            return conn;
        }

        private String getDigestAuth(HttpURLConnection urlConnection) throws IOException, NoSuchAlgorithmException, JSONException, URISyntaxException {
            String auth_head = urlConnection.getHeaderField("WWW-Authenticate");

            // Only a challenge starting with "Digest " is handled; any other gives null.
            if (auth_head != null && auth_head.startsWith("Digest ")) {

                String realm;
                // Adding 7 skips `realm="` (5 letters plus `="`); for `Digest realm="cam",
                // nonce="x1", qop="auth"` the value runs up to the next `",` and is "cam".
                int iniRealm = auth_head.indexOf("realm") + 7;
                int fimRealm = auth_head.indexOf("\",", iniRealm);
                if ((iniRealm > 0) && (fimRealm > 0)) {
                    realm = auth_head.substring(iniRealm, fimRealm);
                } else {
                    realm = null;
                }
                String nonce;
                // The same 7-character skip applies to `nonce="`; because the end is the next
                // `",`, a value followed only by a closing quote is not found.
                int iniNonce = auth_head.indexOf("nonce") + 7;
                int fimNonce = auth_head.indexOf("\",", iniNonce);
                if ((iniNonce > 0) && (fimNonce > 0)) {
                    nonce = auth_head.substring(iniNonce, fimNonce);
                } else {
                    nonce = null;
                }

                String uriStr = null;
                // A header is built only when both realm and nonce were found; otherwise null is
                // returned.
                if ((nonce != null) && (realm != null)) {
                    String uri;
                    MessageDigest md5 = MessageDigest.getInstance("MD5");

                    uriStr = urlConnection.getURL().toString();
                    int iniUri = uriStr.indexOf("/cgi-bin/");
                    // URLs without "/cgi-bin/" use the request path instead
                    uriStr = iniUri >= 0 ? uriStr.substring(iniUri) : urlConnection.getURL().getFile();
                    uri = uriStr;

                    // The nonce count stays fixed because a new header is computed for each
                    // challenge received.
                    String nc = "00000001";
                    String cnonce = createCnonce();
                    String qop = "auth";
                    String HA1 = password;
                    String HA2 = username;
                    String response;

                    //HA1
                    String HA1_org = username.concat(":").concat(realm).concat(":").concat(password);
                    md5.reset();
                    md5.update(HA1_org.getBytes());
                    HA1 = bytesToHexString(md5.digest());

                    //HA2
                    String HA2_org = urlConnection.getRequestMethod().concat(":").concat(uri);
                    md5.reset();
                    md5.update(HA2_org.getBytes());
                    HA2 = bytesToHexString(md5.digest());

                    //Response
                    String response_org = HA1.concat(":").concat(nonce).concat(":").concat(nc).concat(":").concat(cnonce).concat(":").concat(qop).concat(":").concat(HA2);
                    md5.reset();
                    md5.update(response_org.getBytes());
                    response = bytesToHexString(md5.digest());

                    // Every parameter, including qop and nc, is written quoted and separated by
                    // commas.
                    StringBuilder sb = new StringBuilder(128);
                    sb.append("Digest ").append("username").append("=\"").append(username).append("\",");
                    sb.append("realm").append("=\"").append(realm).append("\",");
                    sb.append("nonce").append("=\"").append(nonce).append("\",");
                    sb.append("uri").append("=\"").append(uri).append("\",");
                    sb.append("response").append("=\"").append(response).append("\",");
                    sb.append("qop").append("=\"").append(qop).append("\",");
                    sb.append("nc").append("=\"").append(nc).append("\",");
                    sb.append("cnonce").append("=\"").append(cnonce).append("\"");
                    return sb.toString();
                }
            }
            return null;
        }

        /**
         * Each byte becomes two lowercase hex digits, high nibble first; masking with 0xf0 and
         * 0x0f keeps negative bytes in range, so 0xA3 gives "a3".
         */
        private String bytesToHexString(byte[] bytes) {
            StringBuilder result = new StringBuilder(bytes.length * 2);
            final String chars = "0123456789abcdef";
            for (int i = 0; i < bytes.length; i++) {
                result.append(chars.charAt((bytes[i] & 0xf0) >> 4));
                result.append(chars.charAt((bytes[i] & 0x0f) >> 0));
            }
            return result.toString();
        }

        /**
         * Hashes the current time in milliseconds as decimal text into 32 hex characters; if MD5
         * is unavailable the empty string is returned.
         */
        public String createCnonce() {
            String out = "";
            try {
                MessageDigest m = MessageDigest.getInstance("MD5");
                m.reset();
                out = Long.toString(System.currentTimeMillis());
                m.update(out.getBytes());
                out = bytesToHexString(m.digest());
            } catch (Exception e) {
                String erro = e.getMessage();
            }

            return out;
        }

    }

    /**
     * RTSP CAM
     *
     */

    public void startPreviewVLC() {
        try {
            // Clears any snapshot left as the surface background so it does not cover the video.
            mSurfaceView.setBackground(null);
            this.invalidate();

            // The player and its listeners are built once and reused; later calls only swap the
            // media.
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer(VLCInstance.get(getContext()));
                mMediaPlayer.setAspectRatio("16:9");

                System.out.println("[changeCameraPrincipal]2 - TAM: " + mWidth + " - H: " + mHeight);

                // A surface size measured by the layout listener wins; after a layout of 1080x608
                // that size is used instead of mWidth and mHeight.
                mMediaPlayer.getVLCVout().setWindowSize(mLastWidthChange != 0 ? mLastWidthChange : mWidth, mLastHeightChange != 0 ? mLastHeightChange : mHeight);
                mMediaPlayer.getVLCVout().setVideoView(mSurfaceView);
                mMediaPlayer.getVLCVout().addCallback(this);
                mMediaPlayer.getVLCVout().attachViews();
                mMediaPlayer.setEventListener(this);

                if (mOnLayoutChangeListener == null) {
                    // The listener is built once and reacts only when the bounds change;
                    // stopPreviewVLC removes it before nulling the player, so mMediaPlayer is
                    // non-null while it is registered.
                    mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                                mLastWidthChange = right - left;
                                mLastHeightChange = bottom - top;
                                System.out.println("[changeCameraPrincipal]3 - TAM: " + mWidth + " - H: " + mHeight);
                                mMediaPlayer.getVLCVout().setWindowSize(mLastWidthChange, mLastHeightChange);
                            }
                        }
                    };
                }

                mSurfaceView.addOnLayoutChangeListener(mOnLayoutChangeListener);
            }

            // The cast expects an RTSP camera; a failure here, or anywhere below, is caught and
            // the error drawable is set on this view rather than on the surface.
            Uri uri = Uri.parse(((CameraRtsp) mCamera).getUrl());

            Media media = new Media(VLCInstance.get(getContext()), uri);
            media.setHWDecoderEnabled(true, false);
            // Buffers 800 ms of network data.
            media.addOption(":network-caching=800");
            media.addOption(":clock-jitter=0");
            media.addOption(":clock-synchro=0");

            mMediaPlayer.setMedia(media);
            mMediaPlayer.play();
            // This local reference is released once the media has been handed to the player.
            media.release();
        } catch (Exception e) {
            this.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.error));

            System.out.println("Erro preview VLC:" + e.getMessage());
        }

    }

    public void stopPreviewVLC() {
        // Returns when there is no player, so a second call does nothing; the rest stops playback,
        // unhooks the callbacks and views, clears the media, releases the player and drops the
        // reference.
        if (mMediaPlayer == null) return;
        mMediaPlayer.stop();
        mMediaPlayer.getVLCVout().removeCallback(this);
        mMediaPlayer.getVLCVout().detachViews();
        mMediaPlayer.setMedia(null);
        mMediaPlayer.release();
        mMediaPlayer.setEventListener(null);
        mSurfaceView.removeOnLayoutChangeListener(mOnLayoutChangeListener);
        mMediaPlayer = null;
    }

    /**
     * Stops the player off the UI thread, then releases the player and LibVLC on the UI thread in
     * onPostExecute.
     */
    private class PararVlc extends AsyncTask<Boolean, Boolean, Boolean> {
        private Runnable run;

        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            try {

                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                    }
                }

            } catch (Exception e) {
                System.out.println(e.getMessage());
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Checked again because the player may have been cleared while doInBackground ran.
            if (mMediaPlayer != null) {
                mMediaPlayer.getVLCVout().detachViews();
                mMediaPlayer.setEventListener(null);
                mSurfaceView.removeOnLayoutChangeListener(mOnLayoutChangeListener);
                mMediaPlayer.setMedia(null);
                mMediaPlayer.release();
                if (mLibVLC != null) {
                    mLibVLC.release();
                }
                mMediaPlayer = null;
                mLibVLC = null;
            }
            this.cancel(true);
        }

    }

    /**
     * VLC Override -> Callbacks
     */

    @Override
    public void onEvent(MediaPlayer.Event event) {

        // Events that arrive after stopPreviewVLC has dropped the player are ignored.
        if (mMediaPlayer == null)
            return;

        // The first video output or an error hides the progress bar; only an error also shows the
        // error drawable.
        if (event.type == MediaPlayer.Event.EncounteredError || event.type == MediaPlayer.Event.Vout) {
            mProgressBar.setVisibility(GONE);
            if (event.type == MediaPlayer.Event.EncounteredError) {
                mSurfaceView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.error));
            }
        }

    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
        // Only logs; onSurfacesDestroyed does nothing.
        System.out.println(TAG + " - onSurfacesCreated2 ");
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
    }

}
