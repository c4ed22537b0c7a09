// Stand-in for Google Play services (play-services-base) com.google.android.gms.common.api.Api: only a token passed to
// GoogleApiClient.Builder.addApi (LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
}
