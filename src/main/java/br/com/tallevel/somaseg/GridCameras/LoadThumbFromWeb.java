/*
 * Fetches one thumbnail image from a network camera and hands it, with a grid position, to a
 * callback. startLoad builds the snapshot URL and credentials from the camera's concrete class,
 * then starts a thread that launches one LoadFromWeb task per second while none is in flight. Each
 * task requests the image with Basic authentication, switches to a Digest header after a 401
 * challenge, and decodes the body as a Bitmap. The flags stop and finalizeiRequisicao and the
 * counter num_erro are shared by the poll thread, the task's background thread and the main
 * thread. The loop ends after a decoded image or ten counted errors; the callback gets the image
 * or null.
 */
package br.com.tallevel.somaseg.GridCameras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import br.com.tallevel.somaseg.hikvision.Camera;
import br.com.tallevel.somaseg.hikvision.CameraDguard;
import br.com.tallevel.somaseg.hikvision.CameraHikvision;
import br.com.tallevel.somaseg.hikvision.CameraIntelbras;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class LoadThumbFromWeb {

    /**
     * Failure count shared across threads; reset to 0 on success, and at 10 the polling stops and
     * the callback receives null.
     */
    public volatile int num_erro = 0;
    public int posicao;

    public URL url;
    public String username;
    public String password;
    /**
     * True while no LoadFromWeb task is running; the poll thread starts a new task only when it is
     * true, so requests never overlap.
     */
    public volatile boolean finalizeiRequisicao = true;
    public Thread thread;
    public Camera mCamera;
    public volatile boolean stop = false;
    public Context mContext;
    public LoadThumbFromWebCallback mCallback;
    /**
     * When true, the next request sends the precomputed Digest header in auth instead of Basic
     * credentials.
     */
    private boolean tentarDigestAuthentication = false;
    private String auth = "";

    public LoadThumbFromWeb(Context context, Camera camera, int posicao, LoadThumbFromWebCallback callback) {
        this.mContext = context;
        this.mCamera = camera;
        this.posicao = posicao;
        this.mCallback = callback;
    }

    /**
     * If the URL cannot be built, the callback gets null at once and no thread is started.
     */
    public void startLoad() {
        try {
            setDadosCamera();

            // Polls once per second until an image arrives or 10 errors accumulate
            thread = new Thread() {
                @Override
                public void run() {
                    while (!stop) {
                        // Checked before launching, so the tenth error stops the loop without one
                        // more request.
                        if (num_erro >= 10) {
                            stop = true;
                        }

                        if (finalizeiRequisicao && !stop) {
                            //Executa!
                            new LoadFromWeb(mCallback).execute();
                        }

                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            if (!stop) {
                thread.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // No thumbnail can come from this camera: the caller gets its error image
            mCallback.baixouImagem(null, posicao);
        }
    }

    /**
     * Matches the exact class, so a subclass of these camera types matches no branch and url keeps
     * its previous value, null on first use.
     */
    public void setDadosCamera() throws IOException {
        String link = "";

        if (mCamera.getClass().equals(CameraDguard.class)) {

            CameraDguard camera = (CameraDguard) mCamera;

            // No scheme is added here, so getIp() must already carry one; otherwise new URL throws
            // MalformedURLException, an IOException, which startLoad turns into a null callback.
            link = camera.getIp().concat(":").concat(String.valueOf(camera.getPort()));
            link = link.concat("/camera.cgi?");

            link = link.concat("resolucao=320x240&qualidade=100&formato=jpg");

            if (!camera.getReceiver().equals(""))
                link = link.concat("&receiver=".concat(camera.getReceiver()));

            if (!camera.getServer().equals(""))
                link = link.concat("&server=".concat(camera.getServer()));

            link = link.concat("&camera=".concat(camera.getChannel()));

            url = new URL(link);
            username = camera.getUsrName();
            password = camera.getPassword();

        } else if (mCamera.getClass().equals(CameraHikvision.class)) {

            CameraHikvision camera = (CameraHikvision) mCamera;

            if (!camera.getIp().contains("http://") && !camera.getIp().contains("https://"))
                link = "http://";

            link = link.concat(camera.getIp().concat(":").concat(String.valueOf(camera.getPort())));
            link = link.concat("/PSIA/Streaming/channels/").concat(camera.getChannel()).concat("01/picture");

            url = new URL(link);
            username = camera.getUsrName();
            password = camera.getPassword();
        } else if (mCamera.getClass().equals(CameraIntelbras.class)) {
            CameraIntelbras camera = (CameraIntelbras) mCamera;

            if (!camera.getIp().contains("http://") && !camera.getIp().contains("https://"))
                link = "http://";

            link = link.concat(camera.getIp().concat(":").concat(String.valueOf(camera.getPort())));
            // The channel is prefixed with "00", so channel "1" yields channel=001&subtype=1.
            link = link.concat("/cgi-bin/snapshot.cgi?channel=00").concat(camera.getChannel()).concat("&subtype=1");

            url = new URL(link);
            username = camera.getUsrName();
            password = camera.getPassword();
        }

    }

    class LoadFromWeb extends AsyncTask<Void, Void, Bitmap> {
        private LoadThumbFromWebCallback callback;

        private LoadFromWeb(LoadThumbFromWebCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, blocking the poll thread from
            // starting another task until onPostExecute.
            finalizeiRequisicao = false;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            HttpURLConnection con;

            Bitmap myBitmap = null;

            try {
                // Username and password must each have at least two characters; otherwise no
                // request is made and the null result counts as an error, so the caller gets null
                // after about ten polls.
                if (!stop && !url.equals("") && !username.equals("") && username.length() > 1 && !password.equals("") && password.length() > 1) {
                    con = getConnection(auth);
                    con.connect();

                    int status = con.getResponseCode();

                    InputStream inputStream = null;

                    switch (status) {
                        case HttpURLConnection.HTTP_OK:

                            // Resetting here means a later request would start again with Basic
                            // authentication.
                            if (tentarDigestAuthentication)
                                tentarDigestAuthentication = false;

                            inputStream = con.getInputStream();

                            if (inputStream != null) {
                                myBitmap = BitmapFactory.decodeStream(inputStream);
                            }

                            inputStream.close();
                            break;
                        // Redirects are turned off in getConnection, so these codes reach here and
                        // yield no image.
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_SEE_OTHER:
                            break;
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            // The first 401 computes a Digest header for the next poll; a second
                            // 401 while using Digest returns to Basic, so the two schemes
                            // alternate. The case falls through into default, which only breaks.
                            if (!tentarDigestAuthentication) {
                                tentarDigestAuthentication = true;
                                auth = getDigestAuth(con);
                            } else {
                                tentarDigestAuthentication = false;
                            }
                        default:
                            break;
                    }

                    con.disconnect();

                }

            } catch (IOException exception) {
                exception.printStackTrace();
                // The null return also reaches onPostExecute, which increments again, so an
                // exception counts twice toward the limit of 10.
                num_erro++;
                return null;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                num_erro++;
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                num_erro++;
                return null;
            } catch (URISyntaxException e) {
                e.printStackTrace();
                num_erro++;
                return null;
            }

            return myBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            finalizeiRequisicao = true;

            if (result != null) {
                callback.baixouImagem(result, posicao);
                num_erro = 0;
                // Stopping after the first image ends the poll thread's loop on its next check.
                stop = true;
            } else {
                num_erro++;
                // Reaching 10 here reports the null result once; afterwards stop keeps the poll
                // thread from launching more tasks.
                if (num_erro >= 10) {
                    stop = true;
                    callback.baixouImagem(result, posicao);
                }
            }

            cancel(true);

        }

        public HttpURLConnection getConnection(String auth) throws IOException {
            HttpURLConnection conn;
            // Both branches set the same headers and timeouts; only the Authorization value
            // differs, Basic base64 of "user:password" or the stored Digest string.
            if (!tentarDigestAuthentication) {
                String user_password = username.concat(":").concat(password);
                String encoding = Base64.encodeToString(user_password.getBytes(), Base64.NO_WRAP);

                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Basic ".concat(encoding));
                conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
                conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36");
                conn.setRequestProperty("Connection", "keep-alive");

                // setFollowRedirects is static and applies to every HttpURLConnection created
                // afterwards, not only this one.
                HttpURLConnection.setFollowRedirects(false);
                conn.setUseCaches(false);
                // Connect and read each wait up to 15 s, during which the poll thread keeps
                // sleeping because finalizeiRequisicao is false.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
            } else {
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", auth);
                conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
                conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36");
                conn.setRequestProperty("Connection", "keep-alive");

                HttpURLConnection.setFollowRedirects(false);
                conn.setUseCaches(false);
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
            }

            return conn;
        }


        /**
         * Returns null when the 401 carries no Digest challenge or realm and nonce cannot be read;
         * that null is stored in auth for the next request.
         */
        private String getDigestAuth(HttpURLConnection conn) throws IOException, NoSuchAlgorithmException, JSONException, URISyntaxException {

            String challenge = conn.getHeaderField("WWW-Authenticate");
            if (challenge == null || !challenge.startsWith("Digest ")) {
                return null;
            }

            String realm = null;
            // Adding 7 skips the parameter name and its opening =" (5 + 2 characters); the value
            // ends at the next ",. For Digest realm="cam", nonce="xyz", qop="auth" this gives
            // realm cam and nonce xyz; a value not followed by ", is not found.
            int index = challenge.indexOf("realm") + 7;
            int endIndex = challenge.indexOf("\",", index);

            if (index > 0 && endIndex > 0) {
                realm = challenge.substring(index, endIndex);
            }

            String nonce = null;
            index = challenge.indexOf("nonce") + 7;
            endIndex = challenge.indexOf("\",", index);

            if (index > 0 && endIndex > 0) {
                nonce = challenge.substring(index, endIndex);
            }

            if (nonce == null || realm == null) {
                return null;
            }

            MessageDigest digest = MessageDigest.getInstance("MD5");
            String uri = conn.getURL().toString();

            int cgiIndex = uri.indexOf("/cgi-bin/");
            // For the Intelbras URL the digest uri is the path and query from /cgi-bin/, such as
            // /cgi-bin/snapshot.cgi?channel=001&subtype=1; other URLs use getFile(), also path
            // plus query.
            String digestUri = cgiIndex >= 0 ? uri.substring(cgiIndex) : conn.getURL().getFile();

            // The nonce count is always 1 because each Digest header is computed fresh from a new
            // challenge.
            String nc = "00000001";
            String cnonce = createCnonce();
            String qop = "auth";

            String user_ha1_password = username.concat(":").concat(realm).concat(":").concat(password);

            String method_uri = conn.getRequestMethod().concat(":").concat(digestUri);

            String nc_cnonce_qop = nc.concat(":").concat(cnonce).concat(":").concat(qop);

            // Computes HA1 = MD5(user:realm:password), HA2 = MD5(GET:uri) and response =
            // MD5(HA1:nonce:nc:cnonce:auth:HA2), each as lowercase hex.
            digest.reset();
            digest.update(user_ha1_password.getBytes());
            String ha1 = bytesToHexString(digest.digest());

            digest.reset();
            digest.update(method_uri.getBytes());
            String ha2 = bytesToHexString(digest.digest());

            String response_data = ha1.concat(":").concat(nonce).concat(":").concat(nc_cnonce_qop).concat(":").concat(ha2);

            digest.reset();
            digest.update(response_data.getBytes());
            String response = bytesToHexString(digest.digest());


            // Parameter names and order match what the code parses; every value, including qop and
            // nc, is quoted.
            StringBuilder sb = new StringBuilder(128);
            sb.append("Digest ");
            sb.append("username").append("=\"").append(username).append("\",");
            sb.append("realm").append("=\"").append(realm).append("\",");
            sb.append("nonce").append("=\"").append(nonce).append("\",");
            sb.append("uri").append("=\"").append(digestUri).append("\",");
            sb.append("response").append("=\"").append(response).append("\",");
            sb.append("qop").append("=\"").append(qop).append("\",");
            sb.append("nc").append("=\"").append(nc).append("\",");
            sb.append("cnonce").append("=\"").append(cnonce).append("\"");

            return sb.toString();
        }

        /**
         * Writes two lowercase hex digits per byte, high nibble first. Masking before the shift
         * avoids sign extension: byte 0xA3 is -93, & 0xF0 gives 160, >> 4 gives 10, so 'a', then
         * the low nibble 3 gives "a3".
         */
        private String bytesToHexString(byte[] data) {
            StringBuilder sb = new StringBuilder(data.length * 2);
            for (int i = 0; i < data.length; i++) {
                sb.append("0123456789abcdef".charAt((data[i] & 0xF0) >> 4));
                sb.append("0123456789abcdef".charAt((data[i] & 0x0F) >> 0));
            }
            return sb.toString();
        }

        /**
         * Hashes the current time in milliseconds as a decimal string, giving 32 hex characters;
         * if MD5 is unavailable it returns the empty string.
         */
        public String createCnonce() {
            MessageDigest digest;
            String cnonce = "";
            try {
                digest = MessageDigest.getInstance("MD5");
                digest.reset();
                cnonce = Long.toString(System.currentTimeMillis());
                digest.update(cnonce.getBytes());
                cnonce = bytesToHexString(digest.digest());
            } catch (Exception e) {
                e.getMessage();
            }

            return cnonce;
        }

    }

    /**
     * Receives the decoded image, or null after the attempts fail, with the position given to the
     * constructor.
     */
    public interface LoadThumbFromWebCallback {
        void baixouImagem(Bitmap imagem, int posicao);
    }
}
