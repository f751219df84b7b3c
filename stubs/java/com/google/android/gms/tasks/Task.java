/* Stand-in for the Play services Task API (see README): only the members this project calls. */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/** A task that finished with its result; complete listeners are called on the main thread. */
public final class Task<T> {
    private final T result;

    Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    /** The listener hears of a failure, and this task has none. */
    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
