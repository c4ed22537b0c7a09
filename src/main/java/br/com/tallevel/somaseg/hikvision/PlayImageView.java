/*
 * Shows a camera snapshot that refreshes about once a second inside one cell of a square grid of
 * views. setParam divides the parent area into cells, and onMeasure, getTopMargin and
 * getLeftMargin size and place this view. startPreview builds the snapshot URL and credentials
 * from the camera, then starts a thread that launches a LoadBitmaps task each second if the
 * previous task has finished. Each task asks for the image with Basic auth, builds a Digest header
 * after a 401, and posts the decoded bitmap to the view. The volatile stop, finalizeiRequisicao
 * and num_erro fields are shared by the poll thread, the task and the UI thread.
 */
package br.com.tallevel.somaseg.hikvision;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import br.com.tallevel.somaseg.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class PlayImageView extends AppCompatImageView {
	private final String TAG = "PlayImageView";

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.setMeasuredDimension(m_iWidth - 1,
				m_iHeight - 1);
	}

	/**
	 * Row offset: with 3 columns and cell height 200, index 5 sits in row 5 / 3 = 1, which gives
	 * 200.
	 */
	public int getTopMargin(int index) {
		if (m_totColumns == 1) {
			return 0;
		} else {
			return (m_iHeight) * (index / (m_totColumns));
		}
	}

	/**
	 * Column offset: with 3 columns and cell width 300, index 5 sits in column 5 % 3 = 2, which
	 * gives 600. With one column every index gives 0.
	 */
	public int getLeftMargin(int index) {
		return (m_iWidth) * (index % m_totColumns);
	}

	/**
	 * num is the total cell count. 9 gives 3 columns, so a 900x600 area gives 300x200 cells. A
	 * count that is not a square, such as 6, truncates to 2 columns, and num 0 makes the integer
	 * division throw.
	 */
	public void setParam(int iWidth, int iHeight, int num) {
		m_totColumns = (int) Math.sqrt(num);
		m_iWidth = iWidth / m_totColumns;
		m_iHeight = iHeight / m_totColumns;
	}

	public PlayImageView(CameraLayoutActivity cameraLayoutActivity, int i) {
		super(cameraLayoutActivity);
		m_index = i;
	}

	private Camera camera;
	private int m_iWidth = 0;
	private int m_iHeight = 0;
	private int m_totColumns = -1;
	private int m_index = -1;
	/**
	 * Counts consecutive failed fetches. A successful image resets it while it is below 10, and at
	 * 10 the poll thread sets stop.
	 */
	private volatile int num_erro = 0;
	private ImageView imagem;
	private int numOfCams = 0;

	private URL url;
	private String username = "";
	private String password = "";
	private String auth;
	private volatile boolean stop = false;
	/**
	 * True while no LoadBitmaps task is running, so the poll thread skips a tick while a fetch is
	 * still in progress.
	 */
	private volatile boolean finalizeiRequisicao = true;
	/**
	 * When true, the next request sends the Digest header held in auth instead of Basic
	 * credentials.
	 */
	private boolean tentarDigestAuthentication = false;

	public void startPreview(Camera camera, final int nCams) {
		try {
			this.camera = camera;
			this.imagem = this;
			this.numOfCams = nCams;
			imagem.setImageResource(R.drawable.loading);

			// Must come after numOfCams is set, because the requested resolution depends on it.
			setDadosCamera(camera);

			Thread th = new Thread() {
				@Override
				public void run() {
					while (!stop) {
						if (num_erro >= 10) {
							stop = true;
						}
						if (finalizeiRequisicao && !stop) {
							new LoadBitmaps().execute();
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
				th.start();
			}
		} catch (Exception e) {
			System.out.println("Erro " + TAG + ":" + e.getMessage());
			imagem.setImageResource(R.drawable.error);
		}
	}

	public void stopPreview() {
		// The loop only sees this after its current one-second sleep, and a task already running
		// still posts its result.
		stop = true;
	}

	public void setDadosCamera(Camera camera) throws IOException {
		String url = "";
		// Compares exact classes, so a subclass of a camera type matches no branch and the earlier
		// url and credentials stay in place.
		if (camera.getClass().equals(CameraDguard.class)) {
			CameraDguard cameraDguard = (CameraDguard) camera;
			url = cameraDguard.getIp().concat(":")
					.concat(String.valueOf(cameraDguard.getPort()))
					.concat("/camera.cgi?");
			// Grids of 9 or 16 cells request 320x240 frames. Every other count gets 640x480.
			switch (numOfCams) {
				case 1:
				case 4:
					url = url.concat("resolucao=640x480&formato=jpg");
					break;
				case 9:
				case 16:
					url = url.concat("resolucao=320x240&formato=jpg");
					break;
				default:
					url = url.concat("resolucao=640x480&formato=jpg");
					break;
			}
			// receiver and server are appended only when non-empty. The channel is always
			// appended.
			if (!cameraDguard.getReceiver().equals("")) {
				url = url.concat("&receiver=").concat(cameraDguard.getReceiver());
			}
			if (!cameraDguard.getServer().equals("")) {
				url = url.concat("&server=").concat(cameraDguard.getServer());
			}
			url = url.concat("&camera=").concat(cameraDguard.getChannel());
			this.url = new URL(url);
			this.username = cameraDguard.getUsrName();
			this.password = cameraDguard.getPassword();
		} else if (camera.getClass().equals(CameraHikvision.class)) {
			CameraHikvision cameraHikvision = (CameraHikvision) camera;
			if (!cameraHikvision.getIp().contains("http://")
					&& !cameraHikvision.getIp().contains("https://")) {
				url = "http://";
			}
			url = url.concat(cameraHikvision.getIp()).concat(":")
					.concat(String.valueOf(cameraHikvision.getPort()))
					.concat("/PSIA/Streaming/channels/");
			// The channel is followed by "01", so channel "1" requests
			// /PSIA/Streaming/channels/101/picture.
			url = url.concat(cameraHikvision.getChannel()).concat("01/picture");
			this.url = new URL(url);
			this.username = cameraHikvision.getUsrName();
			this.password = cameraHikvision.getPassword();
		} else if (camera.getClass().equals(CameraIntelbras.class)) {
			CameraIntelbras cameraIntelbras = (CameraIntelbras) camera;
			if (!cameraIntelbras.getIp().contains("http://")
					&& !cameraIntelbras.getIp().contains("https://")) {
				url = "http://";
			}
			url = url.concat(cameraIntelbras.getIp()).concat(":")
					.concat(String.valueOf(cameraIntelbras.getPort()));
			// The channel is prefixed with "00", so channel "1" becomes channel=001.
			url = url.concat("/cgi-bin/snapshot.cgi?channel=00")
					.concat(cameraIntelbras.getChannel())
					.concat("&subtype=1");
			this.url = new URL(url);
			this.username = cameraIntelbras.getUsrName();
			this.password = cameraIntelbras.getPassword();
		}
	}

	private class LoadBitmaps extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cleared here and set again in onPostExecute, so the poll thread waits for this task
			// to finish before it starts another.
			finalizeiRequisicao = false;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				// Credentials shorter than two characters skip the request. The null result then
				// counts as a failure in onPostExecute.
				if (stop
						|| url.equals("")
						|| username.equals("")
						|| username.length() <= 1
						|| password.equals("")
						|| password.length() <= 1) {
					return null;
				}
				HttpURLConnection connection;
				connection = getConnection(auth);
				connection.connect();
				int response = connection.getResponseCode();
				Bitmap bitmap = null;
				if (response == HttpURLConnection.HTTP_OK) {
					// A 200 clears the Digest flag, so the next poll starts again with Basic auth.
					if (tentarDigestAuthentication) {
						tentarDigestAuthentication = false;
					}
					InputStream input = connection.getInputStream();
					if (input != null) {
						bitmap = BitmapFactory.decodeStream(input);
					}
					input.close();
				} else if (response == HttpURLConnection.HTTP_UNAUTHORIZED) {
					// Basic auth was rejected: retry once with a Digest header
					if (!tentarDigestAuthentication) {
						tentarDigestAuthentication = true;
						// The header is computed from this response's challenge but is sent only
						// on the next poll tick. This task returns no bitmap.
						auth = getDigestAuth(connection);
					} else {
						// A 401 while already in Digest mode falls back to Basic on the next poll.
						tentarDigestAuthentication = false;
					}
				}
				connection.disconnect();
				return bitmap;
			} catch (IOException e) {
				e.printStackTrace();
				// Each exception adds one here, and the null return adds another in onPostExecute.
				num_erro++;
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
				num_erro++;
			} catch (JSONException e) {
				e.printStackTrace();
				num_erro++;
			} catch (URISyntaxException e) {
				e.printStackTrace();
				num_erro++;
			}
			return null;
		}

		/**
		 * Runs on the UI thread. A bitmap replaces the image, and a null adds a failure and shows
		 * the error image once the count reaches 10.
		 */
		protected void onPostExecute(Bitmap bitmap) {
			finalizeiRequisicao = true;
			if (bitmap != null) {
				imagem.setImageDrawable(null);
				imagem.setImageBitmap(bitmap);
				if (num_erro < 10) {
					num_erro = 0;
				}
			} else {
				num_erro++;
				if (num_erro >= 10) {
					imagem.setImageResource(R.drawable.error);
				}
			}
			this.cancel(true);
		}

		/**
		 * The two branches differ only in the Authorization header. Outside Digest mode it is
		 * Basic with base64 of "username:password", so "ab" and "cd" give "Basic YWI6Y2Q=". In
		 * Digest mode it is the header argument.
		 */
		public HttpURLConnection getConnection(String header)
				throws IOException {
			HttpURLConnection connection;
			if (!tentarDigestAuthentication) {
				String auth = Base64.encodeToString(
						username.concat(":").concat(password).getBytes(),
						Base64.NO_WRAP);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.setRequestMethod("GET");
				connection
						.setRequestProperty("Authorization", "Basic ".concat(auth));
				connection
						.setRequestProperty("Accept",
								"text/html,application/xhtml+xml,application/xml;"
										+ "q=0.9,image/webp,image/apng,*/*;q=0.8");
				connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
				connection
						.setRequestProperty("User-Agent",
								"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit"
										+ "/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 "
										+ "Safari/537.36");
				connection.setRequestProperty("Connection",
						"keep-alive");
				// setFollowRedirects is static, so it turns off redirects for every
				// HttpURLConnection in the process, not only this one.
				HttpURLConnection.setFollowRedirects(false);
				connection.setUseCaches(false);
				connection.setReadTimeout(15000);
				connection.setConnectTimeout(15000);
			} else {
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Authorization", header);
				connection
						.setRequestProperty("Accept",
								"text/html,application/xhtml+xml,application/xml;"
										+ "q=0.9,image/webp,image/apng,*/*;q=0.8");
				connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
				connection
						.setRequestProperty("User-Agent",
								"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit"
										+ "/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 "
										+ "Safari/537.36");
				connection.setRequestProperty("Connection",
						"keep-alive");
				HttpURLConnection.setFollowRedirects(false);
				connection.setUseCaches(false);
				connection.setReadTimeout(15000);
				connection.setConnectTimeout(15000);

			}
			return connection;
		}

		/**
		 * Builds a Digest Authorization value from the 401's WWW-Authenticate challenge. It
		 * returns null when there is no Digest challenge or when realm or nonce cannot be read.
		 */
		private String getDigestAuth(HttpURLConnection connection)
				throws IOException, NoSuchAlgorithmException, JSONException,
				URISyntaxException {
			String headerAuth = connection.getHeaderField("WWW-Authenticate");
			if (headerAuth != null && headerAuth.startsWith("Digest ")) {
				String realm = null;
				// Skips the seven characters of realm=" and reads up to the next quote-comma, so
				// realm="cam", nonce="x1", yields cam. A value must therefore be followed by a
				// quote and a comma.
				int ini = headerAuth.indexOf("realm") + 7;
				int fim = headerAuth.indexOf("\",", ini);
				if (ini > 0 && fim > 0) {
					realm = headerAuth.substring(ini, fim);
				}
				String nonce = null;
				ini = headerAuth.indexOf("nonce") + 7;
				fim = headerAuth.indexOf("\",", ini);
				if (ini > 0 && fim > 0) {
					nonce = headerAuth.substring(ini, fim);
				}
				String uri;
				// The nonce count and qop are fixed. A new cnonce is made for every header.
				String nc = "00000001";
				String qop = "auth";

				if (nonce != null && realm != null) {
					MessageDigest md = MessageDigest.getInstance("MD5");
					String urlStr = connection.getURL().toString();
					int iniUri = urlStr.indexOf("/cgi-bin/");
					// URLs without "/cgi-bin/" (PSIA) use the request path instead
					uri = iniUri >= 0 ? urlStr.substring(iniUri) : connection.getURL().getFile();
					String cnonce = createCnonce();
					String ncvalue = nc.concat(":").concat(cnonce).concat(":")
							.concat(qop);
					md.reset();
					// HA1 = MD5(username:realm:password), HA2 = MD5(method:uri), response =
					// MD5(HA1:nonce:nc:cnonce:qop:HA2), each as lowercase hex.
					md.update(username.concat(":").concat(realm).concat(":")
							.concat(password).getBytes());
					String HA1 = bytesToHexString(md.digest());
					md.reset();
					md.update(connection.getRequestMethod().concat(":")
							.concat(uri).getBytes());
					String HA2 = bytesToHexString(md.digest());
					md.reset();
					md.update(HA1.concat(":").concat(nonce).concat(":")
							.concat(ncvalue).concat(":").concat(HA2).getBytes());
					String response = bytesToHexString(md.digest());
					int bufferSize = 128;
					StringBuilder sb = new StringBuilder(bufferSize);
					sb.append("Digest ");
					sb.append("username").append("=").append("\"").append(username)
							.append("\",");
					sb.append("realm").append("=").append("\"").append(realm)
							.append("\",");
					sb.append("nonce").append("=").append("\"").append(nonce)
							.append("\",");
					sb.append("uri").append("=").append("\"").append(uri)
							.append("\",");
					sb.append("response").append("=").append("\"").append(response)
							.append("\",");
					sb.append("qop").append("=").append("\"").append(qop)
							.append("\",");
					sb.append("nc").append("=").append("\"").append(nc)
							.append("\",");
					sb.append("cnonce").append("=").append("\"").append(cnonce)
							.append("\"");
					return sb.toString();
				}
			}
			return null;
		}

		/**
		 * Each byte becomes two lowercase hex digits, high nibble first, so 0x3F gives "3f" and a
		 * 16-byte MD5 gives 32 characters.
		 */
		private String bytesToHexString(byte[] bytes) {
			String HEXES = "0123456789abcdef";
			StringBuilder hex = new StringBuilder(2 * bytes.length);
			for (int i = 0; i < bytes.length; i++) {
				hex.append(HEXES.charAt((bytes[i] & 0xF0) >> 4)).append(
						HEXES.charAt((bytes[i] & 0x0F) >> 0));
			}
			return hex.toString();
		}

		/**
		 * The client nonce is the hex MD5 of the current time in milliseconds as a decimal string.
		 * If MD5 is unavailable it returns an empty string.
		 */
		public String createCnonce() {
			String time = "";
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.reset();
				time = Long.toString(System.currentTimeMillis());
				md.update(time.getBytes());
				time = bytesToHexString(md.digest());
			} catch (Exception ex) {
				ex.getMessage();
			}
			return time;
		}
	}
}
