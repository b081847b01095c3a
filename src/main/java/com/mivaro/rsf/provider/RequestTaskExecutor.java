/*
 * Runs request tasks; execute may throw ResourceBusyException, and shutdown ends the executor.
 */
package com.mivaro.rsf.provider;

public interface RequestTaskExecutor {
    public void execute(RequestTask task) throws ResourceBusyException;

    public void shutdown();
}
