/*
 * One shared cached pool that makes threads on demand and reuses idle ones; nothing here shuts it
 * down.
 */
package com.zenvivik.digitalpressuregauge.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The worker threads that send to the device and write files.
 */
public class ThreadUtils {
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
}
