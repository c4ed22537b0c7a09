/*
 * Keeps a foreground service that every 30 seconds asks GetLocationGPSReceiver for a position,
 * tagged with origin "PanicoService", and forwards each matching GPS result, with the stored
 * company and panic-message ids, to HttpServiceAsync. The inner receiver listens on the local
 * broadcast manager for both the GPS result and the HTTP reply. When the reply's message is
 * "CONCLUIDO", it clears the stored panic id, sets the shared stop flag and stops the service.
 * onCreate registers the receiver before it starts polling, so replies to the first request
 * already have a listener.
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
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

public class PanicoService extends Service {

    /**
     * Refreshed from SharedPreferences by getInfoPanico before each outgoing request; they stay
     * null until the matching key has been stored.
     */
    private String idEmpresa;
    private String idMessagePanico;
    /**
     * Application context set in onCreate; the polling thread and getInfoPanico both use it, so
     * neither may run before onCreate assigns it.
     */
    public Context context;

    public HttpAlarmReceiver mHttpReceiver;

    /**
     * Read by the polling thread on each pass and set to true from onDestroy or when the reply
     * says "CONCLUIDO"; volatile makes the write visible to that thread without locking. Once it
     * is true, the loop exits after its current sleep (up to 30 s), and callReceiver will not
     * start another thread.
     */
    public volatile boolean stop = false;

    public PanicoService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On Android 8 and later, a service started through startForegroundService must call
        // startForeground soon after starting, so a channel and notification are built here; older
        // versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Atualizar informações em segundo plano";
            String id = "br.com.tallevel.somaseg.BACKGROUND";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // A null sound makes the channel silent, so the ongoing notification does not play a
            // sound.
            channel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), id);
            builder.setSmallIcon(getNotificationIcon(getApplicationContext()));
            builder.setContentTitle("Portal do cliente");
            builder.setContentText("Atualizando informações");
            builder.setAutoCancel(true);
            final int notification_id = 100;
            startForeground(notification_id, builder.build());
        }

        context = getApplicationContext();
        // The null check keeps one receiver instance, registered below for both actions; onReceive
        // tells them apart by action.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpAlarmReceiver();
            IntentFilter intentFilter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ATUALIZA_LOCALIZACAO_PANICO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);
            intentFilter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_GPS_HTTP");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);
        }
        callReceiver();
    }

    public void callReceiver() {
        // Sends an explicit global broadcast to GetLocationGPSReceiver every 30000 ms; the
        // "origem" extra lets HttpAlarmReceiver accept only GPS results started from here. An
        // interrupt only cuts one sleep short, because the loop keeps running while stop is false.
        Thread gpsRec  = new Thread() {
            @Override
            public void run() {
                while (!stop){
                    Intent gpsIntent = new Intent(context, GetLocationGPSReceiver.class);
                    gpsIntent.putExtra("origem", "PanicoService");
                    context.sendBroadcast(gpsIntent);
                    try {
                        sleep(30000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        if (!stop) gpsRec.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; onCreate then runs
        // again and restarts polling.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver [PanicoService]");
            }
        }
        // Ends the polling loop at its next check, which happens after the current sleep.
        stop = true;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Lê as informações salvas do pânico para poder atualizar a localização
     */
    public void getInfoPanico() {
        try {
            // Each field is overwritten only when its key exists, so a missing key keeps the
            // previous value (null on the first call), and a stored empty string is passed on as
            // is.
            SharedPreferences dataFile = this.context.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            if (dataFile.contains("idEmpresa")) {
                idEmpresa = dataFile.getString("idEmpresa", "");
            }
            if (dataFile.contains("idMessagePanico")) {
                idMessagePanico = dataFile.getString("idMessagePanico", "");
            }
        } catch (Exception e) {
            System.out.println("Houve um erro ao recuperar as informações");
            System.out.println(e.getMessage());
        }
    }

    /**
     * Limpa o ID MESSAGE PANICO salvo
     */
    public void apagarInfoPanico() {
        try {
            final Context context = getApplicationContext();
            SharedPreferences dataFile = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor dataEditor = dataFile.edit();
            // Stores an empty string instead of removing the key, so a later getInfoPanico still
            // finds the key and loads "". commit writes synchronously, before the caller goes on
            // to stopSelf.
            dataEditor.putString("idMessagePanico", "");
            dataEditor.commit();
        } catch (Exception e) {
            System.out.println("Houve um erro ao apagar as informações - PanicoService");
        }
    }

    private int getNotificationIcon(Context context) {
        // getIdentifier returns 0 when no drawable named ic_notification exists; the launcher icon
        // is used in that case.
        int icon = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
        if (icon == 0) icon = R.mipmap.ic_launcher;
        return icon;
    }

    private boolean isOnline(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // False when there is no active network or it is not connected.
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * Recebe as mensagens do GPS e do service http
     */
    public class HttpAlarmReceiver extends BroadcastReceiver {

        /**
         * A GPS result from this service's own polling becomes an HTTP request; an HTTP reply
         * decides whether panic tracking is finished.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

/* * * * * * *
 *  GPS AO VIVO
 * * * * * * */
            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_GPS_HTTP".equals(action)) {
                if (intent.hasExtra("origem")) {
                    // Results from other origins on the same action are ignored, so other senders
                    // of this action never trigger a location update here.
                    if (intent.getStringExtra("origem").equals("PanicoService")) {
                        if (isOnline(getApplicationContext())) {
                            getInfoPanico();
                            // The flag defaults to true when absent and is sent as an int, for
                            // example an extra of false becomes 0.
                            int apenasVerificaStatusProvidencia = intent.getBooleanExtra("apenasVerificaStatusProvidencia", true) ? 1 : 0;
                            // Missing coordinates default to 0.0 and are sent as they are.
                            double latitude = intent.getDoubleExtra("latitude", 0);
                            double longitude = intent.getDoubleExtra("longitude", 0);
                            Intent httpIntent = new Intent(getApplicationContext(), HttpServiceAsync.class);
                            httpIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_ATUALIZA_LOCALIZACAO_PANICO");
                            httpIntent.putExtra("Url", "https://mobile.portal.example/mobile/atualizaLocalizacaoPanico");
                            httpIntent.putExtra("Host", "10.0.0.151");
                            httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                            httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                            httpIntent.putExtra("idEmpresa", idEmpresa);
                            httpIntent.putExtra("idMessagePanico", idMessagePanico);
                            httpIntent.putExtra("latitude", latitude);
                            httpIntent.putExtra("longitude", longitude);
                            httpIntent.putExtra("apenasVerificaStatusProvidencia", apenasVerificaStatusProvidencia);
                            httpIntent.putExtra("background", "RUN_BACKGROUND");
                            // On Android 8 and later the HTTP service is started as a foreground
                            // service, so it can start while the app is in the background.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                getApplicationContext().startForegroundService(httpIntent);
                            } else {
                                getApplicationContext().startService(httpIntent);
                            }
                        } else {
                            // Offline results only show a toast; the next poll, 30 seconds later,
                            // tries again.
                            Toast.makeText(getApplicationContext(), context.getResources().getString(R.string.app_name) + " - Sem internet no momento", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            /* * * * * *
             *  HTTP ATUALIZA LOCALIZACAO DO PANICO
             * * * * * */
            else if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ATUALIZA_LOCALIZACAO_PANICO".equals(action)) {
                final String HttpResult = intent.getStringExtra("HttpResult");
                System.out.println(HttpResult);
                // Parse errors or a missing "message" key are only logged, and polling continues.
                if (!"".equals(HttpResult)) {
                    try {
                        JSONObject objectJSON = new JSONObject(HttpResult);
                        String message = objectJSON.getString("message");
                        // Only "CONCLUIDO" ends tracking; any other message leaves the service
                        // polling.
                        if (message.equals("CONCLUIDO")) {
                            try {
                                apagarInfoPanico();
                                // The flag is set before stopSelf so the loop ends at its next
                                // check, whenever onDestroy runs.
                                stop = true;
                                stopSelf();
                            } catch (Exception e) {
                                System.out.println("Não foi possível parar o PanicoService");
                            }
                        }
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                        System.out.println("Erro ao atualizar localização do panico (Exception)");
                    }
                } else {
                    System.out.println("Erro ao atualizar localização do panico (Resposta vazia)");
                }
            }
        }
    }
}
