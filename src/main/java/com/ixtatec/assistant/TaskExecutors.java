package com.ixtatec.assistant;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The background threads the ad code runs its loads on.
 */
public class TaskExecutors {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static ExecutorService getExecutor() {
        return executor;
    }
}
