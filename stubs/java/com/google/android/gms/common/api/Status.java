// Stand-in for Google Play services (play-services-base) com.google.android.gms.common.api.Status.
// Codes as Play services: 0 SUCCESS, 6 RESOLUTION_REQUIRED.
package com.google.android.gms.common.api;

public final class Status implements Result {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
