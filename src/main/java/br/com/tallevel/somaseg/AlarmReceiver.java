/*
 * Answers broadcasts by their action. "VERIFY_BACKGROUND" starts the Pushy push listener when its
 * socket service is not running. "VERIFY_BACKGROUND_INFO_CONTA" asks HttpServiceAsync for account
 * data, and any other action, including none at all, asks it for the armed/disarmed state. Both
 * HTTP paths first check connectivity, then copy the saved login values from the "DataFile"
 * preferences into this object's fields, then put those fields into the service intent.
 */
package br.com.tallevel.somaseg;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.services.PushySocketService;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Filled only by VerificaLoginSomaseg. A key missing from the preferences leaves its field
     * unchanged, which is null on a fresh instance, and that null is then sent as the extra.
     */
    private String registrationId;
    private String token;
    private String idEmpresa;
    private String idConta;
    private String noParticaoAtual;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // A null action fails both checks and falls to the last branch. The repeating alarm from
        // ArmadoDesarmadoService sets no action, so each alarm tick ends in CriaServiceHttp.
        if (action != null && action.equals("VERIFY_BACKGROUND")) {
            // Pushy.listen runs only when no running service with PushySocketService's class name
            // is found, so an active listener is not started again.
            if (!isMyServiceRunning(PushySocketService.class, context)) {
                Pushy.listen(context);
            }
        } else if (action != null && action.equals("VERIFY_BACKGROUND_INFO_CONTA")) {
            CriaServiceHttpInformacoesConta(context);
        } else {
            CriaServiceHttp(context);
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list. A service matches when its component class
        // name equals serviceClass.getName().
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each key is read only when present, so earlier values survive a missing key. Any exception
     * is printed and swallowed, and the caller still builds its intent from whatever the fields
     * hold.
     */
    public void VerificaLoginSomaseg(Context context) {
        SharedPreferences sPref;
        try {
            sPref = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            if (sPref.contains("idEmpresa"))
                idEmpresa = sPref.getString("idEmpresa", "");
            if (sPref.contains("idConta"))
                idConta = sPref.getString("idConta", "");
            if (sPref.contains("noParticaoAtual"))
                noParticaoAtual = sPref.getString("noParticaoAtual", "");
            if (sPref.contains("token"))
                token = sPref.getString("token", "");
            if (sPref.contains("registration"))
                registrationId = sPref.getString("registration", "");
        } catch (Exception e) {
            System.out.println("Houve um erro ao recuperar as informações");
            System.out.println(e.getMessage());
        }
    }

    public boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and that case counts as
        // offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    private void CriaServiceHttp(Context context) {
        // When offline, only a console line is printed and no request is sent. The next alarm tick
        // tries again.
        if (isOnline(context)) {
            VerificaLoginSomaseg(context);
            Intent mServiceIntent = new Intent(context, HttpServiceAsync.class);
            // The action selects the request in HttpServiceAsync. ArmadoDesarmadoService listens
            // for the matching RECEIVE_HTTP_ARMADO_DESARMADO action.
            mServiceIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_ARMADO_DESARMADO");
            mServiceIntent.putExtra("background", "RUN_BACKGROUND");
            mServiceIntent.putExtra("Url", "https://mobile.service.example/mobile/armadoDesarmado");
            mServiceIntent.putExtra("Host", "10.0.0.151");
            mServiceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mServiceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mServiceIntent.putExtra("idEmpresa", idEmpresa);
            mServiceIntent.putExtra("idConta", idConta);
            // The partition comes from the "noParticaoAtual" preference, so it is the one last
            // saved there.
            mServiceIntent.putExtra("noParticao", noParticaoAtual);
            mServiceIntent.putExtra("liberaArmeDesarme", "1");
            // From API 26 a service cannot be started plainly while the app is in the background,
            // so startForegroundService is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(mServiceIntent);
            else
                context.startService(mServiceIntent);
        } else {
            System.out.println("Sem internet disponível no momento - Alarm");
        }
    }

    private void CriaServiceHttpInformacoesConta(Context context) {
        if (isOnline(context)) {
            VerificaLoginSomaseg(context);
            Intent mServiceIntent = new Intent(context, HttpServiceAsync.class);
            // Unlike the armed/disarmed request, this one identifies the user by token and
            // registration id rather than by company and account ids.
            mServiceIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_GET_ACCOUNTS");
            mServiceIntent.putExtra("background", "RUN_BACKGROUND");
            mServiceIntent.putExtra("Url", "https://mobile.service.example/mobile/getAccounts");
            mServiceIntent.putExtra("Host", "10.0.0.151");
            mServiceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mServiceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mServiceIntent.putExtra("token", token);
            mServiceIntent.putExtra("registrationId", registrationId);
            mServiceIntent.putExtra("aplicativoPortal", "BrazilSecurity");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(mServiceIntent);
            else
                context.startService(mServiceIntent);
        } else {
            System.out.println("Sem internet disponível no momento - Alarm");
        }
    }
}
