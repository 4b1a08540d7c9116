// Stands for Google Play services' ResultCallbacks: a successful result goes to onSuccess, any
// other to onFailure with its status.
package com.google.android.gms.common.api;

public abstract class ResultCallbacks<R extends Result> {

    public final void onResult(R result) {
        if (result.getStatus().isSuccess()) {
            onSuccess(result);
        } else {
            onFailure(result.getStatus());
        }
    }

    public abstract void onSuccess(R result);

    public abstract void onFailure(Status status);
}
