/*
 * Drives a consumer-side remote call from entry to completion: the invoke and asyncInvoke entry
 * points build an execution context through subclass factories, then attach the access token, pass
 * the circuit-breaker check, raise the active-limit counter and register the context before
 * sending attempt 0. Each attempt picks a provider agent through the subclass's
 * selectProviderAgent, schedules a per-attempt timeout job on the shared scheduler and hands the
 * context to the agent, which reports back through handlerResult or handlerException. Retryable
 * failures advance an atomic attempt counter and start the next attempt. The final outcome goes
 * through notifyCompleted exactly once, which stores the result, wakes blocked get callers,
 * cancels unstarted jobs, releases limiter and breaker state and fires any callback. The destroyed
 * flag is checked only by the three entry points.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.framework.scm.client.SCMClient;
import com.mivaro.rsf.InvalidAccessException;
import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.ReqExecutedException;
import com.mivaro.rsf.Result;
import com.mivaro.rsf.ResultImpl;
import com.mivaro.rsf.ServiceException;
import com.mivaro.rsf.model.CommuNotFoundException;
import com.mivaro.rsf.model.Communication;
import com.mivaro.rsf.model.LoadBalance;
import com.mivaro.rsf.model.MICOptions;
import com.mivaro.rsf.model.Serialization;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.ServiceNotFoundException;
import com.mivaro.rsf.provider.ResourceBusyException;
import com.mivaro.rsf.serialization.SerializerFactory;
import com.mivaro.rsf.statistic.ConsumerStatisticService;
import com.mivaro.rsf.statistic.Request;
import com.mivaro.rsf.util.MD5Utils;
import com.mivaro.rsf.util.NetUtils;
import com.mivaro.rsf.util.ScheduledExecutor;
import com.mivaro.rsf.util.StringUtils;
import com.mivaro.rsf.util.WarningService;

import java.util.Calendar;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消费者抽象执行器，定义调用流程和抽象规约，将具体的调用过程委托给 {@link ProviderAgent}.
 */
public abstract class AbstractExecutor implements Executor {

    /**
     * getClass() makes the logger carry the concrete subclass name rather than this abstract
     * class.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Sentinel stored in result when a call completes with a null value, because a null result
     * field means the call is not done; get, getResult and invokeCallback turn it back into null.
     */
    protected static final Object NULL_RESULT = new Object();

    // 状态数据收集服务（请求级）
    protected ConsumerStatisticService statisticService;
    // 通用的线程池
    protected CommonExecutorService commonExecutorService;
    // 执行上下文容器，持有正在执行中的请求
    protected ExecutionContextContainer contextContainer;
    // 资源数据存储库
    protected Repository repository;
    // 限流服务
    protected ActiveLimitService activeLimitService;
    // 熔断服务
    protected CircuitBreakerService circuitBreakerService;
    // 预警服务
    protected WarningService warningService;
    // 响应处理器
    protected ResponseHandler responseHandler;
    // 应用配置客户端，提供应用编码及运行环境
    protected SCMClient scmClient;
    // 全局调度线程池
    protected ScheduledExecutor globalScheduledExecutor;
    // 多种序列化机制工厂
    protected SerializerFactory serializerFactory;
    // 消费者销毁标识
    private AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * Only stores the collaborators; execution contexts reach them as fields of the enclosing
     * executor instance.
     */
    public AbstractExecutor(ConsumerStatisticService statisticService,
                            CommonExecutorService commonExecutorService,
                            ExecutionContextContainer contextContainer,
                            ResponseHandler responseHandler,
                            Repository repository,
                            ActiveLimitService activeLimitService,
                            CircuitBreakerService circuitBreakerService,
                            WarningService warningService,
                            SCMClient scmClient,
                            ScheduledExecutor globalScheduler,
                            SerializerFactory serializerFactory) {
        this.statisticService = statisticService;
        this.commonExecutorService = commonExecutorService;
        this.contextContainer = contextContainer;
        this.responseHandler = responseHandler;
        this.repository = repository;
        this.activeLimitService = activeLimitService;
        this.circuitBreakerService = circuitBreakerService;
        this.warningService = warningService;
        this.scmClient = scmClient;
        this.globalScheduledExecutor = globalScheduler;
        this.serializerFactory = serializerFactory;
    }

    /**
     * schedule goes through this method rather than the field, so a subclass may override it to
     * supply another scheduler for timeout jobs.
     */
    protected ScheduledExecutor getScheduledExecutor() {
        return globalScheduledExecutor;
    }

    /**
     * 同步调用
     */
    @Override
    public Result invoke(final Invocation invocation, Options options) throws RSFException {

        // The check runs before any context is created, so a destroyed consumer touches no
        // limiter, breaker or container state.
        if (destroyed.get()) { // 消费者已被销毁，不再接收任何请求
            throw new RSFException("Consumer has been destroyed.");
        }

        // The blocking call reuses the asynchronous path and then waits in the context's get,
        // which waits up to twice the total timeout plus 2000 ms.
        Future future = asyncInvoke(invocation, options);
        ResultImpl result = new ResultImpl(invocation.getId());
        try {
            // Only ServiceException, the provider's business failure, is turned into a result;
            // RSFException and other framework errors from get propagate to the caller.
            result.setValue(future.get());
        } catch (ServiceException e) {
            result.setException(e);
        }
        return result;
    }

    /**
     * 异步调用
     */
    @Override
    public void invoke(Invocation invocation, Options options, Callback callback) {

        if (destroyed.get()) { // 消费者已被销毁，不再接收任何请求
            throw new RSFException("Consumer has been destroyed.");
        }

        // The Request bound to the calling thread, possibly null; it is charged with this call's
        // cost as a child.
        Request parent = Request.getThreadLocal();
        // The factory receives the callback; notifyCompleted later runs whichever callback the
        // context holds.
        AbstractExecutionContext context = createExecutionContext(invocation, parent, options, callback);

        _asyncInvoke(invocation, parent, context);
    }

    protected abstract AbstractExecutionContext createExecutionContext(Invocation invocation, Request parent, Options options, Callback callback);

    /**
     * 异步调用
     */
    @Override
    public Future asyncInvoke(Invocation invocation, Options options) {

        if (destroyed.get()) { // 消费者已被销毁，不再接收任何请求
            throw new RSFException("Consumer has been destroyed.");
        }

        Request parent = Request.getThreadLocal();
        // The context constructor throws ServiceNotFoundException or CommuNotFoundException before
        // anything is registered; such errors propagate straight to the caller instead of going
        // through handlerException.
        AbstractExecutionContext context = createExecutionContext(invocation, parent, options);

        _asyncInvoke(invocation, parent, context);

        // The context itself is the Future, so the caller can block in get or poll isDone.
        return context;
    }

    protected abstract AbstractExecutionContext createExecutionContext(Invocation invocation, Request parent, Options options);

    /**
     * Each flag is set only after its step succeeds, so when a later step throws, notifyCompleted
     * releases just what was taken; for example, if the breaker rejects, neither the limiter
     * decrement nor the breaker's afterExecution runs.
     */
    private void _asyncInvoke(Invocation invocation, Request parent, AbstractExecutionContext context) {

        try {
            // 1、附加访问密令
            context.attachAccessToken(invocation);
            // 2、调用前熔断校验
            circuitBreakerService.beforeExecution(context);
            context.circuitBreakerPassed.set(true);
            // 3、调用执行线程数量限流
            activeLimitService.incActiveLimitCounter(context);
            context.activeLimitIncremented.set(true);
            // 4、登记调用记录
            contextContainer.add(context); // 登记正在执行的调用
            // 5、执行调用
            context.execute(0); // 执行第一次调用
        } catch (Throwable ex) {
            // Failures during setup or the first send, including breaker or limit rejections, are
            // handled as a failure of attempt 0, so they may be retried or completed like a
            // provider failure.
            context.handlerException(0, ex);
        } finally {
            // The parent is charged only with the time until this method returns, measured from
            // the context's start time, not with the remote call's full duration.
            if (parent != null) {
                parent.addChildCost(System.currentTimeMillis() - context.getInvokeStartTime().getTimeInMillis());
            }
        }
    }

    /**
     * 销毁
     */
    @Override
    public void destroy() {
        // compareAndSet leaves the flag set on repeated calls; contexts already running keep going
        // to completion.
        destroyed.compareAndSet(false, true);
    }

    /**
     * 调用执行上下文接口的抽象实现
     *
     * @param <V> 返回结果类型
     */
    protected abstract class AbstractExecutionContext<V> implements ExecutionContext {

        private Invocation invocation;
        /**
         * Highest attempt number claimed so far; handlerException advances it with compareAndSet
         * so only one failure of a given attempt can start the next attempt.
         */
        private AtomicInteger index = new AtomicInteger();
        private int retryTimes;
        private long requestTimeout;
        private boolean idempotent;
        /**
         * Total budget for all attempts, requestTimeout times (retryTimes + 1), set in the
         * constructor.
         */
        private long timeout;
        /**
         * Null until notifyCompleted stores a value, sentinel or throwable; isDone and every
         * outcome query read it.
         */
        protected volatile Object result; // 阻塞调用结果
        private volatile Callback<V> callback; // 非阻塞回调
        private final Lock lock = new ReentrantLock();
        private final Condition doneCondition = lock.newCondition();
        /**
         * Guards notifyCompleted so only the first outcome is delivered.
         */
        private AtomicBoolean notified = new AtomicBoolean(false);
        /**
         * Once set, handlerException completes the call only on a failure of this attempt and
         * ignores failures of the others.
         */
        private volatile int actualExecutedIndex = -1; // 实际执行了的调用编号，在多次调用执行的过程中，发生了超时，但是仍有超时前的请求调用执行了，则需要把这个编号记录下来
        /**
         * Timeout jobs scheduled by this context; notifyCompleted cancels those not yet started
         * and empties the queue.
         */
        private Queue<JobFuture> jobFutures = new ConcurrentLinkedQueue<>();
        private Calendar invokeStartTime;
        private Long invokeCostTime = null;
        private Calendar providerReceivedTime;
        private Long waitExecuteTime;
        private Long executeCostTime;
        private String executeHost;
        private Repository.ServiceMethodHotData serviceMethodHotData;
        private Service service;
        private Serialization serialization;
        private LoadBalance loadBalance;
        private Options options;
        /**
         * Per-attempt records keyed by attempt number, created lazily by getRequest.
         */
        private ConcurrentMap<Integer, Request> requests = new ConcurrentHashMap<>();
        private ConcurrentMap<String, Object> attributes = new ConcurrentHashMap<>();
        private Request parent;
        protected AtomicBoolean activeLimitIncremented = new AtomicBoolean(false);
        protected AtomicBoolean circuitBreakerPassed = new AtomicBoolean(false);
        protected volatile ProviderQualification providerQualification;
        /**
         * -1 means not yet looked up; getServiceMethodIndex fills it on first use.
         */
        private volatile int serviceMethodIndex = -1;

        protected AbstractExecutionContext(Invocation invocation, Request parent, Options options) {

            // 配置初始化及有效性校验
            this.invocation = invocation;
            this.parent = parent;
            this.options = options;

            ServiceKey key = invocation.getServiceKey();
            // The service, communications, MIC options and access token all come from this hot
            // data, which is dereferenced immediately below.
            serviceMethodHotData = repository.getServiceMethodHotData(key, invocation.getMethodId());

            // 服务是否有效校验
            service = getServiceFromRepository();
            if (service == null) {
                throw new ServiceNotFoundException("Service["
                        + invocation.getContract() + "-" + invocation.getImplCode() + "] not found.");
            }

            // 超时及重试相关配置初始化
            MICOptions micOptions = serviceMethodHotData.getMICOptions();
            idempotent = service.isIdempotent(invocation.getMethodId());

            int opRetryTimes = options != null ? options.retryTimes : -1;
            int micRetryTimes = micOptions != null ? micOptions.getRetryTimes() : -1;
            int srvDefinedRetryTimes = service.getRetryTimes(invocation.getMethodId());
            // Precedence is per-call options, then MIC options, then the service's own definition,
            // with -1 meaning unset at each level; for example, no options, MIC retry 2 and
            // service retry 1 give 2 retries.
            retryTimes = opRetryTimes != -1 ? opRetryTimes : (micRetryTimes != -1 ? micRetryTimes : srvDefinedRetryTimes);

            int opTimeout = options != null ? options.timeout : -1;
            long micTimeout = micOptions != null ? micOptions.getTimeout() : -1;
            long srvDefinedTimeout = service.getTimeout(invocation.getMethodId());
            // Same precedence as the retry count; the per-call value is an int widened to long.
            requestTimeout = opTimeout != -1 ? opTimeout : (micTimeout != -1 ? micTimeout : srvDefinedTimeout);

            int totalRequestTimes = retryTimes + 1;
            // Example: 2 retries of 1000 ms each give 3 attempts and a total timeout of 3000 ms,
            // which both the overall timeout job and get work from.
            timeout = totalRequestTimes * requestTimeout;

            // 附加关键配置到调用对象
            this.invocation.setRetryTimes(retryTimes);
            this.invocation.setRequestTimeout(requestTimeout);
            // isIdempotent later reads this value back from the invocation rather than from the
            // field.
            this.invocation.setIdempotent(idempotent);

            // 相关配置初始化
            invokeStartTime = Calendar.getInstance();

            String commuName = service.getCommunication(invocation.getMethodId());
            // Throws CommuNotFoundException when the service's communication name has no entry in
            // the hot data.
            Communication communication = getCommunication(service.getAppCode(), commuName);
            Serialization opSerialization = options != null ? options.serialization : null;
            Serialization micSerialization = micOptions != null ? micOptions.getSerialization() : null;
            // Serialization follows the same precedence, with the communication's own
            // serialization as the fallback; load balancing always comes from the communication.
            serialization = opSerialization != null ? opSerialization :
                    (micSerialization != null ? micSerialization : communication.getSerialization());

            loadBalance = communication.getLoadBalance();

            // 附加当前应用编码及主机名到调用对象
            invocation.setAttachment("consumer", scmClient.getAppCode());
            invocation.setAttachment("consumerHost", NetUtils.getLocalHost());
            // 日志采样标志附加到调用对象
            invocation.setAttachment("rsf_sample_flag", Boolean.toString(statisticService.sample(this)));
        }

        protected void setCallback(Callback<V> callback) {
            this.callback = callback;
        }

        protected Options getOptions() {
            return options;
        }

        /**
         * 获取服务方法的索引
         */
        @Override
        public int getServiceMethodIndex() {

            // Concurrent first calls may both perform the lookup; the volatile field lets later
            // calls reuse the stored value.
            if (serviceMethodIndex == -1) {
                String serviceMethod = invocation.getServiceMethodId();
                serviceMethodIndex = ServiceMethodIndexer.getServiceMethodIndex(serviceMethod);
            }

            return serviceMethodIndex;
        }

        /**
         * 获取当前被选用的提供者资质信息
         */
        @Override
        public ProviderQualification getProviderQualification() {
            return providerQualification;
        }

        /**
         * 获取负载均衡逻辑定义
         */
        public LoadBalance getLoadBalance() {
            return loadBalance;
        }

        /**
         * 获取服务方法级别的热点数据
         */
        @Override
        public Repository.ServiceMethodHotData getServiceMethodHotData() {
            return serviceMethodHotData;
        }

        /**
         * 在请求发往提供者代理之前
         */
        protected void beforeAgentExecute(ProviderAgent providerAgent, int index) {
            // idle method
        }

        /**
         * 判断是否已超过最大重试次数
         */
        protected boolean disallowRetry(int index) {
            // Attempt numbers start at 0, so with retryTimes 2 attempts 0, 1 and 2 run and attempt
            // 3 is refused.
            return index > retryTimes;
        }

        /**
         * 核心调用执行流程
         */
        private void execute(final int index) { // index - 第几次请求，从0起始

            // Checked first because a retry may start after another attempt, a timeout or a
            // success has already completed the call.
            if (isDone()) { // 一旦阻塞调用提前结束，或异步调用提前结束，即进行断路
                logger.warn("Start execute,but context has done,request index is " + index + ",invocation is " + this.getInvocation().getId());
                return;
            }

            try {

                // 为当前请求附加关键时间点信息

                getRequest(index).setStartTime(System.currentTimeMillis());

                // 1、重试限制判断

                if (disallowRetry(index)) { // 超过重试限制，则调用过程结束
                    // Ends this attempt with an ExceedRetryLimitException carrying the exception
                    // recorded for each earlier attempt.
                    handlerExceedRetryLimitException(index);
                    return;
                }

                // 2、选择提供者代理

                ProviderAgent selected = selectProviderAgent(); // 选择提供者
                // With no provider, production sends a warning to the service's warning phones,
                // then the failure goes through handlerException, where it may still be retried if
                // the exception allows it.
                if (selected == null) {

                    String sKey = getContract() + (getImplCode() != null ? "-" + getImplCode() : "");
                    String message = "请求的服务已无可用的提供者，请立刻检查。服务：" + sKey + "，调用方：" + scmClient.getAppCode() + "，调用方IP：" + NetUtils.getLocalHost();

                    if (SCMClient.Environment.PRD.equals(scmClient.getEnvironment())) { // 生产环境才做预警
                        // 发送预警信息
                        Service service = getService();
                        String serviceKey = getServiceKey().toString();
                        warningService.sendWarningMessage(service.getAppCode(), serviceKey, getMethodId(), message,
                                service.getWarningPhones());
                    }

                    handlerException(index, new RSFException(scmClient.getAppCode() + "-" + NetUtils.getLocalHost() + ":" + "No available provider of service: " + sKey));
                    return;
                }

                // 2.5、并发断路

                if (isDone()) {
                    // Provider selection may take time while another attempt finishes the call;
                    // returning here avoids scheduling a timeout job and sending a request for a
                    // call already over.
                    return;
                }

                // 3、调度等待，进行监控

                beforeAgentExecute(selected, index);

                // t1 measures how long scheduling the timeout job takes; more than 20 ms is logged
                // as a warning.
                long t1 = System.currentTimeMillis();

                // 在请求实际被执行前处于等待执行状态，需要被监控是否已超过超时
                schedule(new Job() {
                    @Override
                    public void doJob() {
                        if (!isDone()) {

                            // Runs requestTimeout ms after this attempt was scheduled; diff is the
                            // budget beyond one attempt, e.g. 3000 - 1000 = 2000 for three 1000 ms
                            // attempts.
                            long diff = timeout - requestTimeout; // 判断总超时时间是否大于单次超时时间，如果大于则说明需要等待可能的重试返回，如果没有重试则会失败

                            // Only attempt 0 arms the overall deadline, diff ms after its own
                            // timeout, so the call ends no later than the total timeout after the
                            // first send; with no retries diff is 0 and the per-attempt timeout
                            // below, marking this attempt failed, decides the outcome alone.
                            if (index == 0 && diff > 0) {
                                // 在这里调度一个job，当最后一次请求依然无返回后或者时间超过了总超时，就算调用失败
                                schedule(new Job() {
                                    @Override
                                    public void doJob() {
                                        if (!isDone()) {
                                            TimeoutException timeoutException = new TimeoutException();
                                            // Tells the caller whether some attempt is known to
                                            // have run on a provider, as reported through
                                            // ReqExecutedException.
                                            timeoutException.setActualExecuted(actualExecutedIndex != -1);
                                            notifyCompleted(timeoutException);
                                        }
                                    }
                                }, diff);
                            }

                            // 发送异常给本次请求，标记其超时
                            handlerException(index, new TimeoutException(true));
                        }
                    }
                }, requestTimeout);

                long spare = System.currentTimeMillis() - t1;

                if (spare > 20) {
                    logger.warn("T1 spare " + spare + ",invocation id is " + this.getInvocation().getId() + ",index is " + index);
                }

                // 4、提交给提供者代理来执行请求

                selected.send(this, index);
            } catch (Throwable ex) {
                // Exceptions from selection, scheduling or sending are treated as a failure of
                // this attempt.
                handlerException(index, ex);
            }
        }

        @Override
        public Request getRequest(int index) {

            // putIfAbsent makes concurrent creators agree on one Request per attempt number; the
            // losing new object is dropped, and the method never returns null.
            Request request = requests.get(index);

            if (request != null) {
                return request;
            }

            request = new Request();
            Request existed = requests.putIfAbsent(index, request);

            return existed != null ? existed : request;
        }

        @Override
        public Map<Integer, Request> getRequests() {
            // Returns the live map, so callers also see attempts added later.
            return requests;
        }

        @Override
        public void setAttribute(String key, Object value) {
            attributes.put(key, value);
        }

        @Override
        public Object getAttribute(String key) {
            return attributes.get(key);
        }

        /**
         * 如服务的接入设置了密令(accessToken)，则附加相关检验参数
         */
        private void attachAccessToken(Invocation invocation) {

            // Runs before the breaker check, so a missing token fails the call with
            // InvalidAccessException through handlerException without touching limiter or breaker
            // state.
            boolean restricted = service.isAccessRestricted(invocation.getMethodId()); // 是否需要进行访问权限校验

            if (restricted) { // 如果有权限限制访问，则添加MAC
                Repository.ServiceMethodHotData hotData = getServiceMethodHotData();

                String accessToken = hotData.getAccessToken();
                if (StringUtils.isEmpty(accessToken)) {
                    throw new InvalidAccessException("Access token of " + invocation.getServiceMethodId() + " is empty.");
                }

                // The MAC is the MD5 of the invocation id followed by the token, so it changes
                // with every invocation id; only the MAC is attached, not the token.
                String mac = MD5Utils.getMD5(invocation.getId() + accessToken);
                invocation.setAttachment("mac", mac);
            }
        }

        /**
         * 调度执行一个工作执行单元
         */
        protected void schedule(Job job, long delay) {

            final Job theJob = job;
            final AtomicBoolean started = new AtomicBoolean(false);
            final ScheduledFuture future = getScheduledExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    // started is set before the job runs, so notifyCompleted cancels only jobs
                    // whose run has not begun, and cancellation uses interruption.
                    started.set(true);
                    theJob.doJob();
                }
            }, delay, TimeUnit.MILLISECONDS);

            JobFuture jobFuture = new JobFuture() {
                @Override
                public boolean started() {
                    return started.get();
                }

                @Override
                public void cancel() {
                    future.cancel(true);
                }
            };
            // Tracked so notifyCompleted can cancel it; each job also checks isDone itself, so one
            // that runs late does nothing.
            jobFutures.add(jobFuture);
        }

        /**
         * 获取调用的总超时时间
         */
        @Override
        public long getTotalTimeout() {
            return timeout;
        }

        /**
         * 获取单次请求执行的超时时间
         */
        @Override
        public long getRequestTimeout() {
            return requestTimeout;
        }

        @Override
        public Invocation getInvocation() {
            return invocation;
        }
        @Override
        public Serialization getSerialization() {
            return serialization;
        }

        private Communication getCommunication(String appCode, String commuName) {
            Map<String, Communication> map = getCommunicationsFromRepository();
            // A missing map is treated the same as a missing name.
            Communication communication = map == null ? null : map.get(commuName);

            if (communication != null) {
                return communication;
            }

            throw new CommuNotFoundException("Communication " + commuName
                    + " in app " + appCode + " not found.");
        }

        /**
         * The constructor reaches this and getServiceFromRepository, so a subclass override runs
         * before the subclass's own fields are initialized.
         */
        protected Map<String, Communication> getCommunicationsFromRepository() {
            return serviceMethodHotData.getCommunications();
        }

        protected Service getServiceFromRepository() {
            return serviceMethodHotData.getService();
        }

        /**
         * Returning null means no provider is available, which execute turns into a failure of the
         * current attempt.
         */
        protected abstract ProviderAgent selectProviderAgent();

        /**
         * 提交调用结果处理
         *
         * @param result 调用结果
         */
        @Override
        public void handlerResult(Result result) {

            // 请求能走到这说明有返回，有返回后更新请求级别的统计数据并结束这个请求的时间
            Request request = getRequest(result.getIndex());

            // Only the first end time counts, so a timeout already recorded by handlerException
            // keeps its time.
            if (request != null && request.getEndTime() == null) {
                request.setEndTime(System.currentTimeMillis());
            }

            // A late reply after completion only records provider-side timings for its attempt and
            // logs them; it never changes the outcome.
            if (isDone()) { // 调用已结束，仅记录本次请求的统计数据
                // 附加异步调用返回的请求数据到统计数据

                String executeHostStr = result.getAttachment("execute_host");
                String providerReceivedTimeStr = result.getAttachment("provider_received_time");
                String executeWaitTimeStr = result.getAttachment("execute_wait_time");
                String executeCostTimeStr = result.getAttachment("execute_cost_time");

                logger.warn("Start handler result [" + executeHostStr + "," + providerReceivedTimeStr + "," + executeWaitTimeStr + "," + executeCostTimeStr + "]" + ",but context has done,request index is " + result.getIndex() + ",invocation is " + invocation.getId());

                if (request != null) {
                    try {
                        request.setRequestReceiver(executeHostStr);

                        if (StringUtils.isNotEmpty(providerReceivedTimeStr)) {
                            // Parse failures are caught below and logged, so a malformed
                            // attachment cannot disturb the finished call.
                            request.setRequestReceiveTime(Long.parseLong(providerReceivedTimeStr));
                        }

                        if (StringUtils.isNotEmpty(executeWaitTimeStr)) {
                            request.setWaitJobExecuteCost(Long.parseLong(executeWaitTimeStr));
                        }

                        if (StringUtils.isNotEmpty(executeCostTimeStr)) {
                            request.setBizExecCost(Long.parseLong(executeCostTimeStr));
                        }

                        statisticService.logRequestAtConsumer(result.getId(), result.getIndex(), request);
                    } catch (Exception ex) {
                        logger.error("Exception", ex);
                    }
                }

                return;
            }

            Throwable ex = result.getException();

            if (ex != null) { // 有异常的结果，需要分析判断，决定后续的策略
                // A ServiceException is the provider's business exception: the attempt counts as
                // successful and the exception becomes the call's result, with no retry.
                if (ex instanceof ServiceException) { // 服务异常代表调用结果成功，需要返回客户端
                    if (request != null) { // 如果是服务异常则调用成功
                        request.setInvokeSuccess(true);
                    }

                    extractProviderExecutionInfo(result);
                    notifyCompleted(ex);
                } else {
                    // Any other exception is a framework failure and goes through the retry logic.
                    handlerException(result.getIndex(), ex);
                }
            } else {
                if (request != null) { // 如果是正常返回结果则调用成功
                    request.setInvokeSuccess(true);
                }

                extractProviderExecutionInfo(result);
                notifyCompleted(result.getValue());
            }
        }

        /**
         * Copies provider-side timings from the completing result's attachments; missing or empty
         * values leave the fields as they were.
         */
        private void extractProviderExecutionInfo(Result result) {

            String executeHostStr = result.getAttachment("execute_host");

            if (!StringUtils.isEmpty(executeHostStr)) {
                executeHost = executeHostStr;
            }

            String providerReceivedTimeStr = result.getAttachment("provider_received_time");

            if (!StringUtils.isEmpty(providerReceivedTimeStr)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(Long.valueOf(providerReceivedTimeStr));
                providerReceivedTime = calendar;
            }

            String executeWaitTimeStr = result.getAttachment("execute_wait_time");

            if (!StringUtils.isEmpty(executeWaitTimeStr)) {
                waitExecuteTime = Long.valueOf(executeWaitTimeStr);
            }

            String executeCostTimeStr = result.getAttachment("execute_cost_time");

            if (!StringUtils.isEmpty(executeCostTimeStr)) {
                executeCostTime = Long.valueOf(executeCostTimeStr);
            }
        }

        private void handlerExceedRetryLimitException(int index) {
            // TreeMap orders the collected exceptions by attempt number; attempts with no recorded
            // exception are left out.
            TreeMap<Integer, Throwable> exceptions = new TreeMap<>();

            for (Map.Entry<Integer, Request> entry : requests.entrySet()) {
                if (entry.getValue() != null
                        && entry.getValue().getException() != null) {
                    exceptions.put(entry.getKey(), entry.getValue().getException());
                }
            }

            handlerException(index, new ExceedRetryLimitException(exceptions));
        }

        @Override
        public void handlerException(final int index, final Throwable throwable) {

            // The exception is recorded on the attempt even when the call is already done, keeping
            // only the attempt's first failure for statistics.
            Request request = getRequest(index);

            String client = "UNKNOWN";

            if (request != null) {
                client = request.getClient();

                if (request.getEndTime() == null) {
                    request.setEndTime(System.currentTimeMillis());
                }

                if (request.getException() == null) {
                    request.setException(throwable);
                }
            }

            logger.warn("Exception occur execute service " + this.getServiceMethodId() + ",Request No is " + index + ",Client is " + client + ",Invocation id is " + invocation.getId(), throwable);

            if (isDone()) {
                return;
            }

            // Once a provider has reported that some attempt actually ran, only that attempt's
            // failure may end the call; others are ignored and the overall timeout job remains the
            // fallback.
            if (actualExecutedIndex != -1) {
                if (actualExecutedIndex == index) {
                    notifyCompleted(throwable);
                }

                return;
            }

            if (throwable instanceof ReqExecutedException) { // 本次调用期间，已有线程已经实际执行了请求，收到这个异常则说明还有线程在实际执行或已有结果返回，所以还不能notify，需要等待该线程执行的最终结果或超时
                // Records which attempt ran and returns; that attempt's result, its failure or the
                // overall deadline will complete the call.
                actualExecutedIndex = ((ReqExecutedException) throwable).getExecutedReqIndex();
                return;
            }

            if (throwable instanceof RSFException) { // 判断是否可重试

                RSFException rsfException = (RSFException) throwable;

                if (rsfException.retryable()) { // 异常支持重试
                    // Only the first failure of the current attempt starts the next one; for
                    // example, if attempt 0 times out and its late network error also arrives, the
                    // first moves index from 0 to 1, the second finds 1 and returns.
                    if (this.index.compareAndSet(index, index + 1)) {

                        // Outside the common pool the next attempt is submitted to it so the
                        // reporting thread is not held; inside it the attempt runs on the current
                        // thread, and the queue depth at submit time is stored on the failed
                        // attempt.
                        if (!commonExecutorService.inCommonsExecutorService()) {

                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    execute(index + 1); // 继续执行下一次请求尝试
                                }
                            };

                            int pending = commonExecutorService.submit(runnable);

                            if (request != null) {
                                request.setPendingJobCountWhenRetry(pending);
                            }
                        } else {
                            execute(index + 1); // 继续执行下一次请求尝试
                        }
                    }

                    // A retryable failure whose retry was already claimed also returns here,
                    // leaving the call open.
                    return;
                }
            }

            // Non-retryable RSFExceptions and any other throwable end the call.
            notifyCompleted(throwable);
        }

        /**
         * Hook for subclasses, run after the result is published and waiters are woken but before
         * jobs are cancelled and resources released; its exceptions are logged and ignored.
         */
        protected void afterComplete() {

        }

        /**
         * 通知调用终止并将结果反馈给客户端
         *
         * @param value 阻塞调用结果，可能为异常
         */
        private void notifyCompleted(Object value) { // 将结果反馈给客户端

            // Only the first completion wins; later results, timeouts and failures return here.
            if (!notified.compareAndSet(false, true)) {
                return; // 判断避免重复执行
            }

            lock.lock();

            try {
                // Storing the result under the lock before signalAll means a waiter in get, which
                // rechecks isDone under the same lock, cannot miss it.
                this.result = value == null ? NULL_RESULT : value;

                try {
                    // Cost runs from context construction to completion, so it includes selection,
                    // retries and waiting; a statistics failure does not prevent the signal.
                    invokeCostTime = System.currentTimeMillis() - invokeStartTime.getTimeInMillis();

                    if (parent != null) {
                        parent.addChildCost(getServiceMethodId(), invokeCostTime);
                    }

                    statisticService.logAndStatSpan(this);
                } catch (Throwable ex) {
                    logger.warn("StatisticService Exception", ex);
                }

                doneCondition.signalAll();
            } finally {
                lock.unlock();
            }

            try {
                afterComplete();
            } catch (Throwable ex) {
                logger.warn("afterComplete error.",ex);
            }

            // Jobs already started, such as a timeout job that called this method, are only
            // removed, not cancelled.
            for (JobFuture jobFuture : jobFutures) {
                if (!jobFuture.started()) {
                    try {
                        jobFuture.cancel();
                    } catch (Throwable ex) {
                        // ignore
                    }
                }

                jobFutures.remove(jobFuture);
            }

            // Releases happen after the result is visible; the compareAndSet on each flag makes
            // each release happen at most once and only when its step in _asyncInvoke succeeded.
            contextContainer.remove(invocation.getId());

            if (activeLimitIncremented.compareAndSet(true, false)) {
                activeLimitService.decActiveLimitCounter(this);
            }

            if (circuitBreakerPassed.compareAndSet(true, false)) {
                circuitBreakerService.afterExecution(this);
            }

            if (callback != null) {
                // As with retries, the callback runs on the common pool unless the current thread
                // already belongs to it.
                if (!commonExecutorService.inCommonsExecutorService()) {

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            invokeCallback();
                        }
                    };

                    commonExecutorService.submit(runnable);
                } else {
                    invokeCallback();
                }
            }
        }

        /**
         * Maps the stored result to one callback method: values, including the null sentinel, go
         * to handlerResult, ServiceException to handlerServiceException, RSFException unchanged
         * and any other throwable wrapped in a new RSFException.
         */
        private void invokeCallback() {

            // 非阻塞执行返回结果反馈调用
            if (!(result instanceof Throwable)) {
                callback.handlerResult(NULL_RESULT == result ? null : (V) result);
            } else if (result instanceof ServiceException) {
                callback.handlerServiceException((ServiceException) result);
            } else if (result instanceof RSFException) {
                callback.handlerRSFException((RSFException) result);
            } else {
                callback.handlerRSFException(new RSFException((Throwable) result));
            }
        }

        /**
         * 判断调用是否结束，包括成功、超时、失败
         */
        @Override
        public boolean isDone() {
            // Done means notifyCompleted has stored a result; NULL_RESULT keeps a null return
            // value from looking unfinished.
            return result != null;
        }

        /**
         * 等待直至调用结果返回
         */
        @Override
        public V get() throws ServiceException, RSFException {

            // Example: a total timeout of 3000 ms gives a wait of 8000 ms, leaving room for the
            // overall timeout job, which fires around the total timeout, to complete the call
            // before this wait gives up.
            long tm = getTotalTimeout() * 2 + 2000L; // 阻塞等待时间为超时时间的两倍，避免仍有时间能返回，常比超时时间稍长。

            if (!isDone()) {
                long start = System.currentTimeMillis();
                long deadline = start + tm;
                long now = start;

                lock.lock();

                try {
                    // The loop absorbs spurious wakeups and recomputes the remaining time on each
                    // pass.
                    while (!isDone() && now < deadline) {
                        doneCondition.await(deadline - now, TimeUnit.MILLISECONDS);

                        now = System.currentTimeMillis();
                    }
                } catch (InterruptedException e) {
                    // Interruption restores the flag and stops waiting; the call then fails below
                    // unless it finished in the meantime.
                    Thread.currentThread().interrupt();
                    logger.warn("Current thread is interrupted.");
                } finally {
                    lock.unlock();

                    // The parent is charged with the time this thread spent blocked here.
                    if (parent != null) {
                        parent.addChildCost(System.currentTimeMillis() - start);
                    }
                }

                if (!isDone()) { // 如等待结束，但调用没有最终结果则抛错
                    throw new RSFException(
                            "Wait " + (System.currentTimeMillis() - start) + " ms,but can not get result.");
                }
            }

            // 构建阻塞调用返回结果

            if (!(result instanceof Throwable)) {
                // The same mapping as invokeCallback, but thrown instead of passed to a callback.
                return NULL_RESULT == result ? null : (V) result;
            } else if (result instanceof ServiceException) {
                throw (ServiceException) result;
            } else if (result instanceof RSFException) {
                throw (RSFException) result;
            } else {
                throw new RSFException((Throwable) result);
            }
        }

        @Override
        public String getInvocationId() {
            return invocation.getId();
        }

        @Override
        public String getContract() {
            return invocation.getContract();
        }

        @Override
        public String getImplCode() {
            return invocation.getImplCode();
        }

        @Override
        public Service getService() {
            return service;
        }

        @Override
        public ServiceKey getServiceKey() {
            return invocation.getServiceKey();
        }

        @Override
        public long getLogInterval() {
            return service.getLogSpanInterval(invocation.getMethodId());
        }

        @Override
        public String getMethodName() {
            return invocation.getMethodName();
        }

        @Override
        public Class[] getArgTypes() {
            return invocation.makeParameterTypes();
        }

        @Override
        public String[] getArgTypesStr() {
            return invocation.getParameterTypes();
        }

        @Override
        public String getServiceMethodId() {
            return invocation.getServiceMethodId();
        }

        @Override
        public String getMethodId() {
            return invocation.getMethodId();
        }

        @Override
        public Calendar getInvokeStartTime() {
            return invokeStartTime;
        }

        @Override
        public Long getInvokeCostTime() {
            return invokeCostTime;
        }

        @Override
        public boolean invokeTimeout() {
            // A call with no cost yet counts as timed out, as does one whose cost exceeds the
            // total timeout.
            return getInvokeCostTime() == null || getInvokeCostTime() > getTotalTimeout();
        }

        @Override
        public Calendar getProviderReceivedTime() {
            return providerReceivedTime;
        }

        @Override
        public Long getWaitExecuteTime() {
            return waitExecuteTime;
        }

        @Override
        public Long getExecuteCostTime() {
            return executeCostTime;
        }

        @Override
        public Object[] getArguments() {
            return invocation.getArguments();
        }

        @Override
        public boolean invokeSuccess() {
            // ServiceException counts as success here, matching handlerResult, which marks such
            // attempts successful.
            return result != null && (!(result instanceof Throwable) || result instanceof ServiceException);
        }

        @Override
        public boolean failBecauseExceedActiveLimit() {
            return result != null && (result instanceof ExceedActiveLimitException);
        }

        @Override
        public boolean failBecauseExceedConcurrencyLimit() {
            // Besides a direct ResourceBusyException, a retry-limit failure counts when its
            // ExceedRetryLimitException reports that the concurrency threshold was exceeded.
            return result != null && (result instanceof ResourceBusyException
                    || (result instanceof ExceedRetryLimitException && ((ExceedRetryLimitException) result).exceedConcurrencyThreshold()));
        }

        @Override
        public boolean hasServiceException() {
            return result != null && result instanceof ServiceException;
        }

        @Override
        public boolean isIdempotent() {
            return invocation.isIdempotent();
        }

        @Override
        public Object getResult() {
            return NULL_RESULT == result ? null : result;
        }

        @Override
        public int getRequestTimes() {
            // Derived from the attempt counter, so it also counts attempts claimed by a retry even
            // if they stopped at the retry limit or on an already finished call.
            return index.get() + 1;
        }

        @Override
        public String getExecuteHost() {
            return executeHost;
        }
    }

    /**
     * started lets notifyCompleted skip cancelling jobs whose run has already begun.
     */
    public interface JobFuture {
        boolean started();

        void cancel();
    }

    /**
     * Unit of delayed work that schedule runs on the scheduler thread.
     */
    public interface Job {
        void doJob();
    }
}
