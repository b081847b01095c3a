/*
 * Wraps a fixed-size scheduled thread pool with named threads. Every task goes through Wrapper,
 * which logs and swallows anything the task throws. shutdown() stops the pool, waiting up to five
 * seconds for its work to finish before forcing it.
 */
package com.mivaro.rsf.util;

import com.mivaro.rsf.util.jdk7.ScheduledThreadPoolExecutor;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务调度
 */
public class ScheduledExecutor {

    private static final Logger logger = LoggerFactory.getLogger(ScheduledExecutor.class);

    private ScheduledExecutorService scheduledExecutorService;

    /**
     * 构造
     *
     * @param poolSize
     * @param threadPrefix
     */
    public ScheduledExecutor(int poolSize, String threadPrefix) {
        // Core and maximum size are both poolSize, cancelled tasks are set to be removed from the
        // queue, and the core threads are started before any task arrives.
        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(
                poolSize, new NamedThreadFactory(threadPrefix, true));
        scheduledThreadPoolExecutor.setMaximumPoolSize(poolSize);
        scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
        scheduledThreadPoolExecutor.prestartAllCoreThreads();
        scheduledExecutorService = scheduledThreadPoolExecutor;
    }

    /**
     * 停止
     */
    public void shutdown() {
        if (scheduledExecutorService == null) {
            return;
        }
        try {
            scheduledExecutorService.shutdown();
            // Wait a while for existing tasks to terminate
            if (!scheduledExecutorService.awaitTermination(5L, TimeUnit.SECONDS)) {
                logger.warn("Executor did not terminate in the specified time.");
                List<Runnable> droppedTasks = scheduledExecutorService.shutdownNow();
                logger.warn("Executor was abruptly shut down. " + droppedTasks.size()
                        + " tasks will not be executed.");
            }
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 创建任务
     *
     * @param command
     * @param delay
     * @param unit
     * @return
     */
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return scheduledExecutorService.schedule(new Wrapper(command), delay, unit);
    }

    /**
     * 创建任务
     *
     * @param command
     * @param initialDelay
     * @param delay
     * @param unit
     * @return
     */
    public ScheduledFuture scheduleWithFixedDelay(final Runnable command, long initialDelay,
            long delay, TimeUnit unit) {
        // Because Wrapper never lets an exception out, one failing run does not end the schedule.
        // A periodic task that throws would otherwise get no further runs.
        return scheduledExecutorService.scheduleWithFixedDelay(new Wrapper(command), initialDelay,
                delay, unit);
    }

    /**
     * 创建任务
     *
     * @param command
     * @param initialDelay
     * @param period
     * @param unit
     * @return
     */
    public ScheduledFuture scheduleAtFixedRate(final Runnable command, long initialDelay,
            long period, TimeUnit unit) {
        return scheduledExecutorService.scheduleAtFixedRate(new Wrapper(command), initialDelay,
                period, unit);
    }

    /**
     * 包装任务，捕获并记录异常
     */
    private class Wrapper implements Runnable {
        private Runnable runnable;

        public Wrapper(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            // Catching Throwable also means the returned future completes normally. Callers cannot
            // learn of a failure through get(), and it appears only in the log.
            try {
                runnable.run();
            } catch (Throwable ex) {
                logger.error("Exception", ex);
            }
        }

    }

}
