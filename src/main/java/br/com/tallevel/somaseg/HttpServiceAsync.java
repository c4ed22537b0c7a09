/*
 * Posts form data for the app's portal requests and broadcasts the response text back inside the
 * app. onHandleIntent first URL-encodes the string extras of the incoming intent. Its action then
 * picks which fields go into the body, the timeouts and the reply action. It POSTs that body to
 * the "Url" extra and sends the joined response lines, or an empty string on failure, as
 * "HttpResult" through LocalBroadcastManager. With the "RUN_BACKGROUND" extra on Android O and
 * later it first runs as a foreground service. LoadInfo runs the same POST-and-broadcast cycle
 * from a prepared map on an AsyncTask.
 */
package br.com.tallevel.somaseg;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * As an IntentService, each intent is handled on one worker thread in arrival order, so a slow
 * request delays every queued one.
 */
public class HttpServiceAsync extends IntentService {

    public HttpServiceAsync() {
        // The string passed to the superclass names the worker thread, not any request action.
        super("HttpService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            // Read before the encoding loop, which skips this key, so it is compared below in its
            // raw form.
            String background = intent.getStringExtra ("background");

            // Every text value goes into the form body URL-encoded, so an &, = or + typed by the
            // user reaches the server as typed. Url and background are not form values.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String chave : extras.keySet()) {
                    // Only String extras are touched, so the panic branch's double latitude and
                    // longitude pass through unchanged. Each encoded value is written back into
                    // the intent, so the getStringExtra calls below see the encoded form, for
                    // example "a&b" becomes "a%26b".
                    if (extras.get(chave) instanceof String && !chave.equals("Url") && !chave.equals("background"))
                        intent.putExtra(chave, Uri.encode(extras.getString(chave)));
                }
            }

            // Stays empty when no branch below matches the action. The link lookup then yields
            // null, new URL fails, and the catch block broadcasts an empty result under a null
            // action.
            HashMap<String, Object> parameters = new HashMap<>();
            // Below API 26, or without the extra, no channel or notification is created and the
            // service runs as a plain background service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && background != null) {
                if (background.equals("RUN_BACKGROUND")) {
                    String CHANNEL_ID = "br.com.tallevel.somaseg.BACKGROUND";
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                            "Atualizar informações em segundo plano",
                            NotificationManager.IMPORTANCE_DEFAULT);

                    // Private visibility hides the notification's content on a secure lock screen,
                    // and the null sound keeps the channel silent.
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    channel.setSound(null, null);

                    NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    service.createNotificationChannel(channel);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
                    builder.setSmallIcon(getNotificationIcon(getApplicationContext()));
                    builder.setContentTitle("Portal do cliente");
                    builder.setContentText("Atualizando informações");
                    builder.setAutoCancel(true);

                    Notification notification = builder.build();
                    // Must run before the network call so the request works in foreground state.
                    // That state ends when the service stops itself after its queue is empty.
                    startForeground(100, notification);
                }
            }

            // Each branch pairs a SEND_ action with the RECEIVE_ action of the same suffix, so a
            // caller listens for the reply that matches what it sent.
            if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_ARMADO_DESARMADO".equals(action)) {
                String url = intent.getStringExtra("Url");
                String host = intent.getStringExtra("Host");
                String dbUsername = intent.getStringExtra("DbUsername");
                String dbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String noParticao = intent.getStringExtra("noParticao");
                String liberaArmeDesarme = intent.getStringExtra("liberaArmeDesarme");

                // Values are concatenated as encoded above. A missing String extra becomes the
                // literal text "null" through string concatenation, except for the optional ones
                // checked below.
                String strParameters = "&host=" + host
                        + "&dbUsername=" + dbUsername
                        + "&dbPassword=" + dbPassword
                        + "&idEmpresa=" + idEmpresa
                        + "&idConta=" + idConta
                        + "&noParticao=" + noParticao;
                // Only the optional fields are checked for null. This one is left out of the body
                // entirely when the extra is absent.
                if (liberaArmeDesarme != null) {
                    strParameters += "&liberaArmeDesarme=" + liberaArmeDesarme;
                }

                parameters = new HashMap<>();
                parameters.put("link", url);
                // Timeouts are in milliseconds: 10 s to read and 15 s to connect, the same as most
                // branches.
                parameters.put("readTimeout", 10000);
                parameters.put("connectTimeout", 15000);
                parameters.put("parameters", strParameters);
                parameters.put("actionResponse", "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ARMADO_DESARMADO");
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO".equals(action)) {
                String url = intent.getStringExtra("Url");
                String host = intent.getStringExtra("Host");
                String dbUsername = intent.getStringExtra("DbUsername");
                String dbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String acao = intent.getStringExtra("acao");
                String comando = intent.getStringExtra("comando");
                String parametro = intent.getStringExtra("parametro");
                String token = intent.getStringExtra("token");
                String senha = intent.getStringExtra("senha");
                String zonasBypass = intent.getStringExtra("zonasBypass");
                String idMsg = intent.getStringExtra("idMsg");

                String strParameters = "&host=" + host
                        + "&dbUsername=" + dbUsername
                        + "&dbPassword=" + dbPassword
                        + "&idEmpresa=" + idEmpresa
                        + "&idConta=" + idConta
                        + "&acao=" + acao
                        + "&comando=" + comando
                        + "&parametro=" + parametro
                        + "&token=" + token
                        + "&senha=" + senha
                        + "&zonasBypass=" + zonasBypass;
                // idMsg is optional and is appended only when it is present.
                if (idMsg != null) {
                    strParameters += "&idMsg=" + idMsg;
                }

                parameters = new HashMap<>();
                parameters.put("link", url);
                // This branch waits longer than the others: 40 s to read and 45 s to connect.
                parameters.put("readTimeout", 40000);
                parameters.put("connectTimeout", 45000);
                parameters.put("parameters", strParameters);
                parameters.put("actionResponse", "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO");
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_GET_ACCOUNTS".equals(action)) {
                String url = intent.getStringExtra("Url");
                String host = intent.getStringExtra("Host");
                String dbUsername = intent.getStringExtra("DbUsername");
                String dbPassword = intent.getStringExtra("DbPassword");
                String token = intent.getStringExtra("token");
                String aplicativoPortal = intent.getStringExtra("aplicativoPortal");
                String registrationId = intent.getStringExtra("registrationId");

                // Unlike the other branches, this body has no idEmpresa or idConta.
                String strParameters = "&host=" + host
                        + "&dbUsername=" + dbUsername
                        + "&dbPassword=" + dbPassword
                        + "&token=" + token
                        + "&aplicativoPortal=" + aplicativoPortal
                        + "&registrationId=" + registrationId;

                parameters = new HashMap<>();
                parameters.put("link", url);
                parameters.put("readTimeout", 10000);
                parameters.put("connectTimeout", 15000);
                parameters.put("parameters", strParameters);
                parameters.put("actionResponse", "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_GET_ACCOUNTS");
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_CONSULTAR_VERSAO_APP".equals(action)) {
                String url = intent.getStringExtra("Url");
                String packageName = intent.getStringExtra("packageName");
                String sistemaOperacional = intent.getStringExtra("sistemaOperacional");
                String host = intent.getStringExtra("Host");
                String dbUsername = intent.getStringExtra("DbUsername");
                String dbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String noParticao = intent.getStringExtra("noParticao");
                String liberaArmeDesarme = intent.getStringExtra("liberaArmeDesarme");

                // Same fields as the arm/disarm branch, plus the operating system and package name
                // placed at the front of the body.
                String strParameters = "&sistemaOperacional=" + sistemaOperacional
                        + "&packageName=" + packageName
                        + "&host=" + host
                        + "&dbUsername=" + dbUsername
                        + "&dbPassword=" + dbPassword
                        + "&idEmpresa=" + idEmpresa
                        + "&idConta=" + idConta
                        + "&noParticao=" + noParticao;
                if (liberaArmeDesarme != null) {
                    strParameters += "&liberaArmeDesarme=" + liberaArmeDesarme;
                }

                parameters = new HashMap<>();
                parameters.put("link", url);
                parameters.put("readTimeout", 10000);
                parameters.put("connectTimeout", 15000);
                parameters.put("parameters", strParameters);
                parameters.put("actionResponse", "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_CONSULTAR_VERSAO_APP");
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_ATUALIZA_LOCALIZACAO_PANICO".equals(action)) {
                String url = intent.getStringExtra("Url");
                String host = intent.getStringExtra("Host");
                String dbUsername = intent.getStringExtra("DbUsername");
                String dbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                // A missing coordinate becomes 0. Doubles are concatenated through
                // Double.toString, so -23.55 is sent as "-23.55".
                double lat = intent.getDoubleExtra("latitude", 0);
                double lng = intent.getDoubleExtra("longitude", 0);
                String idMessage = intent.getStringExtra("idMessagePanico");

                String strParameters = "&host=" + host
                        + "&dbUsername=" + dbUsername
                        + "&dbPassword=" + dbPassword
                        + "&idEmpresa=" + idEmpresa
                        + "&latitude=" + lat
                        + "&longitude=" + lng
                        + "&idMessagePanico=" + idMessage;

                parameters = new HashMap<>();
                parameters.put("link", url);
                parameters.put("readTimeout", 10000);
                parameters.put("connectTimeout", 15000);
                parameters.put("parameters", strParameters);
                parameters.put("actionResponse", "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ATUALIZA_LOCALIZACAO_PANICO");
            }

            // Declared outside the try so that the finally block can close it on every path.
            InputStream is = null;
            try {
                System.out.println("PRE EXECUTE - " + parameters.get("link"));

                URL url = new URL((String) parameters.get("link"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // The map holds boxed Integers from the put calls above. The cast to int unboxes
                // them.
                conn.setReadTimeout((int)parameters.get("readTimeout"));
                conn.setConnectTimeout((int)parameters.get("connectTimeout"));
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Getting the output stream opens the connection and sends the body. The later
                // connect call therefore adds nothing.
                PrintWriter pw = new PrintWriter(conn.getOutputStream());
                pw.print((String) parameters.get("parameters"));
                pw.close();

                // For an HTTP error status, getInputStream throws an IOException. The outer catch
                // then broadcasts an empty result.
                conn.connect();
                is = conn.getInputStream();

                InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8");
                StringBuilder output = new StringBuilder();
                String line;
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                try {
                    // readLine drops line terminators, so a body of "a\nb" is broadcast as "ab".
                    while ((line = bufferedReader.readLine()) != null) {
                        output.append(line);
                    }
                } catch (Exception e) {
                    // A failure partway through the read is only logged. Whatever text was read so
                    // far is still broadcast as the result.
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }

                // LocalBroadcastManager delivers only to receivers registered in this app's
                // process.
                Intent broadcast = new Intent((String) parameters.get("actionResponse"));
                broadcast.putExtra("HttpResult", output.toString());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
            }
            catch (Exception e) {
                System.out.println(e.getMessage());
                e.printStackTrace();

                // Failures reuse the reply action with an empty "HttpResult", so receivers tell
                // failure from success by the empty text.
                Intent broadcast = new Intent((String) parameters.get("actionResponse"));
                broadcast.putExtra("HttpResult", "");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
            }
            finally {
                // A failed close is only logged. The broadcast has already been sent by this
                // point.
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch (Exception e) {
                        System.out.println(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Looks up a drawable named ic_notification by name at run time. The launcher mipmap is used
     * when no such drawable exists.
     */
    private int getNotificationIcon(Context context) {
        int resId = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
        // getIdentifier returns 0 when no resource with that name and type exists.
        if (resId != 0) {
            return resId;
        } else {
            return R.mipmap.ic_launcher;
        }
    }

    /**
     * Performs the same POST and broadcast as onHandleIntent, but on an AsyncTask, using a map
     * already built with the keys link, readTimeout, connectTimeout, parameters and
     * actionResponse.
     */
    private class LoadInfo extends AsyncTask<HashMap, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("PRE EXECUTE" + hashCode());
        }

        @Override
        protected Boolean doInBackground(HashMap... maps) {
            InputStream is = null;
            String response = "";
            try {
                try {
                    URL url = new URL((String) maps[0].get("link"));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    conn.setReadTimeout((int)maps[0].get("readTimeout"));
                    conn.setConnectTimeout((int)maps[0].get("connectTimeout"));
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    PrintWriter pw = new PrintWriter(conn.getOutputStream());
                    pw.print((String) maps[0].get("parameters"));
                    pw.close();

                    conn.connect();
                    is = conn.getInputStream();

                    // Any exception here, or from closing the stream in finally, reaches the outer
                    // catch and produces the empty-result broadcast.
                    response = readIt(is);

                    Intent broadcast = new Intent((String) maps[0].get("actionResponse"));
                    broadcast.putExtra("HttpResult", response);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
                }
                finally {
                    if (is != null) {
                        is.close();
                    }
                }
            }
            catch (Exception e) {
                // Also reached when closing the stream fails, even after a successful response
                System.out.println(e.getMessage());
                e.printStackTrace();

                Intent broadcast = new Intent((String) maps[0].get("actionResponse"));
                broadcast.putExtra("HttpResult", "");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
            }

            // Returned on both success and failure.
            return true;
        }

        /**
         * Runs on the main thread after doInBackground and only logs the task's identity.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            System.out.println("POS EXECUTE" + hashCode());
            cancel(true);
        }

        /**
         * Joins lines without separators. An IOException during the read is swallowed, so the
         * partial text read up to that point is returned.
         */
        private String readIt(InputStream is) throws IOException, UnsupportedEncodingException {
            InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8");
            StringBuilder output = new StringBuilder();
            String line;
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    output.append(line);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            return output.toString();
        }
    }
}
