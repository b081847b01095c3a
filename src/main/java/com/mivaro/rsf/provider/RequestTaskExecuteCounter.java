/*
 * Counts executor rejections, plus queued and executing tasks per method key, through paired
 * calls.
 */
package com.mivaro.rsf.provider;

public interface RequestTaskExecuteCounter {
    void incReject();

    void incQueuedTask(String methodKey);

    void decQueuedTask(String methodKey);

    void incExecutingTask(String methodKey);

    void decExecutingTask(String methodKey);

}
