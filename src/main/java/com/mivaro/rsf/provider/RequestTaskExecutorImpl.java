/*
 * Runs provider request tasks on a fixed-size thread pool whose size and queue limit come from the
 * app configs in the repository, and re-reads them whenever those configs change. Before handing a
 * task to the pool, execute compares the current queue depth with queueLimit. On overflow it
 * counts the rejection, dumps the pool threads, may send a production warning, and throws
 * ResourceBusyException. The nested executor and queue both report to the shared
 * RequestTaskExecuteCounter: queue insertions and removals adjust per-method queued counts, and
 * beforeExecute/afterExecute adjust executing counts around each run. shutdown sets a flag that
 * suppresses warnings and then stops the pool.
 */
package com.mivaro.rsf.provider;

import com.mivaro.framework.commons.utils.NamedThreadFactory;
import com.mivaro.framework.scm.client.SCMClient;
import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.model.repo.AppConfigsListener;
import com.mivaro.rsf.statistic.Request;
import com.mivaro.rsf.util.NetUtils;
import com.mivaro.rsf.util.PropertiesUtils;
import com.mivaro.rsf.util.StringUtils;
import com.mivaro.rsf.util.ThreadDumper;
import com.mivaro.rsf.util.WarningService;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 业务代码执行器实现类。
 * 底层采用线程池来实现异步执行。
 * @see RequestTaskExecutor
 *
 */
public class RequestTaskExecutorImpl implements RequestTaskExecutor {
    private Logger logger = LoggerFactory.getLogger(RequestTaskExecutorImpl.class);

    /** 线程池内线程名前缀 */
    private static final String THREAD_PREFIX = "RequestTaskExecutor";
    /** 线程池阻塞队列大小的默认值 */
    private static final int DEFAULT_QUEUE_SIZE = 400;
    /** 线程池规模的默认值 */
    private static final int DEFAULT_POOL_SIZE = 200;

    /** 底层采用的是线程池的实现方式 */
    private RequestTaskThreadPoolExecutor threadPoolExecutor;

    /** SCM客户端 */
    private SCMClient scmClient;
    /** 应用配置数据仓库 */
    private Repository repository;
    /** 预警服务接口*/
    private WarningService warningService;
    /** 线程快照服务接口*/
    private ThreadDumper threadDumper;
    /** 服务提供端执行计数服务接口 */
    private RequestTaskExecuteCounter requestTaskExecuteCounter;
    /** 是否已经调用关闭方法 */
    private volatile boolean shutdown = false;
    /** 阻塞队列大小设置值 */
    private volatile int queueLimit = DEFAULT_QUEUE_SIZE;

    /**
     * 构造方法。
     * @param scmClient SCM客户端
     * @param repository 应用配置数据仓库
     * @param warningService 预警服务接口
     * @param threadDumper 线程快照服务接口
     * @param requestTaskExecuteCounter 服务提供端执行计数服务接口
     */
    public RequestTaskExecutorImpl(SCMClient scmClient, Repository repository, WarningService warningService,
                                   ThreadDumper threadDumper, RequestTaskExecuteCounter requestTaskExecuteCounter) {
        this.scmClient = scmClient;
        this.repository = repository;
        this.warningService = warningService;
        this.threadDumper = threadDumper;
        this.requestTaskExecuteCounter = requestTaskExecuteCounter;
        // The pool is built inside the constructor, so every field it reads (the repository, and
        // requestTaskExecuteCounter through the queue and hooks) must already be assigned above.
        createThreadPool();
    }

    /**
     * 创建线程池。
     */
    private void createThreadPool() {
        // Configs arrive as one properties-format string, and only the keys poolSize and
        // poolQueueSize are read; a missing or empty key keeps its default. For example
        // "poolSize=50" yields 50 threads and a queue limit of 400. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException, which aborts construction.
        String configsStr = repository.getAppConfigs();
        int poolSize = DEFAULT_POOL_SIZE;
        int queueSize = DEFAULT_QUEUE_SIZE;
        if (StringUtils.isNotEmpty(configsStr)) {
            Properties properties = PropertiesUtils.fromString(configsStr);
            if (properties != null) {
                String poolSizeStr = properties.getProperty("poolSize");
                if (StringUtils.isNotEmpty(poolSizeStr)) {
                    poolSize = Integer.valueOf(poolSizeStr);
                }
                String queueSizeStr = properties.getProperty("poolQueueSize");
                if (StringUtils.isNotEmpty(queueSizeStr)) {
                    queueSize = Integer.valueOf(queueSizeStr);
                }
            }
        }
        // queueLimit is not the queue's own capacity, since RequestTaskQueue is unbounded; the
        // limit is enforced only by the size check in execute.
        queueLimit = queueSize;
        // Core and maximum sizes are equal, so the pool is fixed-size. Because the queue is
        // unbounded, tasks beyond the busy threads wait in the queue instead of starting extra
        // threads.
        threadPoolExecutor = new RequestTaskThreadPoolExecutor(
                poolSize, poolSize, 2 * 60L, TimeUnit.SECONDS, new RequestTaskQueue(),
                new NamedThreadFactory(THREAD_PREFIX, true));
        // Lets even core threads exit after 120 seconds idle, so an idle provider releases its
        // threads and the pool recreates them on demand.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        // The listener is registered against the configs string just read. Each change re-parses
        // the whole string starting from the defaults, so deleting a key returns it to 200 threads
        // or 400 queued tasks rather than keeping the previous value.
        repository.monitorAppConfigs(configsStr, new AppConfigsListener() {
            @Override
            public void onChanged(String newData) {
                int newPoolSize = DEFAULT_POOL_SIZE;
                int newQueueSize = DEFAULT_QUEUE_SIZE;
                if (StringUtils.isNotEmpty(newData)) {
                    Properties properties = PropertiesUtils.fromString(newData);
                    if (properties != null) {
                        String poolSizeStr = properties.getProperty("poolSize");
                        if (StringUtils.isNotEmpty(poolSizeStr)) {
                            newPoolSize = Integer.valueOf(poolSizeStr);
                        }
                        String queueSizeStr = properties.getProperty("poolQueueSize");
                        if (StringUtils.isNotEmpty(queueSizeStr)) {
                            newQueueSize = Integer.valueOf(queueSizeStr);
                        }
                    }
                }
                if (threadPoolExecutor != null) {
                    // Java 9+ refuses a core size above the maximum, so a growing pool raises the maximum first.
                    if (newPoolSize > threadPoolExecutor.getMaximumPoolSize()) {
                        threadPoolExecutor.setMaximumPoolSize(newPoolSize);
                    }
                    // When shrinking, lowering the core size before the maximum keeps core no
                    // higher than maximum; for example, going from 200 to 50 sets core to 50, then
                    // maximum to 50.
                    threadPoolExecutor.setCorePoolSize(newPoolSize);
                    threadPoolExecutor.setMaximumPoolSize(newPoolSize);
                    logger.info("ThreadPool size has set to " + newPoolSize);
                }
                // Written after the pool is resized; because the field is volatile, the next
                // execute call on any thread sees the new limit.
                queueLimit = newQueueSize;
            }
        });
    }

    @Override
    public void execute(RequestTask task) throws ResourceBusyException {
        InRequestContext requestContext = task.getRequestContext();

        // 获取RSF服务器任务执行队列待执行任务数量
        int queueSize = threadPoolExecutor.getQueue().size();
        // The check uses a snapshot taken before submission and is strictly greater-than. With
        // queueLimit 400, a queue holding 400 tasks still accepts the task, while one holding 401
        // rejects it.
        if (queueSize > queueLimit) {
            // 已满, 检查预警
            requestTaskExecuteCounter.incReject();
            // 输出快照
            threadDumper.dumpThreads(THREAD_PREFIX);
            // Warnings go out only in the PRD environment and only before shutdown has been
            // called; the rejection count and thread dump above happen in every environment.
            SCMClient.Environment env = scmClient.getEnvironment();
            if (SCMClient.Environment.PRD.equals(env) && !shutdown) {
                Invocation invocation = requestContext.getInvocation();
                Service service = requestContext.getService();
                String message = "因为服务线程池资源耗尽，请求被拒绝。服务："
                        + invocation.getServiceMethodId() + "，服务方："
                        + scmClient.getAppCode() + "，服务方IP：" + NetUtils.getLocalHost();
                // 预警信息发送
                String serviceKey = invocation.getServiceKey().toString();
                // The warning is addressed using the service's app code and warning phones, while
                // the message text names the provider's own app code and local host.
                warningService.sendWarningMessage(service.getAppCode(), serviceKey, invocation.getMethodId(), message,
                        service.getWarningPhones());
            }


            // Thrown in every environment after the bookkeeping above. The task is never handed to
            // the pool, so no queued or executing counter changes for it.
            throw new ResourceBusyException("ThreadPool task queue is full,request is rejected.");
        }

        // Handing the task to the pool offers it to RequestTaskQueue, which raises the queued
        // count for the task's method.
        threadPoolExecutor.execute(task);
        Request trace = requestContext.getRequestTrace();
        // Records the queue depth seen before this task was added, e.g. 0 when the queue was
        // empty.
        trace.setPendingBizJobCount(queueSize);
    }

    @Override
    public void shutdown() {
        // Set first so that a rejection racing with shutdown skips the production warning.
        shutdown = true;
        if (threadPoolExecutor != null) {
            try {
                threadPoolExecutor.shutdown();
                // Running and queued tasks get five seconds to finish. After that, shutdownNow
                // interrupts the workers and returns the tasks still queued, and their count is
                // logged.
                if (!threadPoolExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    logger.warn("Executor did not terminate in the specified time.");
                    List<Runnable> droppedTasks = threadPoolExecutor.shutdownNow();
                    logger.warn("Executor was abruptly shut down,{} tasks will not be executed.", droppedTasks.size());
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it was interrupted while
                // waiting.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * 服务提供端处理请求的任务执行线程池。
     */
    private class RequestTaskThreadPoolExecutor extends ThreadPoolExecutor {
        private RequestTaskThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                              BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            // The cast relies on execute submitting only RequestTask instances to this pool.
            RequestTask requestTask = (RequestTask) r;
            InRequestContext requestContext = requestTask.getRequestContext();
            Invocation invocation = requestContext.getInvocation();
            // Counted per service-method id, and afterExecute decrements the same id.
            // ThreadPoolExecutor calls afterExecute even when the task throws, so each increment
            // is matched.
            requestTaskExecuteCounter.incExecutingTask(invocation.getServiceMethodId());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            RequestTask requestTask = (RequestTask) r;
            InRequestContext requestContext = requestTask.getRequestContext();
            Invocation invocation = requestContext.getInvocation();
            requestTaskExecuteCounter.decExecutingTask(invocation.getServiceMethodId());
        }
    }

    /**
     * 服务提供端处理请求的任务阻塞队列。
     */
    private class RequestTaskQueue extends LinkedBlockingQueue<Runnable> {
        private static final long serialVersionUID = -8256693078131426712L;

        /**
         * Both helpers key the counter by the task's service-method id, so the increment and
         * decrement for one task hit the same counter entry.
         */
        private void incQueuedTask(RequestTask requestTask) {
            InRequestContext requestContext = requestTask.getRequestContext();
            Invocation invocation = requestContext.getInvocation();
            requestTaskExecuteCounter.incQueuedTask(invocation.getServiceMethodId());
        }

        private void decQueuedTask(RequestTask requestTask) {
            InRequestContext requestContext = requestTask.getRequestContext();
            Invocation invocation = requestContext.getInvocation();
            requestTaskExecuteCounter.decQueuedTask(invocation.getServiceMethodId());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void put(Runnable e) throws InterruptedException {
            // The counter is raised only after the element is actually stored, so a put
            // interrupted while waiting counts nothing.
            super.put(e);
            if (e instanceof RequestTask) {
                RequestTask rt = (RequestTask) e;
                incQueuedTask(rt);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean offer(Runnable e, long timeout, TimeUnit unit) throws InterruptedException {
            boolean result = super.offer(e, timeout, unit);
            if (e instanceof RequestTask) {
                RequestTask rt = (RequestTask) e;
                incQueuedTask(rt);
            }
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean offer(Runnable e) {
            // ThreadPoolExecutor.execute enqueues through this single-argument offer, so this is
            // where the queued count normally rises.
            boolean result = super.offer(e);
            if (e instanceof RequestTask) {
                RequestTask rt = (RequestTask) e;
                incQueuedTask(rt);
            }
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Runnable take() throws InterruptedException {
            Runnable e = super.take();
            if (e != null && e instanceof RequestTask) {
                RequestTask rt = (RequestTask) e;
                decQueuedTask(rt);
            }
            return e;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
            // Because allowCoreThreadTimeOut is on, idle workers fetch through this timed poll;
            // each RequestTask it removes lowers its method's queued count.
            Runnable e = super.poll(timeout, unit);
            if (e != null && e instanceof RequestTask) {
                RequestTask rt = (RequestTask) e;
                decQueuedTask(rt);
            }
            return e;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Runnable poll() {
            Runnable e = super.poll();
            if (e != null && e instanceof RequestTask) {
                RequestTask rt = (RequestTask) e;
                decQueuedTask(rt);
            }
            return e;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean remove(Object o) {
            // Only a successful removal decrements, so removing a task that is not in the queue
            // leaves the count untouched. ThreadPoolExecutor calls remove when it takes back a
            // task it will not run.
            boolean result = super.remove(o);
            if (result && o != null && o instanceof RequestTask) {
                RequestTask rt = (RequestTask) o;
                decQueuedTask(rt);
            }
            return result;
        }

    }

}
