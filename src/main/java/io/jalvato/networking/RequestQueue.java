/*
 * Sends requests that need no answer one by one, on a single background thread, in the order they
 * were enqueued. Each response is dropped.
 */
package io.jalvato.networking;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the queued requests one after another in the background.
 */
public class RequestQueue {
    private static RequestQueue instance;

    public static RequestQueue getInstance() {
        if (instance == null) {
            instance = new RequestQueue();
        }
        return instance;
    }

    /**
     * A single thread keeps sends in enqueue order, so a slow request delays every later one.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    private RequestQueue() {}

    public void enqueue(final ABRequest request) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                request.call();
            }
        });
    }
}
