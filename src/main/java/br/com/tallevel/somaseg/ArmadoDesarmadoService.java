/*
 * Keeps a sticky service that polls the armed/disarmed state. onCreate registers a local receiver
 * for the HTTP reply and schedules a repeating wakeup alarm aimed at AlarmReceiver, which starts
 * the request. When the reply reports "OK", the receiver saves the state and the release flag to
 * the "DataFile" preferences and then broadcasts ACTION_READ_ARMADO_DESARMADO so open screens
 * reread them. onDestroy removes the receiver and cancels the alarm.
 */
package br.com.tallevel.somaseg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

public class ArmadoDesarmadoService extends Service {
    /**
     * These fields are checked for null in onCreate and onDestroy, so registration and scheduling
     * happen once per service instance.
     */
    public AlarmManager alarmMgr;
    public PendingIntent alarmIntent;
    public HttpAlarmReceiver mHttpReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after it is killed. The intent is not
        // read here, so the null intent of a restart does no harm.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Broadcast para receber resposta do servico HTTP
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpAlarmReceiver();
            IntentFilter intentFilter = new IntentFilter("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);
        }

        if (alarmMgr == null) {
            // Alarme repetido a cada 5 minutos
            alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The intent carries no action, so AlarmReceiver takes its default branch and requests
            // the armed/disarmed state.
            Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
            // Request code 0 plus FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
            // the cancel in onDestroy matches the scheduled alarm.
            alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The first trigger is the current elapsed time, so the alarm fires at once and then
            // every 300000 ms (5 × 60 × 1000). Repeating alarms are inexact from API 19, so ticks
            // may drift.
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 300000L, alarmIntent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //Desregistra o broadcast receiver do servico http post
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }

        if (alarmMgr != null) {
            // The alarm is cancelled, but alarmMgr stays set, so a later onCreate on this same
            // instance would not schedule it again.
            alarmMgr.cancel(alarmIntent);
        }
    }

    public class HttpAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_HTTP_ARMADO_DESARMADO".equals(action)) {
                String result = intent.getStringExtra("HttpResult");
                // Both null and "" count as an empty reply.
                if (result != null && !result.equals("")) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        // getString throws when a key is absent, and the outer catch handles it.
                        // liberaArmeDesarme is read before message is checked, so a reply without
                        // it fails even when its message is not "OK".
                        String message = obj.getString("message");
                        String liberaArmeDesarme = obj.getString("liberaArmeDesarme");
                        if (message.equals("OK")) {
                            // org.json's getInt also accepts a numeric string such as "1", and
                            // throws for anything else.
                            int armadoDesarmado = obj.getInt("armadoDesarmado");
                            SharedPreferences sPref;
                            try {
                                sPref = getApplicationContext().getSharedPreferences("DataFile", getApplicationContext().MODE_PRIVATE);
                                SharedPreferences.Editor ed = sPref.edit();
                                ed.putInt("ArmadoDesarmado", armadoDesarmado);
                                // The flag follows the server: "1" releases arm/disarm, any
                                // other value locks it.
                                ed.putBoolean("armadoDesarmadoLiberado", liberaArmeDesarme.equals("1"));
                                // commit writes synchronously, so the values are stored before the
                                // broadcast below makes listeners reread the preferences.
                                ed.commit();

                                //Send broadcast event para ler as preferences
                                Intent broadcastIntent = new Intent("br.com.tallevel.brazilsecurity.portal.action.ACTION_READ_ARMADO_DESARMADO");
                                // The broadcast is sent only after a successful save. A failed
                                // save goes to the catch, and no reread happens.
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                            } catch (Exception e) {
                                System.out.println("Houve um erro ao salvar as informações - Service");
                                System.out.println(e.getMessage());
                            }
                        } else {
                            System.out.println("Chegou NAO OK");
                        }
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                        System.out.println("Erro ao consultar ARMADO/DESARMADO (Exception)");
                    }
                } else {
                    System.out.println("Erro ao consultar ARMADO/DESARMADO (Resposta vazia)");
                }
            }
        }
    }
}
