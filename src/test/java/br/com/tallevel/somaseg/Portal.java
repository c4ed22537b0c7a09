/*
 * Runs the portal test server and queries it: reset starts a Python HTTPS process when nothing
 * answers on local port 443, then clears the server's state through a control endpoint. The other
 * helpers post to control endpoints, search the contas and registros arrays of the JSON state, or
 * read the outbox file the server writes. Each query fetches fresh state, so it shows the server
 * as it is at call time.
 */
package br.com.tallevel.somaseg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/** The portal's stand-in server (stubs/portal) for the tests: started once per run, its state reset per test. */
public final class Portal {
    private static final String DIR = System.getProperty("portal.dir", "target/portal");
    private static Process process;

    private Portal() {
    }

    public static synchronized void reset() throws Exception {
        // The socket probe also finds a server started outside this JVM, which is then reused. The
        // wait lasts at most 100 × 100 ms = 10 s and does not fail by itself, so if the server is
        // still down, the reset post throws.
        if (process == null && !listening()) {
            process = new ProcessBuilder("python3", "stubs/portal/server.py", "--cert", DIR + "/cert.pem",
                    "--key", DIR + "/key.pem", "--data", "stubs/portal/data.json", "--outbox", DIR + "/outbox.txt")
                    .redirectErrorStream(true).redirectOutput(new File(DIR, "server.log")).start();
            // Kills the started server when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            for (int i = 0; i < 100 && !listening(); i++) {
                Thread.sleep(100);
            }
        }
        post("/__reset", "");
    }

    /**
     * Any connect failure counts as not listening. post reaches the same port, since an https URL
     * without a port uses 443.
     */
    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** POST to the server's control endpoints; answers the body. */
    public static String post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://localhost" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws here on an error status, so a rejected control call fails the
        // test.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        }
    }

    public static JSONObject state() throws Exception {
        return new JSONObject(post("/__state", ""));
    }

    /** The last SMS the server sent (the SMS gateway's outbox). */
    public static String lastSms() throws Exception {
        // split drops trailing empty strings, so a final newline is ignored; an empty file gives
        // an empty string.
        String[] lines = new String(Files.readAllBytes(new File(DIR, "outbox.txt").toPath()), StandardCharsets.UTF_8).split("\n");
        return lines[lines.length - 1];
    }

    public static JSONObject account(String idConta) throws Exception {
        JSONArray contas = state().getJSONArray("contas");
        for (int i = 0; i < contas.length(); i++) {
            if (contas.getJSONObject(i).getString("idConta").equals(idConta)) {
                return contas.getJSONObject(i);
            }
        }
        throw new AssertionError("no account " + idConta);
    }

    /** The server's last record of that kind, or null. */
    public static JSONObject record(String tipo) throws Exception {
        JSONArray registros = state().getJSONArray("registros");
        // Walks backwards so the newest matching record wins.
        for (int i = registros.length() - 1; i >= 0; i--) {
            if (registros.getJSONObject(i).getString("tipo").equals(tipo)) {
                return registros.getJSONObject(i);
            }
        }
        return null;
    }

    public static JSONObject lastRecord() throws Exception {
        JSONArray registros = state().getJSONArray("registros");
        // An empty registros array makes this throw JSONException.
        return registros.getJSONObject(registros.length() - 1);
    }
}
