/*
 * Runs the app's HTTP calls on a background worker: each incoming intent names a SEND action,
 * onHandleIntent percent-encodes its String extras, picks the branch for that action, builds a
 * form-style POST body from the extras and hands it to SendHttpRequest with the endpoint from the
 * "Url" extra, the matching RECEIVE action name and two timeouts. SendHttpRequest posts the body,
 * reads the whole response through readIt and publishes it as the "HttpResult" extra of a local
 * broadcast carrying the RECEIVE action, or an empty string when the call fails. When the intent
 * asks to run in the background on Android 8.0 or later, the service first moves itself to the
 * foreground with a silent notification whose icon comes from getNotificationIcon. No state is
 * kept between intents; everything arrives in the intent and leaves in the reply broadcast.
 */
package br.com.tallevel.somaseg;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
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

/**
 * As an IntentService, queued intents are handled one at a time on a single worker thread, so a
 * slow request (up to two minutes in the BOLETO branch) delays every request queued behind it.
 */
public class HttpService extends IntentService {

    /**
     * The string given to the superclass is only the name of the worker thread that IntentService
     * creates; it does not affect which intents are handled.
     */
    public HttpService() {
        super("HttpService");
    }

    /**
     * Control runs in four steps: encode the String extras, optionally go foreground, match the
     * action against the SEND names, then make one blocking request through SendHttpRequest. An
     * action that matches no branch sends nothing and broadcasts nothing, so a caller waiting for
     * a reply would wait forever.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent skips everything, including the foreground step, and no reply is
        // broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            // This is read before the encoding loop runs. The loop also skips this key, so the
            // "RUN_BACKGROUND" comparison below always sees the value exactly as the caller set
            // it.
            String background = intent.getStringExtra("background");

            // Every text value goes into the form body URL-encoded, so an &, = or + typed by the
            // user reaches the server as typed. Url and background are not form values.
            Bundle extras = intent.getExtras();
            // getExtras returns null for an intent with no extras. In that case nothing is
            // encoded, and each getStringExtra below returns null.
            if (extras != null) {
                // Values are read from the extras bundle and written back into the intent, so
                // every getStringExtra call in the branches below returns the encoded form.
                for (String chave : extras.keySet()) {
                    if (extras.get(chave) instanceof String && !chave.equals("Url") && !chave.equals("background"))
                        intent.putExtra(chave, Uri.encode(extras.getString(chave)));
                }
            }

            // Foreground promotion runs only on API 26 or later and only when the "background"
            // extra equals "RUN_BACKGROUND" exactly. On older versions, or with any other value,
            // the request runs as a plain background service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (background != null) {
                    if ((background.equals("RUN_BACKGROUND"))) {
                        // The channel id here must match the id passed to the builder below,
                        // because on API 26 and later a notification posted to a channel that was
                        // never created is not shown.
                        NotificationChannel chan = new NotificationChannel("br.com.tallevel.somaseg.BACKGROUND", "Atualizar informa\u00e7\u00f5es em segundo plano", NotificationManager.IMPORTANCE_DEFAULT);
                        // VISIBILITY_PRIVATE shows the notification on a secure lock screen with
                        // its content hidden.
                        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                        // Passing null for both sound and audio attributes keeps the channel
                        // silent even though IMPORTANCE_DEFAULT would normally play a sound.
                        chan.setSound(null, null);
                        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // The channel is created on every background intent. The platform does not
                        // make a second channel when the id already exists.
                        service.createNotificationChannel(chan);
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "br.com.tallevel.somaseg.BACKGROUND");
                        // Resolved at runtime, so the small icon is the app's ic_notification
                        // drawable when it exists and the launcher icon otherwise.
                        notificationBuilder.setSmallIcon(getNotificationIcon(this.getApplicationContext()));
                        notificationBuilder.setContentTitle("Portal do cliente");
                        notificationBuilder.setContentText("Atualizando informa\u00e7\u00f5es");
                        notificationBuilder.setAutoCancel(true);
                        Notification notification = notificationBuilder.build();
                        // 100 is the notification id. It must be nonzero for startForeground to
                        // accept it. If the service was started with startForegroundService, this
                        // call is what meets the platform's requirement to enter the foreground
                        // promptly. It runs before the action check, so an unmatched action still
                        // shows the notification.
                        startForeground(100, notification);
                    }
                }
            }

            // Every branch matches the action by exact string comparison, reads the endpoint from
            // the "Url" extra, builds its own body and passes the RECEIVE action whose suffix
            // mirrors the SEND action. Receivers must listen for that exact RECEIVE name to get
            // the reply.
            if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                // getDoubleExtra returns 0.0 when the extra is missing, so a request without a
                // location still sends latitude=0.0 and longitude=0.0.
                double latitude = intent.getDoubleExtra("latitude", 0d);
                double longitude = intent.getDoubleExtra("longitude", 0d);
                String token = intent.getStringExtra("token");

                // String concatenation turns any missing extra into the four letters "null", so
                // the server gets, say, "&idConta=null" instead of no field at all. Doubles go
                // through Double.toString: -23.55 becomes "-23.55", while a magnitude under 0.001
                // such as 0.0001 becomes "1.0E-4". The body starts with "&", which leaves an empty
                // first pair before host.
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta + "&latitude="+latitude+"&longitude="+longitude+"&token="+token;
                // The argument order is read timeout and then connect timeout, so this waits up to
                // 15 s to connect and up to 10 s for each read. The same pair is used by every
                // branch that does not set its own.
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_HISTORICO".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                // contador is an int extra that defaults to 0 when absent, so it is always sent as
                // a number and never as "null".
                int contador = intent.getIntExtra("contador", 0);
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta + "&contador=" + contador;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_HISTORICO", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_CAMERA".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_CAMERA", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_OS".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String token = intent.getStringExtra("token");
                // data and descricao are free text typed into the app. They reach the body only
                // because the loop above already percent-encoded them, so an "&" inside a
                // description does not start a new field.
                String data = intent.getStringExtra("data");
                String descricao = intent.getStringExtra("descricao");
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta + "&token=" + token+ "&data=" + data+ "&descricao=" + descricao;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_OS", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_SAC".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String reclamacao = intent.getStringExtra("reclamacao");
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta + "&reclamacao=" + reclamacao;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_SAC", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_PLANO".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_PLANO", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_ARMADO_DESARMADO".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String noParticao = intent.getStringExtra("noParticao");
                String liberaArmeDesarme = intent.getStringExtra("liberaArmeDesarme");

                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta + "&noParticao=" + noParticao;

                // liberaArmeDesarme is optional: it is appended only when the caller set it. Every
                // other field in this branch is always appended, even when null.
                if(liberaArmeDesarme != null)
                    postData += "&liberaArmeDesarme=" + liberaArmeDesarme;

                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ARMADO_DESARMADO", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_COMERCIAL".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String solicitacao = intent.getStringExtra("solicitacao");
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta + "&solicitacao=" + solicitacao;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_COMERCIAL", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_TOKEN".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String telefone = intent.getStringExtra("telefone");
                String aplicativoPortal = intent.getStringExtra("aplicativoPortal");
                // Unlike most branches, this body begins with "telefone=" and has no leading "&".
                String postData = "telefone=" + telefone + "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&aplicativoPortal=" + aplicativoPortal;
                // This branch allows 60 s for both connect and read, six times the default read
                // timeout of 10 s.
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_TOKEN", 60000, 60000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_CODE".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");

                String token = intent.getStringExtra("token");
                String Code = intent.getStringExtra("code");
                // The body begins with "token=" rather than "&", and this branch sends neither
                // idEmpresa nor idConta.
                String postData = "token=" + token + "&code=" + Code + "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_CODE", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_PRORROGACAO".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String tempo = intent.getStringExtra("tempo");
                String idMsg = intent.getStringExtra("idMsg");
                String token = intent.getStringExtra("token");
                String senha = intent.getStringExtra("senha");
                // senha is a String extra and was percent-encoded by the loop above, so symbols in
                // it reach the server as typed.
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta + "&tempo=" + tempo + "&idMsg=" + idMsg + "&token=" + token + "&senha=" + senha;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_PRORROGACAO", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_BOLETO".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String acao = intent.getStringExtra("acao");
                String token = intent.getStringExtra("token");
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta + "&acao=" + acao + "&token=" + token;
                // 120000 ms is two minutes for both connect and read. While this request waits,
                // the single worker thread holds every other queued intent.
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_BOLETO", 120000, 120000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_AUTOMACAO".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String acao = intent.getStringExtra("acao");
                String comando = intent.getStringExtra("comando");
                String parametro = intent.getStringExtra("parametro");
                String token = intent.getStringExtra("token");
                String senha = intent.getStringExtra("senha");
                // The local variable name differs from its key: it holds the "zonasBypass" extra,
                // and that is the key it is sent under.
                String bypassDesativado = intent.getStringExtra("zonasBypass");
                // zonasBypass is appended even when missing, and is then sent as "null".
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta + "&acao=" + acao + "&comando=" + comando + "&parametro=" +  parametro + "&token=" + token + "&senha=" + senha + "&zonasBypass=" + bypassDesativado;
                String zonasSelecionadas = intent.getStringExtra("idZonasSelecionadas");
                // idZonasSelecionadas is appended only when present, so the server can tell "no
                // selection" from an empty one.
                if(zonasSelecionadas != null){
                    postData += "&idZonasSelecionadas=" + zonasSelecionadas;
                }
                // 25 s for both timeouts. The AUTOMACAO_ARMADO_DESARMADO branch uses the same
                // pair.
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_AUTOMACAO", 25000, 25000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String acao = intent.getStringExtra("acao");
                String comando = intent.getStringExtra("comando");
                String parametro = intent.getStringExtra("parametro");
                String token = intent.getStringExtra("token");
                String senha = intent.getStringExtra("senha");
                String bypassDesativado = intent.getStringExtra("zonasBypass");
                // idMsg is optional here. Below it is appended only when set, while the DISPARO
                // branch always sends it.
                String idMsg = intent.getStringExtra("idMsg");
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta + "&acao=" + acao + "&comando=" + comando + "&parametro=" +  parametro + "&token=" + token + "&senha=" + senha + "&zonasBypass=" + bypassDesativado;

                if(idMsg != null)
                    postData += "&idMsg=" + idMsg;

                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO", 25000, 25000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_DISPARO".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String acao = intent.getStringExtra("acao");
                String idMsg = intent.getStringExtra("idMsg");
                String token = intent.getStringExtra("token");
                String senha = intent.getStringExtra("senha");
                // This body carries acao, idMsg, token and senha, with no location fields.
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta + "&acao=" + acao + "&idMsg=" + idMsg + "&token=" + token + "&senha=" + senha;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_DISPARO", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_ARMAR_DESARMAR".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String valor = intent.getStringExtra("valor");
                String noParticao = intent.getStringExtra("noParticao");
                String token = intent.getStringExtra("token");
                String senha = intent.getStringExtra("senha");
                // valor and noParticao are sent as the caller gave them, after percent-encoding. A
                // missing one is sent as "null".
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta + "&valor=" + valor + "&noParticao=" + noParticao + "&token=" + token + "&senha=" + senha;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ARMAR_DESARMAR", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_INSPECAO".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String acao = intent.getStringExtra("acao");
                // The value comes from the "idMsg" extra but is sent under the key idProvidencia.
                // The PROVIDENCIAS branch instead reads an int extra named "idProvidencia".
                String idProvidencia = intent.getStringExtra("idMsg");
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta+ "&acao="+acao + "&idProvidencia=" + idProvidencia ;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_INSPECAO", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_REGISTRATION".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String token = intent.getStringExtra("token");
                String registrationId = intent.getStringExtra("registrationId");
                // This body has no idConta. Only company, token and registrationId identify the
                // request.
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&token=" + token +"&registrationId=" + registrationId;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_REGISTRATION", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_BYPASS".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String token = intent.getStringExtra("token");
                String senha = intent.getStringExtra("senha");
                // The BYPASS and PGM branches build identical bodies and differ only in the reply
                // action, so the server must tell them apart by the Url the caller passes.
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta+ "&token="+token + "&senha=" + senha ;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_BYPASS", 10000, 15000);           }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_PGM".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String token = intent.getStringExtra("token");
                String senha = intent.getStringExtra("senha");
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta+ "&token="+token + "&senha=" + senha ;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_PGM", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_EMERGENCIA".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                double latitude = intent.getDoubleExtra("latitude", 0d);
                double longitude = intent.getDoubleExtra("longitude", 0d);
                String token = intent.getStringExtra("token");
                String acao = intent.getStringExtra("acao");
                // Location is appended after acao here, while the first branch appends it before
                // token. Field order does not matter to a form body parsed by key.
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta + "&token="+token+"&acao="+acao+"&latitude="+latitude+"&longitude="+longitude ;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_EMERGENCIA", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_ENTRADA_SEGURA".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String token = intent.getStringExtra("token");
                String senha = intent.getStringExtra("senha");
                String acao = intent.getStringExtra("acao");
                double latitude = intent.getDoubleExtra("latitude", 0d);
                double longitude = intent.getDoubleExtra("longitude", 0d);
                // ENTRADA_SEGURA and ENTRADA_NAOSEGURA build identical bodies. Only the Url and
                // the reply action set them apart.
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta + "&token="+token+"&senha="+senha+"&acao="+acao+"&latitude="+latitude+"&longitude="+longitude ;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ENTRADA_SEGURA", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_ENTRADA_NAOSEGURA".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String token = intent.getStringExtra("token");
                String senha = intent.getStringExtra("senha");
                String acao = intent.getStringExtra("acao");
                double latitude = intent.getDoubleExtra("latitude", 0d);
                double longitude = intent.getDoubleExtra("longitude", 0d);
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta + "&token="+token+"&senha="+senha+"&acao="+acao+"&latitude="+latitude+"&longitude="+longitude ;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ENTRADA_NAOSEGURA", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_ENTRADA_ASSISTIDA".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String token = intent.getStringExtra("token");
                // Only credentials, company, account and token are sent, with no action or
                // location fields.
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta + "&token="+token ;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ENTRADA_ASSISTIDA", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_GET_ACCOUNTS".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String token = intent.getStringExtra("token");
                String aplicativoPortal = intent.getStringExtra("aplicativoPortal");
                String registrationId   = intent.getStringExtra("registrationId");
                // This body has no idEmpresa or idConta, because it sends token, aplicativoPortal
                // and registrationId instead.
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&token=" + token+ "&aplicativoPortal=" + aplicativoPortal + "&registrationId=" + registrationId ;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_GET_ACCOUNTS", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_ACEITAR_ALARME".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String idMsg = intent.getStringExtra("idMsg");
                String token = intent.getStringExtra("token");
                // ACEITAR_ALARME and IGNORAR_ALARME send the same fields. Which one is meant comes
                // only from the Url and the reply action.
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta + "&idMsg="+idMsg + "&token="+token;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ACEITAR_ALARME", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_AJUSTAR_NOTIFICACAO".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String ativaDesativa = intent.getStringExtra("ativaDesativa");
                String token = intent.getStringExtra("token");
                // ativaDesativa is sent as a string, so the caller decides its exact text.
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta+ "&token=" + token + "&ativaDesativa=" + ativaDesativa ;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_AJUSTAR_NOTIFICACAO", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_IGNORAR_ALARME".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String idMsg = intent.getStringExtra("idMsg");
                String token = intent.getStringExtra("token");
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta + "&idMsg=" + idMsg + "&token="+token ;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_IGNORAR_ALARME", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_GERAR_OS".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String idMsg = intent.getStringExtra("idMsg");
                String token = intent.getStringExtra("token");
                String motivo = intent.getStringExtra("motivo");
                // motivo is free text and is already percent-encoded by the loop above.
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta + "&idMsg=" + idMsg + "&token="+token+"&motivo="+motivo;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_GERAR_OS", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_CONSULTAR_VERSAO_APP".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String packageName = intent.getStringExtra("packageName");
                String sistemaOperacional = intent.getStringExtra("sistemaOperacional");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String noParticao = intent.getStringExtra("noParticao");
                String liberaArmeDesarme = intent.getStringExtra("liberaArmeDesarme");
                // sistemaOperacional and packageName come first here, ahead of host, but the rest
                // of the body matches the ARMADO_DESARMADO branch, including the optional
                // liberaArmeDesarme below.
                String postData = "&sistemaOperacional=" + sistemaOperacional + "&packageName=" + packageName + "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta=" + idConta + "&noParticao=" + noParticao;

                if(liberaArmeDesarme != null)
                    postData += "&liberaArmeDesarme=" + liberaArmeDesarme;

                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_CONSULTAR_VERSAO_APP", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_VALIDAR_SENHA".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String senha = intent.getStringExtra("senha");
                String token = intent.getStringExtra("token");
                // No idConta is sent. The password check is keyed by company and token.
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa+ "&token=" + token + "&senha=" + senha;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_VALIDAR_SENHA", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_TROCAR_SENHA".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                // tipoSenha is an int extra, so a missing value is sent as 0, not "null".
                int tipoSenha = intent.getIntExtra("tipoSenha", 0);
                String senha = intent.getStringExtra("senha");
                String token = intent.getStringExtra("token");
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa+ "&token=" + token + "&tipoSenha=" + tipoSenha + "&senha=" + senha;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_TROCAR_SENHA", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_ATUALIZA_LOCALIZACAO_PANICO".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                // Both coordinates default to 0.0 when absent, which the server receives as a real
                // position of 0.0,0.0.
                double latitude = intent.getDoubleExtra("latitude", 0d);
                double longitude = intent.getDoubleExtra("longitude", 0d);
                String idMessagePanico = intent.getStringExtra("idMessagePanico");
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa+ "&latitude="+latitude + "&longitude="+longitude + "&idMessagePanico="+idMessagePanico ;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ATUALIZA_LOCALIZACAO_PANICO", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_USUARIOS".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                // USUARIOS, ZONAS and FOTOS build the same body. The reply action decides which
                // receiver gets the result.
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta="+idConta;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_USUARIOS", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_ZONAS".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta="+idConta;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ZONAS", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_FOTOS".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta="+idConta;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_FOTOS", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_PROVIDENCIAS".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                // getIntExtra returns 0 both when the extra is missing and when it was stored as a
                // String, so a caller must put an int here for the id to arrive.
                int idProvidencia = intent.getIntExtra("idProvidencia", 0);
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa + "&idConta="+idConta + "&idProvidencia="+idProvidencia;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_PROVIDENCIAS", 10000, 15000);
            }
            else if ("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idMsg = intent.getStringExtra("idMsg");
                // The body is keyed by company and message id only, with no account.
                String postData = "&host=" + Host + "&dbUsername=" + DbUsername + "&dbPassword=" + DbPassword + "&idEmpresa=" + idEmpresa+ "&idMsg="+idMsg;
                SendHttpRequest(Url, postData, "br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO", 10000, 15000);
            }
        }
    }

    /**
     * Sends one POST and always answers with one broadcast under the given Action, except in the
     * close-failure case described below. A successful reply carries the response text, and a
     * failure carries "". A successful call that returns an empty body also yields "", so a
     * receiver cannot tell the two apart from this extra alone.
     */
    private void SendHttpRequest(String Url, String postData, String Action, int readTimeout, int connectTimeout) {
        InputStream is = null;
        Exception error = null;
        try {
            // A null or malformed Url makes this throw. The catch below turns that into the
            // empty-result broadcast.
            URL url = new URL(Url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are in milliseconds. When one runs out, the call throws
            // SocketTimeoutException, which is caught like any other failure.
            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(connectTimeout);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            // setDoOutput must be called before getOutputStream, or writing the body fails.
            conn.setDoOutput(true);

            // The writer uses the platform default charset. Every value was percent-encoded or is
            // a number, so the body stays plain ASCII whatever that charset is.
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.print(postData);
            // Closing flushes the body to the connection. The body must be fully written before
            // the response stream is requested.
            out.close();

            // Asking for the output stream already opened the connection, and HttpURLConnection
            // ignores connect on a connection that is already open.
            conn.connect();

            is = conn.getInputStream();

            String result = readIt(is);

            // A new intent per reply, keyed by the RECEIVE action, with the whole response text in
            // "HttpResult".
            Intent broadcast = new Intent(Action);
            broadcast.putExtra("HttpResult", result);
            // LocalBroadcastManager delivers only to receivers registered in this app process.
            // sendBroadcast returns at once and runs receivers later on the main thread.
            LocalBroadcastManager.getInstance(HttpService.this).sendBroadcast(broadcast);
        }
        catch (Exception e) {
            // Catching Exception covers URL, I/O, timeout and runtime failures alike. All of them
            // lead to the same empty reply.
            error = e;
        }
        finally {
            // is stays null when the failure happened before the response stream was obtained, so
            // there is nothing to close.
            if (is != null) {
                try {
                    is.close();
                }
                catch (Exception e) {
                    // A failure while closing replaces any earlier error, so only the last one is
                    // logged. After a successful read it also triggers the empty broadcast below,
                    // so the receiver gets the real result followed by "".
                    error = e;
                }
            }
        }

        // Any failure, including closing the stream, is reported once with an empty result
        if (error != null) {
            // Output goes to standard out and the stack trace to standard error. On Android both
            // end up in logcat.
            System.out.println(error.getMessage());
            error.printStackTrace();

            // The failure reply uses the same action as a success, so receivers handle both in one
            // place and treat "" as the failure signal.
            Intent broadcast = new Intent(Action);
            broadcast.putExtra("HttpResult", "");
            LocalBroadcastManager.getInstance(HttpService.this).sendBroadcast(broadcast);
        }
    }

    /**
     * Drains the stream into one string. Any line read before an I/O error is still returned, and
     * the caller still treats the call as a success.
     */
    private String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {

        // The response is always decoded as UTF-8, whatever charset the server declares.
        // UnsupportedEncodingException can come only from this constructor, and UTF-8 is always
        // available.
        InputStreamReader isr = new InputStreamReader(stream, "UTF-8");
        StringBuilder result = new StringBuilder();
        BufferedReader reader = new BufferedReader(isr);
        String line;

        try {
            // readLine strips line terminators, so a body "a\nb" is returned as "ab". Callers that
            // need the line breaks get them joined.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
        }
        catch (IOException e) {
            // A read error mid-stream is swallowed here, and the text gathered so far is returned.
            // This path therefore never reaches the caller's catch or sends an empty broadcast.
            e.printStackTrace();
        }

        // An empty response body gives "", the same value the caller broadcasts on failure.
        return result.toString();
    }

    /**
     * Returns the resource id for the notification's small icon. It looks the drawable up by name
     * so the same code works whether or not the build includes one.
     */
    private int getNotificationIcon(Context context) {
        Resources res = context.getResources();
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no drawable named ic_notification exists in this package.
        // The check below relies on that.
        int resId = res.getIdentifier("ic_notification", "drawable", packageName);
        if (resId != 0) {
            return resId;
        } else {
            // If no ic_notification drawable exists, the launcher icon is used instead, so the
            // builder always gets a valid small icon.
            return R.mipmap.ic_launcher;
        }
    }
}
