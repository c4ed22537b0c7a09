/*
 * Takes one location fix through Google Play services and passes it on. onReceive keeps the two
 * ids and the context, holds the broadcast open with goAsync and calls inicializaGps. A new client
 * connects asynchronously. onConnected checks the location settings and registers
 * mLocationCallback, whose first result stops updates and calls CriaServiceHttp. A missing
 * permission, unusable GPS or location, or a failed connection also call CriaServiceHttp, with
 * latitude and longitude as they stand, 0.0 if no fix came. CriaServiceHttp is where the pending
 * broadcast is finished.
 */
package br.com.tallevel.somaseg;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;

/**
 * Receives a request, takes one high-accuracy location fix through Google Play services and hands
 * it with the panic message id to HttpServiceAsync; if permission, location settings or the Play
 * services connection fail, it still sends, with the last known coordinates.
 */
public class EntradaSeguraReceiver extends BroadcastReceiver implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    /**
     * Start at 0.0 and are sent unchanged when no fix arrives before CriaServiceHttp runs.
     */
    private double latitude    = 0.0;
    private double longitude   = 0.0;
    private Location mLastLocation;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;
    /**
     * Set only while requestLocationUpdates is registered, so an already connected client is not
     * registered twice.
     */
    private boolean locationUpdatesOn = false;

    /**
     * Both ids are copied from the incoming intent and forwarded untouched to the HTTP service.
     */
    private String idMessagePanico;
    private String idEmpresa;

    /**
     * The context given to onReceive; it is used for the permission checks, the toasts and
     * starting the service.
     */
    private Context context;
    // Keeps the broadcast alive until the location is handed on to the HTTP service.
    private BroadcastReceiver.PendingResult resultadoPendente;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        idEmpresa = intent.getStringExtra("idEmpresa");
        idMessagePanico = intent.getStringExtra("idMessagePanico");
        this.context = context;
        // Set before inicializaGps, because any path from there to CriaServiceHttp finishes the
        // broadcast only if this is already stored.
        resultadoPendente = goAsync();
        inicializaGps();
    }

    /**
     * Returns false when there is no active network, as well as when it is present but not
     * connected.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    public void inicializaGps() {

        // The client and request are built only once; the request asks for a fix every 2000 ms, as
        // often as every 500 ms, at high accuracy. Only the first result is used.
        if (mGoogleApiClient == null) {
            // Cria o GoogleApiClient.
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(2000);
            mLocationRequest.setFastestInterval(500);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        // Built before connecting so the callback exists by the time StartLocationUpdates
        // registers it.
        createLocationCallback();

        if (!mGoogleApiClient.isConnected()) {
            // The outcome arrives later through onConnected or onConnectionFailed.
            mGoogleApiClient.connect();
        } else {
            if (!locationUpdatesOn) {
                StartLocationUpdates();
            }
        }
    }

    public void StartLocationUpdates() {
        // Fails only when both fine and coarse permission are missing; either one alone is enough.
        if (
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationUpdatesOn = false;
            Toast.makeText(context, "O app não tem permissão para acessar a localização do dispositivo", Toast.LENGTH_LONG).show();
            // Disconnects the client before sending, so no update can arrive after the send.
            StopLocationUpdates();

            CriaServiceHttp();
        } else {
            locationUpdatesOn = true;
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationCallback, null);
        }
    }

    /**
     * Runs once connected; updates start only after the settings check below answers.
     */
    @Override
    public void onConnected(Bundle bundle) {

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        com.google.android.gms.common.api.PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final LocationSettingsStates state = result.getLocationSettingsStates();
                // All four flags must hold before updates start.
                if (state.isGpsPresent()
                        && state.isGpsUsable()
                        && state.isLocationPresent()
                        && state.isLocationUsable()
                ) {

                    StartLocationUpdates();

                } else {
                    // Sends the current coordinates at once instead of waiting for a fix that
                    // cannot come.
                    if (!state.isGpsUsable() || !state.isLocationUsable()) {
                        Toast.makeText(context, "O GPS está desabilitado!", Toast.LENGTH_LONG).show();
                        StopLocationUpdates();
                        CriaServiceHttp();
                    }
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logs; it neither sends nor finishes the broadcast.
        System.out.println("On Connection Suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        System.out.println("On Connection Failed");
        // Without Play services the update still goes, with the last known coordinates.
        CriaServiceHttp();
    }

    /**
     * Stores the coordinates but does not send them; the sending path goes through
     * mLocationCallback.
     */
    @Override
    public void onLocationChanged(Location location) {

        mLastLocation = location;
        latitude = mLastLocation.getLatitude();
        longitude = mLastLocation.getLongitude();

    }

    /**
     * Unregisters the location callback and disconnects; the flag is cleared even when the client
     * is not connected.
     */
    private void StopLocationUpdates() {

        if (mGoogleApiClient != null) {
            locationUpdatesOn = false;
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationCallback);
                mGoogleApiClient.disconnect();
            }
        }
    }

    /**
     * Replaced on every inicializaGps call. The first result ends the request: it copies the
     * coordinates, stops updates and sends.
     */
    private void createLocationCallback() {
        mLocationCallback = new LocationCallback(){
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                mLastLocation = locationResult.getLastLocation();
                // A null last location keeps the previous coordinates, 0.0 if none came before.
                if (mLastLocation != null) {
                    latitude = mLastLocation.getLatitude();
                    longitude = mLastLocation.getLongitude();
                }

                StopLocationUpdates();
                CriaServiceHttp();
            }
        };
    }

    /**
     * When online, starts HttpServiceAsync with the endpoint, host, database fields, ids and
     * coordinates. When offline, it only logs and the coordinates are dropped. Either way the
     * broadcast is finished here.
     */
    private void CriaServiceHttp() {
        if (isOnline(context)) {

            Intent httpIntent = new Intent(context, HttpServiceAsync.class);
            httpIntent.setAction("br.com.tallevel.brazilsecurity.portal.action.SEND_HTTP_ATUALIZA_LOCALIZACAO_PANICO");
            httpIntent.putExtra("Url", "https://mobile.servidor.example/mobile/atualizaLocalizacaoPanico");
            httpIntent.putExtra("Host", "10.0.0.151");
            httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            httpIntent.putExtra("idEmpresa", idEmpresa);
            httpIntent.putExtra("latitude", latitude);
            httpIntent.putExtra("longitude", longitude);
            httpIntent.putExtra("idMessagePanico", idMessagePanico);
            httpIntent.putExtra("background", "RUN_BACKGROUND");

            // Stops updates on every sending path, including those that did not pass through the
            // callback.
            StopLocationUpdates();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // On API 26 and later the service is started in the foreground, since a background
                // start is restricted there.
                context.startForegroundService(httpIntent);

            } else {

                context.startService(httpIntent);

            }


        } else {
            System.out.println("Sem internet disponível no momento - GetLocationGPSReceiver");
        }

        // Cleared after finishing so a second call cannot finish the same broadcast twice.
        if (resultadoPendente != null) {
            resultadoPendente.finish();
            resultadoPendente = null;
        }
    }
}
