package com.mivaro.rsf.support;

import java.util.concurrent.Callable;

/**
 * Polling waits for the end-to-end tests.
 */
public final class T3Support {

    private T3Support() {
    }

    /** Polls the condition every 100 ms until it holds, failing after the given time. */
    public static void await(String what, long millis, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Waited " + millis + " ms for " + what);
            }
            Thread.sleep(100);
        }
    }
}
