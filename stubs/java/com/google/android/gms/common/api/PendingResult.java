// Stand-in for Google Play services (play-services-base) com.google.android.gms.common.api.PendingResult.
// The stand-in's results are known when made, so the callback is called at once.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
