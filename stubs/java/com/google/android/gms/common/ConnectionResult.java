// Stand-in for Google Play services (play-services-base) com.google.android.gms.common.ConnectionResult.
// Only the type the app names; the stand-in GoogleApiClient always connects, so none is made.
package com.google.android.gms.common;

public final class ConnectionResult {
}
