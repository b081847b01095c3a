package com.mivaro.rsf.consumer;

import com.mivaro.framework.commons.circuitBreaker.CircuitBreaker;
import com.mivaro.framework.commons.net.CoderException;
import com.mivaro.framework.commons.net.NetException;
import com.mivaro.framework.commons.net.tcp.TcpClient;
import com.mivaro.framework.commons.net.tcp.TcpClientBuilder;
import com.mivaro.framework.commons.net.tcp.TcpConnection;
import com.mivaro.framework.commons.net.tcp.TcpConnectionFuture;
import com.mivaro.framework.commons.net.tcp.TcpConnectionListener;
import com.mivaro.framework.commons.net.tcp.TcpIdleListener;
import com.mivaro.framework.commons.utils.SystemClock;
import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.discovery.ServiceDiscovery;
import com.mivaro.rsf.model.CircuitBreakerConfig;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.Serialization;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.protocol.tcp.FastJsonInvocationMsg;
import com.mivaro.rsf.protocol.tcp.Heartbeat;
import com.mivaro.rsf.protocol.tcp.HessianInvocationMsg;
import com.mivaro.rsf.protocol.tcp.InvocationMsg;
import com.mivaro.rsf.protocol.tcp.KryoInvocationMsg;
import com.mivaro.rsf.provider.ResourceBusyException;
import com.mivaro.rsf.statistic.Request;
import com.mivaro.rsf.util.ScheduledExecutor;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProviderAgentImpl implements ProviderAgent {

    private Logger logger = LoggerFactory.getLogger(ProviderAgentImpl.class);

    /**
     * Passed to every breaker made by buildCircuitBreaker as its failure conditions.
     */
    private static final List<Class> FAIL_CONDITIONS = Arrays.asList(ResourceBusyException.class, TimeoutException.class, CommunicateException.class);
    /**
     * Initial length of the three index-addressed arrays and the slack added when one grows:
     * asking for index 12 on a length-10 array grows it to 22.
     */
    private static final int ARRAY_STEP_SIZE = 10;

    /**
     * provider信息
     */
    private volatile Provider provider;
    /**
     * 熔断数据结构配置
     */
    private volatile CircuitBreakerConfig circuitBreakerConfig;
    /**
     * 注意：一个方法一个熔断器，按方法对应的index存放  好处：不用每次从map中取值
     */
    private volatile CircuitBreaker[] circuitBreakers = new CircuitBreaker[ARRAY_STEP_SIZE];
    /**
     * Guards growth and replacement of circuitBreakers; lookups first read the volatile array
     * reference without it.
     */
    private final Lock cbLock = new ReentrantLock();

    /**
     * 每个方法对应的活跃数
     */
    private volatile AtomicInteger[] actives = new AtomicInteger[ARRAY_STEP_SIZE];
    /**
     * Guards growth of actives and is also held by getTotalActiveNum while summing.
     */
    private final Lock activeLock = new ReentrantLock();

    /**
     * 权重
     */
    private volatile Integer weight;
    /**
     * 路由条件匹配的缓存 下标: 路由条件索引  value：是否匹配
     */
    private volatile Boolean[] qualifyMatchCache = new Boolean[ARRAY_STEP_SIZE];
    /**
     * Guards growth and reset of qualifyMatchCache.
     */
    private final Lock matchCacheLock = new ReentrantLock();

    private ScheduledExecutor scheduler;
    private ServiceDiscovery serviceDiscovery;

    /**
     * Values <= 0 turn the feature off: a non-positive bizIdleTimeout stops the idle task chain,
     * and a non-positive closeIdleTimeout means read idleness only triggers heartbeats.
     */
    private volatile long bizIdleTimeout = -1L;
    private volatile long closeIdleTimeout = -1L;

    /**
     * Null means no connection; set in send and connect, cleared by closeConnection and by the
     * inactive and connect-failure listeners.
     */
    private volatile TcpClient client;
    /**
     * Non-null while a BusinessIdleTask run is pending; setBusinessIdleTimeout only schedules when
     * it is null, so at most one task chain is started from there.
     */
    private volatile ScheduledFuture idleFuture = null;
    /**
     * Read side is held while writing through the client; write side while building, clearing or
     * closing it, and for each idle task run.
     */
    private ReentrantReadWriteLock connectionLock = new ReentrantReadWriteLock();

    private TcpClientBuilder clientBuilder;
    /**
     * Updated by send and connect; BusinessIdleTask measures idleness from this value.
     */
    private volatile long lastRequestTime;
    private final TcpConnectionListener inactiveListener;
    private final TcpConnectionListener notifyUnavailableInactiveListener;
    private final TcpConnectionListener connectingFailedListener;
    private TcpIdleListener idleListener;
    private Runnable businessIdleTask;
    /**
     * cached hash code
     */
    private volatile int hash = 0;

    /**
     * Only stored and returned here.
     */
    private volatile long lastTimeAsCandidate = 0;
    /**
     * Flipped to true once by close(); send and connect check it before building a client.
     */
    private AtomicBoolean close = new AtomicBoolean(false);

    public ProviderAgentImpl(Provider provider, TcpClientBuilder clientBuilder,
                             long closeIdleTimeout, ScheduledExecutor scheduler,
                             ServiceDiscovery serviceDiscovery) {
        // The provider field is still null here, so setProvider always resets the match cache to
        // an empty array of the same length.
        setProvider(provider);
        this.clientBuilder = clientBuilder;
        this.scheduler = scheduler;
        this.serviceDiscovery = serviceDiscovery;
        this.closeIdleTimeout = closeIdleTimeout;

        // Created once so the same instances are attached to every client built, which lets
        // closeConnection remove the notifier by identity.
        inactiveListener = new ConnectionInactiveListener();
        notifyUnavailableInactiveListener = new NotifyUnavailableCloseListener();
        connectingFailedListener = new ConnectingFailedListener();
        idleListener = new ReadIdleListener();
        businessIdleTask = new BusinessIdleTask();

    }

    @Override
    public int hashCode() {
        // The identity hash from Object is cached; if it is zero it is simply recomputed each
        // call, giving the same value.
        int h = hash;
        if (h == 0) {
            h = super.hashCode();
            hash = h;
        }
        return h;
    }

    @Override
    public String toString() {
        return "ProviderAgent-" + this.provider.getHostPort();
    }

    @Override
    public void setBusinessIdleTimeout(long idleTimeout) {
        //线程安全 使用读写锁
        this.connectionLock.writeLock().lock();
        try {
            // Setting the same value again returns early, so no extra task is scheduled.
            if (this.bizIdleTimeout == idleTimeout) {
                return;
            }
            this.bizIdleTimeout = idleTimeout;
            // A task is scheduled only when none is pending; changing a positive timeout to zero
            // leaves the pending task, which on its next run sees the non-positive value, clears
            // idleFuture and stops. With 30000 the first check runs 30 s later.
            if (idleTimeout > 0 && this.idleFuture == null && this.scheduler != null) {
                this.idleFuture = this.scheduler.schedule(this.businessIdleTask,
                        idleTimeout, TimeUnit.MILLISECONDS);
            }
        } finally {
            this.connectionLock.writeLock().unlock();
        }

    }

    @Override
    public long getBusinessIdleTimeout() {
        return bizIdleTimeout;
    }

    @Override
    public void setCircuitBreakerConfig(CircuitBreakerConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("Config can not be null.");
        }
        //配置是否变化
        boolean change = ObjectUtils.notEqual(this.circuitBreakerConfig, config);
        this.circuitBreakerConfig = config;
        if (change) {
            // Breakers are rebuilt lazily with the new config by getCircuitBreaker; breakers
            // already handed to callers keep the old settings.
            clearCircuitBreakers();
        }

    }


    @Override
    public Provider getProvider() {
        return this.provider;
    }

    @Override
    public boolean match(ProviderQualification providerQualification) {
        int index = providerQualification.getIndex();
        //查询缓存
        Boolean[] cache = this.qualifyMatchCache;
        // Fast path without the lock: a hit needs an array long enough and a non-null slot.
        if (cache.length > index) {
            Boolean result = cache[index];
            if (result != null) {
                return result;
            }
        }
        matchCacheLock.lock();
        try {
            // Re-checked under the lock because another thread may have grown the array or filled
            // the slot since the fast path.
            if (this.qualifyMatchCache.length <= index) {
                this.qualifyMatchCache = Arrays.copyOf(this.qualifyMatchCache,
                        index + ARRAY_STEP_SIZE);
            }
            Boolean result = this.qualifyMatchCache[index];
            if (result != null) {
                return result;
            }
            //匹配
            result = providerQualification.match(this.provider);
            this.qualifyMatchCache[index] = result;
            return result;

        } finally {
            matchCacheLock.unlock();
        }

    }


    @Override
    public void setProvider(Provider provider) {
        Provider old = this.provider;
        this.provider = provider;
        // When the new provider is _equals to the old one, the cached match results stay valid.
        if (old != null && old._equals(provider)) {
            return;
        }
        matchCacheLock.lock();
        try {
            // Keeps the length but drops every cached result, since they were computed against the
            // old provider.
            this.qualifyMatchCache = new Boolean[this.qualifyMatchCache.length];
        } finally {
            matchCacheLock.unlock();
        }
    }

    @Override
    public Integer getWeight() {
        return weight;
    }

    @Override
    public void setWeight(int weight) {
        this.weight = weight;
    }

    @Override
    public CircuitBreaker getCircuitBreaker(ServiceKey serviceKey, String methodId, int serviceMethodIndex) {
        CircuitBreaker[] cb = this.circuitBreakers;
        // Same double-checked pattern as match: lock-free read first, then grow, re-check and
        // build under cbLock.
        if (cb.length > serviceMethodIndex) {
            CircuitBreaker circuitBreaker = cb[serviceMethodIndex];
            if (circuitBreaker != null) {
                return circuitBreaker;
            }
        }
        this.cbLock.lock();
        try {
            if (this.circuitBreakers.length <= serviceMethodIndex) {
                this.circuitBreakers = Arrays.copyOf(this.circuitBreakers, serviceMethodIndex + ARRAY_STEP_SIZE);
            }
            CircuitBreaker circuitBreaker = circuitBreakers[serviceMethodIndex];
            if (circuitBreaker != null) {
                return circuitBreaker;
            }
            // buildCircuitBreaker reads every setting from the config, so setCircuitBreakerConfig
            // must have been called before the first breaker is built.
            circuitBreaker = buildCircuitBreaker(serviceKey, methodId, this.circuitBreakerConfig);
            circuitBreakers[serviceMethodIndex] = circuitBreaker;
            return circuitBreaker;
        } finally {
            cbLock.unlock();
        }

    }


    private void clearCircuitBreakers() {
        this.cbLock.lock();
        try {
            // Same length, all slots empty, so each method gets a fresh breaker on its next
            // lookup.
            this.circuitBreakers = new CircuitBreaker[this.circuitBreakers.length];
        } finally {
            cbLock.unlock();
        }
    }

    /**
     * 构建熔断器
     *
     * @param serviceKey 服务key
     * @param methodId   方法id
     * @param config     配置
     * @return 熔断器
     */
    private CircuitBreaker buildCircuitBreaker(ServiceKey serviceKey, String methodId, CircuitBreakerConfig config) {
        CircuitBreaker.Builder builder = new CircuitBreaker.Builder();
        // The name combines host:port, service key and method id, so each breaker is distinct per
        // provider and method.
        builder.name("PACB-" + this.provider.getHostPort() + ":" + serviceKey + "/" + methodId);
        builder.ringBufferSizeInClosedState(config.getRingBufferSizeInClosedState());
        builder.failureRateThresholdInClosedState(config.getFailureRateThresholdInClosedState());
        builder.waitDurationInOpenState(config.getWaitDurationInOpenState());
        builder.ringBufferSizeInHalfOpenState(config.getRingBufferSizeInHalfOpenState());
        builder.failureRateThresholdInHalfOpenState(config.getFailureRateThresholdInHalfOpenState());
        // Half-open state is always enabled regardless of config.
        builder.hasHalfOpenState(true);
        builder.maxConcurrentExecutionsInHalfOpenState(config.getMaxConcurrentExecutionsInHalfOpenState());
        builder.failureConditions(FAIL_CONDITIONS);
        return builder.build();
    }


    private long getTotalActiveNum() {
        long num = 0;
        this.activeLock.lock();
        try {
            // Null slots are methods never counted yet and add nothing; the sum is used by
            // closeConnection to avoid closing while requests are in flight.
            for (AtomicInteger active : actives) {
                if (active == null) {
                    continue;
                }
                num += active.get();
            }
        } finally {
            this.activeLock.unlock();
        }
        return num;
    }

    @Override
    public int getActiveRequests(int serviceMethodIndex) {
        // Creates the counter if the slot is empty, so an index never seen before returns 0 and
        // occupies a slot afterwards.
        return _getActiveRequests(serviceMethodIndex).get();
    }

    /**
     * 没有则新建
     *
     * @param serviceMethodIndex 方法索引
     * @return 方法对应的活跃数
     */
    private AtomicInteger _getActiveRequests(int serviceMethodIndex) {
        AtomicInteger[] as = this.actives;
        if (as.length > serviceMethodIndex) {
            AtomicInteger atomicInteger = as[serviceMethodIndex];
            if (atomicInteger != null) {
                return atomicInteger;
            }
        }
        this.activeLock.lock();
        try {
            // Grows with slack past the requested index, then re-checks the slot since another
            // thread may have created it first.
            if (this.actives.length <= serviceMethodIndex) {
                this.actives = Arrays.copyOf(this.actives, serviceMethodIndex + ARRAY_STEP_SIZE);
            }
            AtomicInteger element = this.actives[serviceMethodIndex];
            if (element != null) {
                return element;
            }
            element = new AtomicInteger();
            this.actives[serviceMethodIndex] = element;
            return element;
        } finally {
            this.activeLock.unlock();
        }

    }

    @Override
    public void incActiveRequests(int serviceMethodIndex) {
        _getActiveRequests(serviceMethodIndex).incrementAndGet();
    }

    @Override
    public void decActiveRequests(int serviceMethodIndex) {
        _getActiveRequests(serviceMethodIndex).decrementAndGet();
    }

    private TcpConnectionListener newConnectionListener(
            final ExecutionContext context, final int index) {
        // The request trace is captured when the listener is created, before the write is
        // attempted.
        final Request requestTrace = context.getRequest(index);
        return new TcpConnectionListener() {

            @Override
            public void complete(TcpConnectionFuture future) {
                if (future.isSuccess()) {
                    //连接
                    TcpClient client = (TcpClient) future.connection();
                    //计算 请求发送到连接完成之间的耗时
                    long waitConnectionCost = (client.getConnectCompleteTime() > requestTrace
                            .getRequestSendTime()) ? (client.getConnectCompleteTime() - requestTrace
                            .getRequestSendTime()) : 0;
                    requestTrace.setWaitForConnectionCost(waitConnectionCost);

                    //请求写入时间
                    requestTrace.setRequestFlushTime(System.currentTimeMillis());
                    Invocation invocation = context.getInvocation();
                    //日志打印
                    if (ProviderAgentImpl.this.logger.isDebugEnabled() || !invocation.isIdempotent()) {
                        ProviderAgentImpl.this.logger.info(
                                "Request has send successfully,id:{},index:{}", invocation.getId(), index);
                    }
                } else {
                    Throwable cause = future.cause();
                    // An encoding failure leaves the connection open and is reported as an
                    // RSFException.
                    if (cause != null && cause instanceof CoderException) {
                        context.handlerException(index, new RSFException("Request encode fail.", cause));
                    } else {
                        //网络异常
                        TcpConnection conn = future.connection();
                        ProviderAgentImpl.this.logger.error("Request write fail,channel " + conn
                                + " will be closed", cause);
                        // Any other write failure closes the connection and reports a
                        // CommunicateException wrapping the cause.
                        conn.close();
                        //封装异常
                        context.handlerException(index, new CommunicateException(cause));
                    }

                }
            }

        };
    }

    private void closeConnection(boolean force) {
        // Callers hold the write side of connectionLock; a non-forced close only happens when the
        // summed active counters are zero or less.
        if (force || getTotalActiveNum() <= 0) {
            if (this.client != null) {
                //移除非活跃连接上监听
                this.client.removeInactiveListener(this.notifyUnavailableInactiveListener);
                logger.info("Client {} of providerAgent will be closed,force is {}.", this.client, force);
                this.client.close();
                this.client = null;
            }
        }
    }

    private TcpClient buildAndConnect() {
        //tcp客户端构造器
        TcpClientBuilder cb = this.clientBuilder.copy();
        cb.host(this.provider.getHost());
        cb.port(this.provider.getPort());
        //构建
        TcpClient c = cb.build();
        // Listeners are attached before connect is called so a connection that fails or goes
        // inactive is already observed.
        c.addInactiveListener(this.inactiveListener);
        c.addInactiveListener(this.notifyUnavailableInactiveListener);
        //idle监听
        c.addIdleListener(this.idleListener);
        //连接
        c.connect(this.connectingFailedListener);
        return c;
    }

    @Override
    public void setLastTimeAsCandidate(long time) {
        this.lastTimeAsCandidate = time;
    }

    @Override
    public long getLastTimeAsCandidate() {
        return this.lastTimeAsCandidate;
    }

    @Override
    public void send(ExecutionContext context, int index) {
        Request requestTrace = context.getRequest(index);
        requestTrace.setClient(this.provider.getHostPort());
        requestTrace.setRequestSendTime(System.currentTimeMillis());
        this.connectionLock.readLock().lock();
        // Taken after the read lock, so a concurrent idle task, which holds the write side, sees
        // either the old or the new time consistently with the client it checks.
        this.lastRequestTime = SystemClock.getInstance().now();
        TcpClient currentClient = this.client;
        // Upgrade: the read lock is released before taking the write lock, so the null check is
        // repeated since another thread may have built the client meanwhile.
        if (currentClient == null) {
            this.connectionLock.readLock().unlock();
            this.connectionLock.writeLock().lock();
            try {
                if (this.client == null) {
                    // After close(), the request fails without a connection; the return leaves
                    // with only the write lock held, which the inner finally releases.
                    if (this.close.get()) {
                        context.handlerException(index, new CommunicateException("Provider agent has closed."));
                        return;
                    } else {
                        this.client = buildAndConnect();
                    }
                }
                currentClient = this.client;
                // Downgrade: the read lock is taken before the write lock is released, so no other
                // thread can clear or close the client between building and writing.
                this.connectionLock.readLock().lock();
            } finally {
                this.connectionLock.writeLock().unlock();
            }
        }
        try {
            Object msgObject = createInvocationMsg(context, index);
            //写入发送数据
            currentClient.write(msgObject, newConnectionListener(context, index));
        } catch (Throwable ne) {
            currentClient.close();
            context.handlerException(index, new CommunicateException(ne));
        } finally {
            this.connectionLock.readLock().unlock();
        }

    }


    private Object createInvocationMsg(ExecutionContext context, int index) {
        //将调用信息和请求索引封装到消息对象中
        InvocationMsg msg = new InvocationMsg(context.getInvocation(), index);
        //序列化种类
        Serialization serialization = context.getSerialization();
        Object result;
        //不同序列化处理方式  封装不同对象
        switch (serialization) {
            case HESSIAN:
                result = new HessianInvocationMsg(msg);
                break;
            case KRYO:
                result = new KryoInvocationMsg(msg);
                break;
            case JSON:
                result = new FastJsonInvocationMsg(msg);
                break;
            default:
                // Thrown out to send, whose catch turns it into a CommunicateException for this
                // index.
                throw new RSFException("Invalid serialization:" + serialization);
        }
        return result;
    }


    @Override
    public boolean connect() {
        this.connectionLock.readLock().lock();
        this.lastRequestTime = SystemClock.getInstance().now();
        TcpClient currentClient = this.client;
        if (currentClient == null) {
            this.connectionLock.readLock().unlock();
            this.connectionLock.writeLock().lock();
            try {
                if (this.client == null) {
                    // After close() no client is built and false is returned; the inner finally
                    // releases the write lock.
                    if (this.close.get()) {
                        return false;
                    } else {
                        this.client = buildAndConnect();
                    }
                }
                currentClient = this.client;
                this.connectionLock.readLock().lock();
            } finally {
                this.connectionLock.writeLock().unlock();
            }
        }
        // Releases the read lock taken either at the start or during the downgrade.
        this.connectionLock.readLock().unlock();

        // Reports the client's state at this moment.
        return currentClient.isActive();
    }

    @Override
    public boolean inFreeStatus() {
        // True before first use and after the client has been cleared by an idle close, failure or
        // inactivity.
        return this.client == null;
    }

    @Override
    public void close() {
        // compareAndSet makes the shutdown run only once even with concurrent callers.
        if (this.close.compareAndSet(false, true)) {
            this.connectionLock.writeLock().lock();
            try {
                if (this.idleFuture != null) {
                    // cancel(false) does not interrupt a run already in progress; that run then
                    // sees the close flag and stops rescheduling.
                    this.idleFuture.cancel(false);
                }
                // Forced, so the connection is closed even with active requests.
                closeConnection(true);
            } finally {
                this.connectionLock.writeLock().unlock();
            }
        }
    }

    @Override
    public boolean connected() {
        // One read of the volatile field, so the null check and isActive use the same client.
        TcpClient current = this.client;
        return current != null && current.isActive();
    }



    private class ConnectionInactiveListener implements TcpConnectionListener {

        @Override
        public void complete(TcpConnectionFuture future) {
            ProviderAgentImpl.this.connectionLock.writeLock().lock();
            try {
                // Only the current client is cleared, so an older connection going inactive does
                // not drop a newer one; the connection is closed either way.
                if (future.connection() == ProviderAgentImpl.this.client) {
                    ProviderAgentImpl.this.client = null;
                }
                ProviderAgentImpl.this.logger.info(
                        "Client {} has inactive,will be closed.", future.connection());
                //关闭非活跃连接
                future.connection().close();
            } finally {
                ProviderAgentImpl.this.connectionLock.writeLock().unlock();
            }
        }
    }

    private class NotifyUnavailableCloseListener implements TcpConnectionListener {

        @Override
        public void complete(TcpConnectionFuture future) {
            if (ProviderAgentImpl.this.serviceDiscovery != null) {
                //通知服务发现该provider不可用
                ProviderAgentImpl.this.serviceDiscovery.notifyUnavailable(provider);
            }
        }

    }

    private class ConnectingFailedListener implements TcpConnectionListener {

        @Override
        public void complete(TcpConnectionFuture future) {
            // Successful connects are ignored.
            if (!future.isSuccess()) {
                ProviderAgentImpl.this.connectionLock.writeLock().lock();
                try {
                    if (future.connection() == client) {
                        client = null;
                    }
                    ProviderAgentImpl.this.logger.info(
                            "Client {} connect fail,will be closed.", future.connection());
                    future.connection().close();
                } finally {
                    ProviderAgentImpl.this.connectionLock.writeLock().unlock();
                }
                // Called after the write lock is released to report the provider unavailable.
                ProviderAgentImpl.this.notifyUnavailableInactiveListener.complete(future);
            }
        }

    }


    private class ReadIdleListener implements TcpIdleListener {

        @Override
        public void idleTriggered(TcpConnection connection, int idleType) {
            long currentTime = SystemClock.getInstance().now();
            //读空闲
            if (idleType == 0) {
                // With closeIdleTimeout 60000 and the last read 70000 ms ago, the connection is
                // closed; with the last read 40000 ms ago, a heartbeat request is sent instead.
                if (closeIdleTimeout > 0 && currentTime - connection.getLastReadTime() > closeIdleTimeout) {
                    logger.info("Client {} has lost heartbeat for {}(ms),will be closed.",
                            connection, closeIdleTimeout);
                    connection.close();
                } else {
                    try {
                        connection.write(Heartbeat.REQUEST,
                                new TcpConnectionListener() {

                                    @Override
                                    public void complete(TcpConnectionFuture future) {
                                        // A failed heartbeat write closes the connection.
                                        if (!future.isSuccess()) {
                                            logger.info(
                                                    "Client {} send heartbeat fail,will be closed.",
                                                    future.connection());
                                            future.connection().close();
                                        }
                                    }

                                }
                        );
                    } catch (NetException e) {
                        logger.info(
                                "Client {} send heartbeat occur NetException,will be closed.",
                                connection);
                        connection.close();
                    }
                }
            }
        }

    }

    private class BusinessIdleTask implements Runnable {

        @Override
        public void run() {
            ProviderAgentImpl.this.connectionLock.writeLock().lock();
            try {
                // A closed agent or a non-positive timeout ends the chain and clears idleFuture,
                // so setBusinessIdleTimeout can start a new one.
                if (ProviderAgentImpl.this.close.get()
                        || ProviderAgentImpl.this.bizIdleTimeout <= 0) {
                    ProviderAgentImpl.this.idleFuture = null;
                    return;
                }
                long currentTime = SystemClock.getInstance().now();
                // Time left until idle: with bizIdleTimeout 30000 and the last request 10000 ms
                // ago, nextDelay is 20000 and the task checks again then.
                long nextDelay = ProviderAgentImpl.this.bizIdleTimeout
                        - (currentTime - ProviderAgentImpl.this.lastRequestTime);
                if (nextDelay <= 0) {
                    // Non-forced, so the connection stays open while any active counter is above
                    // zero; the next check follows a full timeout later.
                    closeConnection(false);
                    ProviderAgentImpl.this.idleFuture = ProviderAgentImpl.this.scheduler.schedule(this,
                            ProviderAgentImpl.this.bizIdleTimeout, TimeUnit.MILLISECONDS);
                } else {
                    ProviderAgentImpl.this.idleFuture = ProviderAgentImpl.this.scheduler.schedule(this,
                            nextDelay, TimeUnit.MILLISECONDS);

                }
            } finally {
                ProviderAgentImpl.this.connectionLock.writeLock().unlock();
            }
        }

    }

}
