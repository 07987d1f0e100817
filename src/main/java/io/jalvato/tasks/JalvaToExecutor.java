package io.jalvato.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared background pool. It grows as needed, so a task that sleeps holds up no other.
 */
public class JalvaToExecutor {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void startTask(Runnable task) {
        executor.execute(task);
    }
}
