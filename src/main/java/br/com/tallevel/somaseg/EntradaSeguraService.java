/*
 * Counts down a time window and, at its end, reports the device as not secure. onStartCommand
 * reads the account ids and the remaining time, then starts the countdown. Each tick broadcasts
 * the time left as mm:ss. onFinish asks GetLocationGPSReceiver for a fix. HttpAlarmReceiver takes
 * the fix reply, stores the coordinates and calls CriaServiceHttp, which starts HttpService with
 * action NAOSEGURO. The HTTP reply is turned into FIM, or into ERRO plus a new countdown.
 */
package br.com.tallevel.somaseg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class EntradaSeguraService extends Service {

    /**
     * Copied from the start intent and passed unchanged to HttpService.
     */
    private String idEmpresa;
    private String idConta;
    private String token;
    /**
     * At most one countdown runs; IniciarCronometro and onDestroy cancel the previous one.
     */
    private CountDownTimer cronometro;
    /**
     * Milliseconds left, updated on each tick and sent with every broadcast from callReceiver.
     */
    private long tempoRestante;
    /**
     * Filled from the GPS reply; they stay 0.0 until one arrives.
     */
    private double latitudeAtual = 0.0;
    private double longitudeAtual = 0.0;
    public Context context;
    /**
     * A single receiver instance handles both local actions registered in onCreate.
     */
    public HttpAlarmReceiver mHttpReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26 and later a silent channel is created and the service goes foreground under id
        // 100. A service started with startForegroundService must do this soon after starting.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            String NOTIFICATION_CHANNEL_ID = "br.com.tallevel.somaseg.BACKGROUND";
            String channelName = "Atualizar informações em segundo plano";
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setSound(null, null);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setSmallIcon(getNotificationIcon(getApplicationContext()));
            notificationBuilder.setContentTitle("Portal do cliente");
            notificationBuilder.setContentText("Atualizando informações");
            notificationBuilder.setAutoCancel(true);
            Notification notification = notificationBuilder.build();
            startForeground(100, notification);
        }

        // Set here because the ticks and getLocalizacaoAtual use it, and onCreate runs before
        // onStartCommand.
        context = getApplicationContext();

        // The null check keeps the receiver from being registered a second time.
        if (mHttpReceiver==null) {
            mHttpReceiver = new HttpAlarmReceiver();
            IntentFilter mIntentFilter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ENTRADA_NAOSEGURA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mIntentFilter);

            IntentFilter mIntentFilterGPS = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_GPS_HTTP");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mIntentFilterGPS);
        }

    }

    private void IniciarCronometro() {
        // A countdown already running stops here, so only one ticks and sends.
        if (cronometro != null) cronometro.cancel();
        // Cria o cronometro regressivo que informa o tempo restante a cada segundo
        cronometro = new CountDownTimer(tempoRestante, 1000) {

            public void onTick(long millisUntilFinished) {

                tempoRestante = millisUntilFinished;

                // For example, 125000 ms gives 2 minutes and 125 % 60 = 5 seconds, so "02:05";
                // 180000 gives "03:00".
                String tempo = String.format(Locale.US, "%02d:%02d"
                        , TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1)
                        , TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1));

                callReceiver(tempo);
            }

            public void onFinish() {

                callReceiver("00:00");
                // A restart after an error reply counts a new window, not the last tick's second.
                tempoRestante = 180000;
                getLocalizacaoAtual();

            }

        };

        cronometro.start();
    }

    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Tags the request with origem so that HttpAlarmReceiver acts only on replies that carry the
     * same tag.
     */
    protected void getLocalizacaoAtual() {
        Intent intent = new Intent(context, GetLocationGPSReceiver.class);
        intent.putExtra("origem", "EntradaSeguraService");
        context.sendBroadcast(intent);
    }

    /**
     * When offline it broadcasts ERRO but does not restart the countdown, so the flow stops there.
     */
    private void CriaServiceHttp() {
        if (isOnline()) {

            Intent httpIntent = new Intent(getApplicationContext(), HttpService.class);
            httpIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_ENTRADA_NAOSEGURA");
            httpIntent.putExtra("Url",      "https://mobile.servidor.example/mobile/entradaSegura");
            httpIntent.putExtra("Host",     "10.0.0.151");
            httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            httpIntent.putExtra("idEmpresa", idEmpresa);
            httpIntent.putExtra("idConta", idConta);
            httpIntent.putExtra("token", token);
            httpIntent.putExtra("senha", "");
            httpIntent.putExtra("latitude", latitudeAtual);
            httpIntent.putExtra("longitude", longitudeAtual);
            httpIntent.putExtra("acao", "NAOSEGURO");

            // Started with startService, unlike the foreground start used for the location update.
            getApplicationContext().startService(httpIntent);

        } else {

            callReceiver("ERRO");

        }
    }

    /**
     * tempo carries mm:ss, "00:00", "FIM" or "ERRO"; listeners get it through
     * LocalBroadcastManager.
     */
    public void callReceiver(String tempo) {
        Intent i = new Intent("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_TEMPO_ENTRADA_SEGURA");
        i.putExtra("tempo", tempo);
        i.putExtra("tempoRestante", tempoRestante);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling here stops ticks and the location request from firing after the service is
        // gone.
        if (cronometro != null) cronometro.cancel();

        if (mHttpReceiver!=null) {
            try {
                // The receiver is registered once, so this one call removes both filters; a
                // failure is only logged.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart brings no intent, and with it neither the account nor the time left.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        idEmpresa = intent.getStringExtra("idEmpresa");
        idConta = intent.getStringExtra("idConta");
        token = intent.getStringExtra("token");
        // A missing extra gives a full three-minute window.
        tempoRestante = intent.getLongExtra("tempoRestante", 180000);

        // Each start command replaces any countdown that is running with a new one from the new
        // tempoRestante.
        IniciarCronometro();

        // A restart after the process is killed brings a null intent, which the check above
        // handles.
        return START_STICKY;
    }

    /**
     * An inner class, so it reads and writes the service's fields directly.
     */
    public class HttpAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ENTRADA_NAOSEGURA".equals(action)) {

                String httpResult = intent.getStringExtra("HttpResult");
                if (httpResult != "") {
                    try {
                        // Any parse failure, including a reply without "message", goes to the
                        // catch and is handled as ERRO.
                        JSONObject overallObject = new JSONObject(httpResult);
                        String message = overallObject.getString("message");
                        if (message.equals("OK")) {
                            callReceiver("FIM");
                        } else if (message.equals("COACAO_PASSWORD")) {
                            callReceiver("FIM");
                        } else {
                            callReceiver("ERRO");
                            // The new countdown starts from tempoRestante, which onFinish left at
                            // 180000.
                            IniciarCronometro();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        callReceiver("ERRO");
                        System.out.println(e.getMessage());
                        IniciarCronometro();
                    }
                } else {
                    callReceiver("ERRO");
                    IniciarCronometro();
                }

            } else if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_GPS_HTTP".equals(action)) {
                //Aqui recebemos a informacao de que já foi efetuada a busca da localizacao
                //atual do aparelho e devemos então continuar o processamento do http.
                //checamos se veio pra cá por causa do EntradaSeguraService, se sim, devemos continuar o processo
                //se não, não fazemos nada.
                if (intent.hasExtra("origem")) {
                    if (intent.getStringExtra("origem").equals("EntradaSeguraService")) {
                        // A missing coordinate becomes 0 before sending.
                        latitudeAtual = intent.getDoubleExtra("latitude", 0);
                        longitudeAtual = intent.getDoubleExtra("longitude", 0);
                        CriaServiceHttp();
                    }
                }
            }
        }
    }

    private int getNotificationIcon(Context context) {
        String notificationIconName = "ic_notification";
        // getIdentifier returns 0 when no drawable has that name, so the launcher icon is used
        // instead.
        int iconId = context.getResources().getIdentifier(notificationIconName, "drawable", context.getPackageName());
        return iconId != 0 ? iconId : R.mipmap.ic_launcher;
    }}
