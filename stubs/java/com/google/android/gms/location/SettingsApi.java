// Stand-in for Google Play services location (play-services-location) com.google.android.gms.location.SettingsApi.
// Reports the device's settings from android.location.LocationManager: a provider is present when
// the device has it and usable when it is also enabled. The status is SUCCESS (0) when every request
// can be served (high accuracy needs GPS, the others any provider), else RESOLUTION_REQUIRED (6).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getAllProviders();
        boolean gpsPresent = providers.contains(LocationManager.GPS_PROVIDER);
        boolean networkPresent = providers.contains(LocationManager.NETWORK_PROVIDER);
        LocationSettingsStates states = new LocationSettingsStates(
                gpsPresent && lm.isProviderEnabled(LocationManager.GPS_PROVIDER),
                networkPresent && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER),
                gpsPresent, networkPresent);

        boolean satisfied = true;
        for (LocationRequest r : request.requests) {
            if (r.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? !states.isGpsUsable() : !states.isLocationUsable()) {
                satisfied = false;
            }
        }
        // Never reports SETTINGS_CHANGE_UNAVAILABLE, which Play services can.
        return new PendingResult<>(new LocationSettingsResult(new Status(satisfied ? 0 : 6), states));
    }
}
