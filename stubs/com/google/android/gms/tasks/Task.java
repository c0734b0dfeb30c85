/*
 * Stand-in for Google's Cast sender SDK with Play services, which cannot run on this host and needs
 * a TV on the network: only the members the app calls. A task that has succeeded or failed; its listeners run on its executor.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public class Task<T> {
    private final T result;
    private final Exception failure;
    private final Executor executor;

    public Task(T result, Executor executor) {
        this(result, null, executor);
    }

    private Task(T result, Exception failure, Executor executor) {
        this.result = result;
        this.failure = failure;
        this.executor = executor;
    }

    public static <T> Task<T> failed(Exception failure, Executor executor) {
        return new Task<>(null, failure, executor);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // Runs on the task's executor; the library's one-argument form calls the listener on the
        // main thread.
        if (failure == null) executor.execute(() -> listener.onSuccess(result));
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (failure != null) executor.execute(() -> listener.onFailure(failure));
        return this;
    }
}
