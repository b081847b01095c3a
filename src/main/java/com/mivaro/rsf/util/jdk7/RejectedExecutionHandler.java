/*
 * Declares one callback that takes a Runnable and the ThreadPoolExecutor it concerns.
 */
package com.mivaro.rsf.util.jdk7;

public interface RejectedExecutionHandler {
    void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor);
}
