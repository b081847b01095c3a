/*
 * Runs consumer background tasks on a fixed-size thread pool. Its size comes from the
 * "consumerCommonExecutionPoolSize" property in the repository's app configs and follows later
 * changes to that property. The constructor reads the initial size, builds the pool and registers
 * a listener that resizes it. submit triggers a thread dump when the backlog grows too large,
 * inCommonsExecutorService recognises pool threads by their name prefix, and shutdown waits
 * briefly before forcing termination.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.model.repo.AppConfigsListener;
import com.mivaro.rsf.util.NamedThreadFactory;
import com.mivaro.rsf.util.PropertiesUtils;
import com.mivaro.rsf.util.StringUtils;
import com.mivaro.rsf.util.ThreadDumper;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 线程池功能
 */
public class CommonExecutorServiceImpl implements CommonExecutorService {
    private static final Logger logger = LoggerFactory.getLogger(CommonExecutorServiceImpl.class);

    /**
     * Used when the configs are empty or omit the property; a present but non-numeric value makes
     * Integer.valueOf throw NumberFormatException.
     */
    private static final int DEFAULT_POOL_SIZE = 10; // 默认就固定10个线程

    /**
     * The check is strictly greater, so 11 or more waiting tasks trigger a dump.
     */
    private static final int WARN_QUEUE_SIZE = 10; // 任务队列超过WARN_QUEUE_SIZE，就告警

    /**
     * Serves both as the thread name prefix given to NamedThreadFactory and as the dump label;
     * inCommonsExecutorService depends on that prefix.
     */
    private static final String CONSUMER_COMMONS_EXECUTOR = "consumer.commonsExecutor";

    private ThreadPoolExecutor threadPoolExecutor;

    private ThreadDumper threadDumper;

    protected CommonExecutorServiceImpl(Repository repository, ThreadDumper threadDumper) {

        this.threadDumper = threadDumper;

        // 取consumerCommonExecutionPoolSize
        String configsStr = repository.getAppConfigs();
        int poolSize = DEFAULT_POOL_SIZE;
        if (StringUtils.isNotEmpty(configsStr)) {
            Properties properties = PropertiesUtils.fromString(configsStr);
            if (properties != null) {
                String poolSizeStr = properties.getProperty("consumerCommonExecutionPoolSize");
                if (StringUtils.isNotEmpty(poolSizeStr)) {
                    poolSize = Integer.valueOf(poolSizeStr);
                }
            }
        }

        // Core equals maximum and the LinkedBlockingQueue is unbounded, so the pool never grows
        // past poolSize and extra tasks wait in the queue; with allowCoreThreadTimeOut, even core
        // threads exit after 120 idle seconds.
        this.threadPoolExecutor = new ThreadPoolExecutor(poolSize,poolSize,120,TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(),
                        new NamedThreadFactory(CONSUMER_COMMONS_EXECUTOR, true));
        threadPoolExecutor.allowCoreThreadTimeOut(true);

        // 注册对appConfigs变更的监听
        AppConfigsListener listener = new AppConfigsListener() {
            @Override
            public void onChanged(String data) {
                if (threadPoolExecutor == null || StringUtils.isEmpty(data)) {
                    return;
                }
                // New data without the property resets the pool to 10, not to the current size.
                int poolSize = DEFAULT_POOL_SIZE;
                Properties properties = PropertiesUtils.fromString(data);
                if (properties != null) {
                    String poolSizeStr = properties.getProperty("consumerCommonExecutionPoolSize");
                    if (StringUtils.isNotEmpty(poolSizeStr)) {
                        poolSize = Integer.valueOf(poolSizeStr);
                    }
                }
                // Java 9+ refuses a core size above the maximum, so a growing pool raises the maximum first.
                if (poolSize > threadPoolExecutor.getMaximumPoolSize()) {
                    threadPoolExecutor.setMaximumPoolSize(poolSize);
                }
                // Core is lowered before the maximum, so shrinking from 20 to 5 never leaves the
                // maximum below the core size.
                threadPoolExecutor.setCorePoolSize(poolSize);
                threadPoolExecutor.setMaximumPoolSize(poolSize);
            }
        };
        repository.monitorAppConfigs(configsStr, listener);
    }

    /**
     * submit新任务给线程池
     */
    @Override
    public int submit(Runnable run) {
        // Read before submitting, so the return value excludes this task; with 3 tasks waiting it
        // returns 3.
        int queueSize = threadPoolExecutor.getQueue().size();
        if (queueSize > WARN_QUEUE_SIZE) {
            // The dump runs on the caller's thread, and again on every submit while the backlog
            // stays above the limit.
            threadDumper.dumpThreads(CONSUMER_COMMONS_EXECUTOR);
        }
        // The returned Future is discarded, so an exception thrown by run stays captured in it and
        // is not reported.
        threadPoolExecutor.submit(run);
        return queueSize;
    }

    @Override
    public boolean inCommonsExecutorService() {
        // Any thread whose name has this prefix counts, whether or not it belongs to this pool.
        return Thread.currentThread().getName().startsWith(CONSUMER_COMMONS_EXECUTOR);
    }

    /**
     * shutdown线程池
     */
    @Override
    public void shutdown() {
        if (threadPoolExecutor != null) {
            try {
                threadPoolExecutor.shutdown();
                // Allows 5 seconds for queued and running tasks; after that, shutdownNow
                // interrupts the workers, and the tasks that never started are only counted in the
                // log.
                if (!threadPoolExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    logger.warn("Executor did not terminate in the specified time.");
                    List<Runnable> droppedTasks = threadPoolExecutor.shutdownNow();
                    logger.warn("Executor was abruptly shut down. " + droppedTasks.size() + " tasks will not be executed.");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller; shutdownNow is skipped in this case.
                Thread.currentThread().interrupt();
            }
        }
    }

}
