// Stands for Google Play services' PendingResult. The stand-in's calls finish before they return
// (work on local folders), so await gives the result and a callback is called at once.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(ResultCallbacks<? super R> callback) {
        callback.onResult(result);
    }
}
