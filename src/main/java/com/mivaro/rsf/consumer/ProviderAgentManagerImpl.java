/*
 * Keeps one provider agent per host:port and groups them into a per-service list, rebuilding both
 * from repository service data, discovery results, host weights, app configs and the global
 * circuit-breaker config. refreshProviderAgents is the central path: it runs on init, from every
 * change listener it registers and every 10 seconds from a scheduler, always under the instance
 * lock. Agents that drop out of every service list are marked offline and only closed by
 * clearProviderAgents after the destroy delay, so a provider that reappears earlier keeps its
 * existing agent. The constructor picks the discovery implementation and prepares the shared TCP
 * client builder whose connect timeout follows the app configs.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.framework.commons.net.tcp.TcpClientBuilder;
import com.mivaro.framework.commons.net.tcp.TcpCoder;
import com.mivaro.framework.commons.net.tcp.TcpMessageHandler;
import com.mivaro.framework.commons.net.udp.UdpClientBuilder;
import com.mivaro.framework.commons.utils.NamedThreadFactory;
import com.mivaro.framework.commons.utils.SystemClock;
import com.mivaro.framework.scm.client.SCMClientImpl;
import com.mivaro.framework.scm.client.SCMListener;
import com.mivaro.framework.scm.client.SCMNode;
import com.mivaro.rsf.discovery.BusinessActivityManager;
import com.mivaro.rsf.discovery.CompositeServiceDiscovery;
import com.mivaro.rsf.discovery.DisasterProtectionDiscovery;
import com.mivaro.rsf.discovery.Listener;
import com.mivaro.rsf.discovery.LocalServiceDiscovery;
import com.mivaro.rsf.discovery.ServiceDiscovery;
import com.mivaro.rsf.discovery.ServiceDiscoveryImpl;
import com.mivaro.rsf.model.CircuitBreakerConfig;
import com.mivaro.rsf.model.HostWeights;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.repo.AppConfigsListener;
import com.mivaro.rsf.model.repo.HostWeightsListener;
import com.mivaro.rsf.model.repo.ServiceListener;
import com.mivaro.rsf.protocol.tcp.FastJsonInvocationMsgCoder;
import com.mivaro.rsf.protocol.tcp.FastJsonResultCoder;
import com.mivaro.rsf.protocol.tcp.HeartbeatCoder;
import com.mivaro.rsf.protocol.tcp.HessianInvocationMsgCoder;
import com.mivaro.rsf.protocol.tcp.HessianResultCoder;
import com.mivaro.rsf.protocol.tcp.KryoInvocationMsgCoder;
import com.mivaro.rsf.protocol.tcp.KryoResultCoder;
import com.mivaro.rsf.protocol.tcp.NettyChannelOptions;
import com.mivaro.rsf.protocol.tcp.TcpConstants;
import com.mivaro.rsf.serialization.SerializerFactory;
import com.mivaro.rsf.util.GlobalConfig;
import com.mivaro.rsf.util.PropertiesUtils;
import com.mivaro.rsf.util.ScheduledExecutor;
import com.mivaro.rsf.util.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 管理所有的ProviderAgent
 *
 */
public class ProviderAgentManagerImpl implements ProviderAgentManager, BusinessActivityManager {

    private static Logger logger = LoggerFactory.getLogger(ProviderAgentManagerImpl.class);

    /**
     * 86,400,000 ms; isBusinessActive treats an agent as active only if it was last chosen as a
     * candidate within this window.
     */
    private static final long ONE_DAY = 1000L * 60L * 60L * 24L;

    /**
     * Key of the SCM global config node whose value is parsed by parserCircuitBreakerConfig on
     * every refresh.
     */
    private static final String AGENT_CIRCUIT_BREAKER_CONFIG = "rsf.paCircuitBreaker";

    /**
     * Property read from each service's app configs and passed to every agent of that service as
     * its business idle timeout.
     */
    private static final String BUSINESS_IDLE_TIMEOUT_CONFIG = "agent.businessIdleTimeout";

    /**
     * Weight used when the host has no entry in the host weights; an explicit weight of 0 removes
     * the provider from the service list.
     */
    private static final int DEFAULT_WEIGHT = 5;

    /**
     * Used before clamping when the app configs carry no net.connectTimeout value.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 5000;

    private static final String CONNECT_TIMEOUT_PROP = "net.connectTimeout";

    private static final long DEFAULT_BUSINESS_IDLE_TIMEOUT = 20000L;

    /**
     * Builder prepared in the constructor and handed to every ProviderAgentImpl; the app-config
     * listener keeps changing its connect timeout after agents already exist.
     */
    private TcpClientBuilder clientBuilder;

    /**
     * Runs refreshProviderAgents then clearProviderAgents every 10 seconds.
     */
    private ScheduledExecutor scheduler;

    /**
     * Single-thread scheduler shared by all agents this class creates; shut down last in shutdown.
     */
    private ScheduledExecutor providerAgentScheduler;
    /**
     * All Provider-Agents, which key is host:port.
     */
    private Map<String, Pair> allAgents = new ConcurrentHashMap<>();

    /**
     * all Provider-Agents, which key is the service's key .
     */
    private ConcurrentMap<ServiceKey, ProviderAgents> serviceProviderAgents = new ConcurrentHashMap<>();

    /**
     * Services registered through initProviderAgents; nothing in this class removes keys, so each
     * refresh revisits every service ever initialised.
     */
    private CopyOnWriteArraySet<ServiceKey> serviceKeys = new CopyOnWriteArraySet<>();

    /**
     * Flipped once so the global circuit-breaker listener is registered only on the first refresh.
     */
    private AtomicBoolean globalCircuitBreakerMonitored = new AtomicBoolean(false);

    /**
     * add returning true marks the first time an app code is seen, which is when its host-weight
     * and app-config listeners are registered.
     */
    private CopyOnWriteArraySet<String> monitoredApps = new CopyOnWriteArraySet<>();

    /**
     * Same first-time guard per service key for the service and provider subscriptions.
     */
    private CopyOnWriteArraySet<ServiceKey> monitoredServices = new CopyOnWriteArraySet<>();

    /**
     * Synced in the constructor; its current value is read at the start of every refresh.
     */
    private SCMNode globalCircuitBreakerConfig;

    /**
     * Only created in repository mode, so it stays null with local discovery and shutdown checks
     * for that.
     */
    private ExecutorService discoveryExecutor;

    private ServiceDiscovery serviceDiscovery;

    private GlobalConfig globalConfig;

    private Repository repository;

    private DynamicProviderQualifierRepository dynamicProviderQualifierRepository;

    private SerializerFactory serializerFactory;

    private NettyChannelOptions nettyChannelOptions;
    /**
     * Circuit-breaker defaults: ring buffer size and failure-rate threshold for the closed and
     * half-open states, wait in open state, and concurrent calls allowed in half-open state.
     */
    private static final int CLIENT_RING_BUFFER_SIZE_IN_CLOSE_STATUS = 5;
    private static final int CLIENT_FAILURE_RATE_THRESHOLD_IN_CLOSE_STATUS = 50;
    private static final int CLIENT_RING_BUFFER_SIZE_IN_HALF_OPEN_STATUS = 3;
    private static final int CLIENT_FAILURE_RATE_THRESHOLD_IN_HALF_OPEN_STATUS = 50;
    private static final int CLIENT_WAIT_DURATION_IN_OPEN_STATE = 60000;
    private static final int CLIENT_MAX_CONCURRENT_EXECUTIONS_IN_HALF_OPEN_STATE = 1;

    protected ProviderAgentManagerImpl(Configuration configuration, SCMClientImpl scmClient,
                                       GlobalConfig globalConfig, ScheduledExecutor scheduledExecutor,
                                       Repository repository, ResponseHandler responseHandler,
                                       DynamicProviderQualifierRepository dynamicProviderQualifierRepository,
                                       TcpClientBuilder baseClientBuilder, UdpClientBuilder baseUdpClientBuilder,
                                       SerializerFactory serializerFactory) {
        this.globalConfig = globalConfig;
        this.nettyChannelOptions = new NettyChannelOptions(globalConfig);

        this.repository = repository;
        this.dynamicProviderQualifierRepository = dynamicProviderQualifierRepository;
        // Repository mode chains three discoveries, composite inside disaster protection inside
        // ServiceDiscoveryImpl, all sharing one executor and one lock.
        if (configuration.connectWithRepository()) {
            // One thread with an unbounded queue, so discovery events are handled one at a time in
            // submission order.
            discoveryExecutor = new ThreadPoolExecutor(
                    1, 1, 10, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new NamedThreadFactory("discoveryEventExecutor", true));
            ReentrantLock lock = new ReentrantLock();
            CompositeServiceDiscovery compositeServiceDiscovery = new CompositeServiceDiscovery(discoveryExecutor, lock,
                    scmClient, globalConfig);
            DisasterProtectionDiscovery disasterProtectionDiscovery = new DisasterProtectionDiscovery(discoveryExecutor,
                    scheduledExecutor, lock, compositeServiceDiscovery, globalConfig);
            serviceDiscovery = new ServiceDiscoveryImpl(discoveryExecutor, lock, disasterProtectionDiscovery, true,
                    globalConfig, baseClientBuilder, baseUdpClientBuilder);
        } else {
            serviceDiscovery = new LocalServiceDiscovery(configuration);
        }
        // Lets discovery call back into isBusinessActive to ask whether a provider carries
        // traffic.
        serviceDiscovery.setBusinessActivityManager(this);

        // Handlers and coders are added to the builder returned by copy() rather than to the base
        // builder passed in.
        TcpClientBuilder clientBuilder = baseClientBuilder.copy();
        // Heartbeat and response handlers, then coders for heartbeats and for Hessian, FastJson
        // and Kryo invocation and result messages.
        clientBuilder.addMessageHandler(new TcpMessageHandler[]{new HeartbeatMessageHandler()});
        clientBuilder.addMessageHandler(new TcpMessageHandler[]{new ResponseMessageHandler(responseHandler)});
        clientBuilder.addCoder(new TcpCoder[]{new HeartbeatCoder()});
        clientBuilder.addCoder(new TcpCoder[]{new HessianInvocationMsgCoder(serializerFactory)});
        clientBuilder.addCoder(new TcpCoder[]{new FastJsonInvocationMsgCoder(serializerFactory)});
        clientBuilder.addCoder(new TcpCoder[]{new KryoInvocationMsgCoder(serializerFactory)});
        clientBuilder.addCoder(new TcpCoder[]{new HessianResultCoder(serializerFactory)});
        clientBuilder.addCoder(new TcpCoder[]{new FastJsonResultCoder(serializerFactory)});
        clientBuilder.addCoder(new TcpCoder[]{new KryoResultCoder(serializerFactory)});
        clientBuilder.maxFrameLength(TcpConstants.MAX_MSG_SIZE);
        String configsStr = repository.getAppConfigs();
        int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        // A non-numeric net.connectTimeout makes Integer.valueOf throw, which ends the constructor
        // with that exception.
        if (StringUtils.isNotEmpty(configsStr)) {
            Properties properties = PropertiesUtils.fromString(configsStr);
            if (properties != null) {
                String str = properties.getProperty(CONNECT_TIMEOUT_PROP);
                if (StringUtils.isNotEmpty(str)) {
                    connectTimeout = Integer.valueOf(str);
                }
            }
        }
        // The configured value is clamped into the channel options' range before use.
        clientBuilder.connectTimeout(computeConnectTimeout(connectTimeout));
        // Re-reads the timeout on every app-config change; if the property is removed it falls
        // back to 5000 before clamping.
        repository.monitorAppConfigs(configsStr, new AppConfigsListener() {
            @Override
            public void onChanged(String newData) {
                int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
                if (StringUtils.isNotEmpty(newData)) {
                    Properties properties = PropertiesUtils.fromString(newData);
                    if (properties != null) {
                        String str = properties.getProperty(CONNECT_TIMEOUT_PROP);
                        if (StringUtils.isNotEmpty(str)) {
                            connectTimeout = Integer.valueOf(str);
                        }
                    }
                }
                clientBuilder.connectTimeout(computeConnectTimeout(connectTimeout));
            }
        });
        clientBuilder.readerIdle(nettyChannelOptions.getClientReaderIdle());
        this.clientBuilder = clientBuilder;

        globalCircuitBreakerConfig = scmClient.getGlobalConfig(AGENT_CIRCUIT_BREAKER_CONFIG);
        // Synced here so the first refresh already sees the stored circuit-breaker value.
        globalCircuitBreakerConfig.sync();

        providerAgentScheduler = new ScheduledExecutor(1, "ProviderAgentScheduler");

        scheduler = new ScheduledExecutor(1, "ProviderAgentManagerScheduler");
        // Refresh runs before clear in the same tick, so providers gone in this pass are marked
        // offline first; clear then only closes pairs offline longer than the destroy delay. The
        // Throwable catch keeps errors inside the task, where they are logged.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    refreshProviderAgents();
                    clearProviderAgents();
                } catch (Throwable ex) {
                    logger.error("Exception.", ex);
                }
            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    /**
     * @param provider 待判断的provider
     * @return 是否存在业务流量指向该provider
     */
    @Override
    public boolean isBusinessActive(Provider provider) {
        // Looked up by host:port, so a provider unknown to this manager counts as inactive.
        Pair pair = allAgents.get(provider.getHostPort());
        if (pair == null) {
            return false;
        }
        // 0 means the agent was never chosen; e.g. chosen 3 hours ago gives about 10,800,000 ms,
        // under ONE_DAY, so true.
        long lastTimeAsCandidate = pair.getAgent().getLastTimeAsCandidate();
        return lastTimeAsCandidate != 0 && SystemClock.getInstance().now() - lastTimeAsCandidate < ONE_DAY;
    }

    private int computeConnectTimeout(int timeout) {
        // Clamps into [min, max]; with min 1000 and max 10000, 500 becomes 1000 and 20000 becomes
        // 10000. If min exceeded max the result would be max.
        int min = nettyChannelOptions.getMinConnectTimeout();
        int max = nettyChannelOptions.getMaxConnectTimeout();
        timeout = Math.max(timeout, min);
        return Math.min(timeout, max);
    }

    @Override
    public void initProviderAgents(ServiceKey serviceKey) {
        // Added before refreshing so this pass already builds the service's list; a repeated key
        // is ignored by the set but still triggers a refresh.
        serviceKeys.add(serviceKey);
        refreshProviderAgents();
    }

    /**
     * Synchronized because the scheduler, discovery threads and repository listeners all call it;
     * the monitor is reentrant, so a listener firing during registration can call back in on the
     * same thread.
     */
    protected synchronized void refreshProviderAgents() {
        // The value read here is also passed to monitor as the current value when the global
        // listener is first registered.
        String configStr = globalCircuitBreakerConfig.getValue();
        CircuitBreakerConfig circuitBreakerConfig = parserCircuitBreakerConfig(configStr);
        // Collects every pair kept in this pass; anything in allAgents but not here is marked
        // offline in step 3.
        Map<String, Pair> newAllAgents = new HashMap<>();
        /*
         * 第1步,按照不同服务,分别收集服务数据并订阅变更
         */
        List<ServiceData> serviceDataList = new ArrayList<>();
        for (final ServiceKey serviceKey : serviceKeys) {
            ServiceData serviceData = new ServiceData();
            serviceData.serviceKey = serviceKey;
            final Service service = repository.getService(serviceKey);
            // A missing service is skipped: its existing entry in serviceProviderAgents is left as
            // it was, and its agents get marked offline unless another service still uses them.
            if (service == null) {
                logger.warn("Service {} not found.", serviceKey);
                continue;
            }
            serviceData.service = service;
            dynamicProviderQualifierRepository.register(serviceKey, service);
            String appCode = service.getAppCode();
            HostWeights hostWeights = repository.getHostWeights(appCode);
            serviceData.hostWeights = hostWeights;
            String appConfigs = repository.getAppConfigs(appCode);
            serviceData.appConfigs = appConfigs;
            List<Provider> providers = serviceDiscovery.getProviders(serviceKey);
            serviceData.providers = providers;
            // The providers fetched above are handed to subscribe as the current list; every
            // listener just reruns the full refresh.
            if (monitoredServices.add(serviceKey)) {
                /* Subscribe every service */
                repository.monitorService(serviceKey, service, new ServiceListener() {
                    @Override
                    public void onServiceChanged(ServiceKey serviceKey, Service newData, Service oldData) {
                        refreshProviderAgents();
                    }
                });
                /* Subscribe every provider */
                serviceDiscovery.subscribe(serviceKey, providers, new Listener() {
                    @Override
                    public void onChange(ServiceKey serviceKey, List<Provider> providers) {
                        refreshProviderAgents();
                    }
                });
            }
            if (monitoredApps.add(appCode)) {
                /* Subscribe every appCode */
                repository.monitorHostWeights(appCode, hostWeights, new HostWeightsListener() {
                    @Override
                    public void onChanged(String appCode, HostWeights oldData, HostWeights newData) {
                        refreshProviderAgents();
                    }
                });
                repository.monitorAppConfigs(appCode, appConfigs, new AppConfigsListener() {
                    @Override
                    public void onChanged(String newData) {
                        refreshProviderAgents();
                    }
                });
            }
            serviceDataList.add(serviceData);
        }
        /* global circuit breaker config */
        if (globalCircuitBreakerMonitored.compareAndSet(false, true)) {
            globalCircuitBreakerConfig.monitor(configStr, new SCMListener() {
                @Override
                public void execute(String oldValue, String newValue) {
                    refreshProviderAgents();
                }
            });
        }
        /*
         * 第2步,更新ProviderAgents
         */
        for (ServiceData data : serviceDataList) {
            // A non-numeric value makes Long.valueOf throw, which ends this refresh.
            long bizIdle = DEFAULT_BUSINESS_IDLE_TIMEOUT;
            if (StringUtils.isNotEmpty(data.appConfigs)) {
                Properties properties = PropertiesUtils.fromString(data.appConfigs);
                if (properties != null) {
                    String str = properties.getProperty(BUSINESS_IDLE_TIMEOUT_CONFIG);
                    if (StringUtils.isNotEmpty(str)) {
                        bizIdle = Long.valueOf(str);
                    }
                }
            }
            List<ProviderAgent> list = new ArrayList<>();
            for (Provider provider : data.providers) {
                // Only providers with the tcp schema get agents; others never appear in any list.
                if (!"tcp".equals(provider.getSchema())) {
                    continue; /* only need tcp */
                }
                int weight = getProviderWeight(provider.getHost(), data.hostWeights);
                /* skip the provider whose weight is zero */
                if (weight == 0) {
                    continue;
                }
                String hostPort = provider.getHostPort();
                // allAgents is checked first so a pair that is offline but not yet destroyed is
                // reused and revived; newAllAgents then covers a host:port already created for
                // another service in this same pass.
                Pair pair = allAgents.get(hostPort);
                if (pair == null) {
                    pair = newAllAgents.get(hostPort);
                }
                if (pair == null) {
                    ProviderAgent agent = new ProviderAgentImpl(provider, clientBuilder,
                            nettyChannelOptions.getClientCloseIdle(), providerAgentScheduler, serviceDiscovery);
                    pair = new Pair(agent);
                }
                ProviderAgent agent = pair.getAgent();
                // A host:port shared by services of different apps holds one agent, so the
                // settings of the last service processed in this pass are the ones it keeps.
                agent.setProvider(provider);
                agent.setBusinessIdleTimeout(bizIdle);
                agent.setCircuitBreakerConfig(circuitBreakerConfig);
                agent.setWeight(weight);
                list.add(agent);
                // Clears any offline mark so the pending destroy is cancelled.
                pair.markOnline();
                newAllAgents.put(hostPort, pair);
            }
            ProviderAgents old = serviceProviderAgents.get(data.serviceKey);
            List<ProviderAgent> oldMembers = (old == null) ? null : old.members();
            // Agent lists are compared as sets, ignoring order; if the new list is empty and no
            // old entry exists the sets are equal, so no entry is stored and getProviderAgents
            // keeps returning null.
            if (!new HashSet<>(list).equals(
                    (oldMembers == null) ? Collections.EMPTY_SET : new HashSet<>(oldMembers))) {
                // 当新旧的agents列表不相同时，替换
                serviceProviderAgents.put(data.serviceKey, new ProviderAgentsImpl(list));
                logger.info("ProviderAgents of service {} has replaced,old is {},new is {}.",
                        data.serviceKey, oldMembers, list);
            } else {
                // Same agents but possibly new weights or configs, so the cached match results are
                // rebuilt instead of replacing the list.
                if (old != null) {
                    // 如果agents列表没有变化，但weight变化了，需要更新match缓存
                    old.refreshMatchCache();
                }
            }
        }
        /*
        * 第3步, 将下线的pair标记为下线
        */
        for (Map.Entry<String, Pair> entry : allAgents.entrySet()) {
            String hostPort = entry.getKey();
            Pair pair = entry.getValue();
            // markOffline keeps the first offline time, so repeated refreshes do not push the
            // destroy moment further away.
            if (!newAllAgents.containsKey(hostPort)) {
                pair.markOffline();
            }
        }
        /*
        * 第4步,将newAllAgents内的agent添加到allAgents中
        */
        allAgents.putAll(newAllAgents);
    }

    /**
     * Synchronized with refresh so a pair cannot be revived between the needDestroy check and its
     * removal.
     */
    private synchronized void clearProviderAgents() {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Pair> entry : allAgents.entrySet()) {
            String hostPort = entry.getKey();
            Pair pair = entry.getValue();
            if (pair.needDestroy()) {
                keys.add(hostPort);
                // A failing close is logged and the key is still removed, so the pair is not
                // retried.
                try {
                    pair.getAgent().close();
                    logger.info("ProviderAgent {} has been closed.", pair.getAgent());
                } catch (Throwable ex) {
                    logger.error("ProviderAgent " + pair.getAgent() + " close fail.", ex);
                }
            }
        }
        // Keys are removed after the loop, once every due pair has been closed.
        for (String key : keys) {
            allAgents.remove(key);
        }
    }

    private int getProviderWeight(String host, HostWeights hostWeights) {
        // Host missing from the weights map gives 5; a host mapped to 0 gives 0 and is then
        // skipped by refresh.
        Integer value = DEFAULT_WEIGHT;
        if (hostWeights != null) {
            Map<String, Integer> data = hostWeights.getData();
            if (data != null) {
                Integer v = data.get(host);
                if (v != null) {
                    value = v;
                }
            }
        }
        return value;
    }

    @Override
    public ProviderAgents getProviderAgents(ServiceKey serviceKey) {
        // Null for a service that was never initialised or whose list never held an agent.
        return serviceProviderAgents.get(serviceKey);
    }

    @Override
    public synchronized void shutdown() {
        // Discovery stops first so no further change callbacks arrive, then its executor and the
        // refresh scheduler are stopped before agents are closed.
        serviceDiscovery.shutdown();
        if (discoveryExecutor != null) {
            shutdownExecutor(discoveryExecutor);
        }
        scheduler.shutdown();
        for (Pair pair : allAgents.values()) {
            pair.getAgent().close();
        }
        // Members of every service list are closed as well as the agents held in allAgents.
        for (ProviderAgents providerAgents : serviceProviderAgents.values()) {
            if (providerAgents == null) {
                continue;
            }
            for (ProviderAgent agent : providerAgents.members()) {
                agent.close();
            }
        }
        // Stopped last because the agents closed above were created with this scheduler.
        providerAgentScheduler.shutdown();
    }

    private void shutdownExecutor(ExecutorService executorService) {
        try {
            executorService.shutdown();
            // Waits up to 5 seconds, then forces shutdown and logs how many queued tasks were
            // dropped.
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                logger.warn("Executor did not terminate in the specified time.");
                List<Runnable> droppedTasks = executorService.shutdownNow();
                logger.warn("Executor was abruptly shut down. " + droppedTasks.size()
                        + " tasks will not be executed.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Wraps an agent with its offline timestamp; -1 means online, any other value is when it first
     * went offline.
     */
    private class Pair {

        private ProviderAgent agent;

        /**
         * Volatile because refresh and the scheduler thread read and write it.
         */
        private volatile long offlineTime = -1;

        Pair(ProviderAgent agent) {
            this.agent = agent;
        }

        ProviderAgent getAgent() {
            return agent;
        }

        void markOffline() {
            // Only the first call records the time; later calls while still offline keep it.
            if (offlineTime == -1) {
                offlineTime = System.currentTimeMillis();
            }
        }

        void markOnline() {
            offlineTime = -1;
        }

        boolean needDestroy() {
            // With the default delay, a pair offline at T is destroyed only once more than
            // 86,400,000 ms have passed since T.
            return (offlineTime != -1)
                    && (System.currentTimeMillis() - offlineTime) > getDestroyDelay();
        }
    }

    private static final String DESTROY_DELAY_PROP = "agent.destroyDelay";

    private static final long DEFAULT_DESTROY_DELAY = 1000L * 60L * 60L * 24L;

    private long getDestroyDelay() {
        // Re-read from the global config on each call, so a changed agent.destroyDelay applies on
        // the next sweep; a non-numeric value makes Long.valueOf throw.
        Properties properties = globalConfig.parseProperties();
        String value = properties.getProperty(DESTROY_DELAY_PROP);
        return StringUtils.isNotEmpty(value) ? Long.valueOf(value) : DEFAULT_DESTROY_DELAY;
    }

    /**
     * Per-service snapshot gathered in step 1 of refresh and consumed in step 2.
     */
    private class ServiceData {

        ServiceKey serviceKey;

        Service service;

        HostWeights hostWeights;

        String appConfigs;

        List<Provider> providers;
    }

    public CircuitBreakerConfig parserCircuitBreakerConfig(String propertiesStr) {
        int ringBufferSizeInClose = CLIENT_RING_BUFFER_SIZE_IN_CLOSE_STATUS;
        int failRateInClose = CLIENT_FAILURE_RATE_THRESHOLD_IN_CLOSE_STATUS;
        int ringBufferSizeInHalfOpen = CLIENT_RING_BUFFER_SIZE_IN_HALF_OPEN_STATUS;
        int failRateInHalfOpen = CLIENT_FAILURE_RATE_THRESHOLD_IN_HALF_OPEN_STATUS;
        int duration = CLIENT_WAIT_DURATION_IN_OPEN_STATE;
        int maxConcurrent = CLIENT_MAX_CONCURRENT_EXECUTIONS_IN_HALF_OPEN_STATE;
        try {
            Properties properties = this.parseProperties(propertiesStr);
            // Value form is size,rate: failureThresholdInClose=10,40 gives ring buffer 10 and
            // failure rate 40; a value without exactly two comma-separated parts is ignored and
            // defaults remain.
            String failureThresholdInClose = (String) properties.get("failureThresholdInClose");
            if (StringUtils.isNotEmpty(failureThresholdInClose)) {
                String[] array = StringUtils.split(failureThresholdInClose, ",");
                if (array != null && array.length == 2) {
                    ringBufferSizeInClose = Integer.valueOf(array[0].trim()).intValue();
                    failRateInClose = Integer.valueOf(array[1].trim()).intValue();
                }
            }
            String failureThresholdInHalfOpen = (String) properties.get("failureThresholdInHalfOpen");
            if (StringUtils.isNotEmpty(failureThresholdInHalfOpen)) {
                String[] array = StringUtils.split(failureThresholdInHalfOpen, ",");
                if (array != null && array.length == 2) {
                    ringBufferSizeInHalfOpen = Integer.valueOf(array[0].trim()).intValue();
                    failRateInHalfOpen = Integer.valueOf(array[1].trim()).intValue();
                }
            }
            String durationStr = (String) properties.get("duration");
            if (StringUtils.isNotEmpty(durationStr)) {
                duration = Integer.valueOf(durationStr.trim()).intValue();
            }
            String maxStr = (String) properties.get("maxConcurrentInHalfOpenState");
            if (StringUtils.isNotEmpty(maxStr)) {
                maxConcurrent = Integer.valueOf(maxStr.trim()).intValue();
            }
        } catch (Exception ex) {
            logger.error("Exception", ex);
            ringBufferSizeInClose = CLIENT_RING_BUFFER_SIZE_IN_CLOSE_STATUS;
            failRateInClose = CLIENT_FAILURE_RATE_THRESHOLD_IN_CLOSE_STATUS;
            ringBufferSizeInHalfOpen = CLIENT_RING_BUFFER_SIZE_IN_HALF_OPEN_STATUS;
            failRateInHalfOpen = CLIENT_FAILURE_RATE_THRESHOLD_IN_HALF_OPEN_STATUS;
            duration = CLIENT_WAIT_DURATION_IN_OPEN_STATE;
            maxConcurrent = CLIENT_MAX_CONCURRENT_EXECUTIONS_IN_HALF_OPEN_STATE;
        }
        // Argument order puts the open-state duration between the closed-state and half-open-state
        // values.
        return new CircuitBreakerConfig(ringBufferSizeInClose, failRateInClose, duration, ringBufferSizeInHalfOpen,
                failRateInHalfOpen, maxConcurrent);
    }

    private Properties parseProperties(String value) {
        Properties properties = new Properties();
        // Null or empty input yields empty Properties, so every circuit-breaker value stays at its
        // default.
        if (StringUtils.isNotEmpty(value)) {
            try {
                properties.load(new StringReader(value));
            } catch (Exception e) {
                logger.error("Parse properties error.", e);
                // Rethrown unchecked so parserCircuitBreakerConfig's catch falls back to defaults.
                throw new RuntimeException(e);
            }
        }
        return properties;
    }
}
