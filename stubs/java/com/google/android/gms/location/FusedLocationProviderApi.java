// Stand-in for Google Play services location (play-services-location)
// com.google.android.gms.location.FusedLocationProviderApi, answered from the device's
// android.location.LocationManager GPS provider (which a Robolectric test sets with
// ShadowLocationManager): getLastLocation is its last known location; a request delivers that
// location at once (posted to the looper) when there is one, then every GPS update. Updates stop
// on removeLocationUpdates or when the client disconnects, as with Play services.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.HashMap;

public class FusedLocationProviderApi {

    private interface Entrega {
        void entrega(Location location);
    }

    // App listener or callback -> the LocationManager listener registered for it
    private final HashMap<Object, android.location.LocationListener> registros = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
        return registra(client, request, listener, null, new Entrega() {
            @Override
            public void entrega(Location location) {
                listener.onLocationChanged(location);
            }
        });
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationCallback callback, Looper looper) {
        return registra(client, request, callback, looper, new Entrega() {
            @Override
            public void entrega(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        });
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        return remove(client, listener);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationCallback callback) {
        return remove(client, callback);
    }

    private PendingResult<Status> remove(GoogleApiClient client, Object chave) {
        android.location.LocationListener registro = registros.remove(chave);
        if (registro != null) {
            locationManager(client).removeUpdates(registro);
        }
        return new PendingResult<>(new Status(0));
    }

    private PendingResult<Status> registra(final GoogleApiClient client, LocationRequest request, final Object chave,
                                           Looper looper, final Entrega entrega) {
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        final LocationManager lm = locationManager(client);

        android.location.LocationListener anterior = registros.remove(chave);
        if (anterior != null) {
            lm.removeUpdates(anterior);
        }

        final android.location.LocationListener registro = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // A disconnected client or a removed request gets nothing more.
                if (!client.isConnected() || registros.get(chave) != this) {
                    lm.removeUpdates(this);
                    if (registros.get(chave) == this) {
                        registros.remove(chave);
                    }
                    return;
                }
                entrega.entrega(location);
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
        registros.put(chave, registro);

        if (lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            // Only the interval reaches LocationManager, with no minimum distance; priority and
            // fastest interval are ignored, while Play services uses them to choose sources and
            // update rate.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, registro, looper);
        }
        final Location ultima = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (ultima != null) {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    registro.onLocationChanged(ultima);
                }
            });
        }
        return new PendingResult<>(new Status(0));
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
