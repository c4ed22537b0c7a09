package br.com.tallevel.somaseg;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives a location request (explicit broadcast with "origem", no action), takes one fix from
 * the device and answers with a local RECEIVE_GPS_HTTP broadcast carrying the same "origem" and
 * "latitude"/"longitude" as doubles. The last known GPS (then network) location is the fix;
 * without one it waits for a single update for up to TEMPO_MAXIMO_FIX ms. Without permission,
 * with the provider off or with no fix in time it answers 0, 0, so the requester always gets a
 * reply.
 */
public class GetLocationGPSReceiver extends BroadcastReceiver {

    /**
     * 15000 ms, that is 15 s.
     */
    private static final long TEMPO_MAXIMO_FIX = 15000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The reply may be sent after onReceive has returned, from the listener or the timeout, so
        // it uses the application context.
        final Context appContext = context.getApplicationContext();
        final String origem = intent.getStringExtra("origem");

        boolean fine = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            System.out.println("Sem permissão de localização - GetLocationGPSReceiver");
            enviaLocalizacao(appContext, origem, null);
            return;
        }

        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider needs the fine permission; with only the coarse one the network is used.
        String provider = fine ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;

        Location location = locationManager.getLastKnownLocation(provider);
        // With fine permission, a missing GPS fix falls back to the last network fix before any
        // waiting.
        if (location == null && fine) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        // With the provider off no update would come, so the reply (0, 0 when there is no fix) is
        // sent at once.
        if (location != null || !locationManager.isProviderEnabled(provider)) {
            enviaLocalizacao(appContext, origem, location);
            return;
        }

        // No fix yet: wait for one update, or answer 0, 0 when it does not come in time.
        final Handler handler = new Handler(Looper.getMainLooper());
        // The listener and the timeout both run on the main looper. Whichever runs first cancels
        // the other, so exactly one reply goes out.
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location fix) {
                handler.removeCallbacksAndMessages(null);
                enviaLocalizacao(appContext, origem, fix);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                locationManager.removeUpdates(listener);
                enviaLocalizacao(appContext, origem, null);
            }
        }, TEMPO_MAXIMO_FIX);
    }

    /**
     * A null location becomes 0.0, 0.0. The origem is passed back unchanged, even when it is null.
     */
    private static void enviaLocalizacao(Context context, String origem, Location location) {
        Intent resposta = new Intent("br.com.tallevel.brazilsecurity.portal.action.RECEIVE_GPS_HTTP");
        resposta.putExtra("origem", origem);
        resposta.putExtra("latitude", location != null ? location.getLatitude() : 0.0);
        resposta.putExtra("longitude", location != null ? location.getLongitude() : 0.0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(resposta);
    }
}
