/*
 * Builds and owns the consumer-side runtime. The constructor creates the Netty event loops, SCM
 * client, configuration, repository, statistics, limiting, breaker and the shared executor in
 * dependency order, then schedules a periodic report of the services in use. getService goes
 * through getServiceAgent, which creates one agent per ServiceKey on first use and caches it: a
 * plain agent in the PRD environment, a mock agent elsewhere. Every agent shares the single
 * executor and provider agent manager built here. destroy tears everything down once, in a fixed
 * order that ends with the event loops.
 */
package com.mivaro.rsf.consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.mivaro.framework.commons.net.tcp.TcpClientBuilder;
import com.mivaro.framework.commons.net.tcp.netty.NettyTcpClientBuilder;
import com.mivaro.framework.commons.net.udp.netty.NettyUdpClientBuilder;
import com.mivaro.framework.scm.client.SCMClient;
import com.mivaro.framework.scm.client.SCMClientFactory;
import com.mivaro.framework.scm.client.SCMClientImpl;
import com.mivaro.framework.scm.client.SCMConfiguration;
import com.mivaro.framework.statistics.VersionStatistics;
import com.mivaro.rsf.consumer.balance.LoadBalancerFactory;
import com.mivaro.rsf.mock.MockServiceAgent;
import com.mivaro.rsf.model.Consumer;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.repo.ModelRepository;
import com.mivaro.rsf.model.repo.ZKModelRepository;
import com.mivaro.rsf.serialization.SerializerFactory;
import com.mivaro.rsf.statistic.ConsumerStatisticService;
import com.mivaro.rsf.statistic.ConsumerStatisticServiceImpl;
import com.mivaro.rsf.util.Environment;
import com.mivaro.rsf.util.GlobalConfig;
import com.mivaro.rsf.util.LDCHelper;
import com.mivaro.rsf.util.NamedThreadFactory;
import com.mivaro.rsf.util.NetUtils;
import com.mivaro.rsf.util.ProcessUtils;
import com.mivaro.rsf.util.ScheduledExecutor;
import com.mivaro.rsf.util.StringUtils;
import com.mivaro.rsf.util.ThreadDumper;
import com.mivaro.rsf.util.VersionUtils;
import com.mivaro.rsf.util.WarningService;

import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 消费者上下文,全局
 */
public class ConsumerContextImpl implements ConsumerContext {
    
    private static Logger logger = LoggerFactory.getLogger(ConsumerContextImpl.class);
    
    /**
     * Named logger that receives only the JSON consumed-services report written by the scheduled
     * task in the constructor.
     */
    private static Logger statLogger = LoggerFactory.getLogger("rsf.statistic");
    
    // 序列化和反序列化
    static {
        ParserConfig.getGlobalInstance().setAutoTypeSupport(true);
        ParserConfig.getGlobalInstance().addAccept("org.springframework.util.LinkedCaseInsensitiveMap");
        // Runs once, when the class loads, before any instance is built.
        VersionStatistics.reportVersion(ConsumerContextImpl.class);
    }

    /**
     * Static, so every context instance wraps its agents with the same proxy factory.
     */
    private static ProxyFactory proxyFactory = new JdkProxyFactory();

    // 全局调度器
    private ScheduledExecutor globalScheduler;
    
    // SCM客户端
    private SCMClientImpl scmClient;
    
    // ServiceAgent 缓存
    private final ConcurrentHashMap<ServiceKey, ServiceAgent> agents = new ConcurrentHashMap<ServiceKey, ServiceAgent>();
    
    // 全局配置
    private GlobalConfig globalConfig;
    
    // 消费者信息
    private Consumer me;

    // Provider Agent管理器
    private ProviderAgentManager providerAgentManager;

    // 统计
    private ConsumerStatisticService statisticService;
    
    // 通用线程池服务
    private CommonExecutorService commonExecutorService;
    
    // 执行上下文
    private ExecutionContextContainer contextContainer;
    
    /**
     * One handler instance, shared by the provider agent manager, the executor and any mock agents
     * created here.
     */
    private ResponseHandler responseHandler;
    
    // Provider信息仓库
    private Repository repository;
    
    // 流控
    private ActiveLimitService activeLimitService;
    
    // 熔断
    private CircuitBreakerService circuitBreakerService;
    
    // 告警
    private WarningService warningService;
    
    /**
     * The single executor that every ServiceAgent from createServiceAgent delegates to.
     */
    private Executor executor;
    
    // 上次上报调用接口列表的时间
    private AtomicLong lastReportTime = new AtomicLong();
    
    /**
     * Shared by every TCP client built from baseTcpClientBuilder, and shut down only at the very
     * end of destroy.
     */
    private EventLoopGroup tcpEventLoopGroup;
    private EventLoopGroup udpEventLoopGroup;
    /**
     * Template builder already bound to tcpEventLoopGroup; DisposableExecutor copies it before
     * adding handlers, so this instance keeps only the event-loop setting.
     */
    private TcpClientBuilder baseTcpClientBuilder;

    private SerializerFactory serializerFactory;
    
    /**
     * Flips to true on the first destroy call, so later calls do nothing.
     */
    private AtomicBoolean destroy = new AtomicBoolean(false);

    public ConsumerContextImpl(String scmPropertiesFile) {
        // Zero asks Netty for its default thread count.
        tcpEventLoopGroup  = new NioEventLoopGroup(0, new NamedThreadFactory("client.worker", true));
        
        // Every 60 seconds, after a first 60-second delay, logs the pooled allocator's used direct
        // memory in KB; for example, 2097152 bytes logs as 2048KB. The task runs on one loop of
        // this group, so it stops when the group shuts down.
        tcpEventLoopGroup.next().scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                logger.info("Netty client occupied direct memory {}KB",
                        PooledByteBufAllocator.DEFAULT.metric().usedDirectMemory() / 1024L);
            }
        }, 60L, 60L, TimeUnit.SECONDS);
        
        // The UDP loop group has a fixed four threads.
        udpEventLoopGroup = new NioEventLoopGroup(4, new NamedThreadFactory("client.udp.worker", true));
        
        TcpClientBuilder nettyTcpClientBuilder = new NettyTcpClientBuilder();
        ((NettyTcpClientBuilder)nettyTcpClientBuilder).eventLoopGroup(tcpEventLoopGroup);
        this.baseTcpClientBuilder = nettyTcpClientBuilder;
        
        // Not kept as a field; it is used only by the provider agent manager below.
        NettyUdpClientBuilder baseUdpClientBuilder = new NettyUdpClientBuilder();
        baseUdpClientBuilder.eventLoopGroup(udpEventLoopGroup);
        
        // 序列化
        this.serializerFactory = new SerializerFactory();
        
        // The configuration and the SCM client come from the same properties file, and most
        // services below take both.
        SCMConfiguration configuration = SCMConfiguration.getInstance(scmPropertiesFile);
        
        // One thread is shared by statistics, the context container, active limiting, the provider
        // agent manager, the executor and the report task, so their periodic jobs run one after
        // another.
        this.globalScheduler = new ScheduledExecutor(1, "consumerGlobalScheduler");
        
        this.scmClient = (SCMClientImpl) SCMClientFactory.getSCMClient(scmPropertiesFile);
        
        // Used only to build the ThreadDumper below.
        ModelRepository modelRepository = ZKModelRepository.getInstance(configuration, scmClient);
        
        this.repository = new SmartRepository(configuration, scmClient);
        
        this.globalConfig = new GlobalConfig(configuration, scmClient);

        // A second config, keyed "ldc.config", that reaches the executor only through LDCHelper.
        GlobalConfig ldcConfig = new GlobalConfig(configuration, scmClient, "ldc.config");
        LDCHelper ldcHelper = new LDCHelper(ldcConfig);
        
        // 消费者信息
        this.me = new Consumer(ProcessUtils.getProcessId(), NetUtils.getLocalHost(),
                scmClient.getAppCode(), Environment.getLDC(), Environment.getConsumerRegion(),
                Environment.getConsumerGroup(), VersionUtils.getVersion());
        // 上报统计
        this.statisticService = new ConsumerStatisticServiceImpl(globalConfig, globalScheduler, me);
        
        this.warningService = new WarningService(globalConfig, scmClient);
        
        ThreadDumper threadDumper = new ThreadDumper(modelRepository, scmClient.getAppCode());
        
        this.commonExecutorService = new CommonExecutorServiceImpl(repository, threadDumper);

        this.contextContainer = new ExecutionContextContainerImpl(globalScheduler);
        
        this.activeLimitService = new ActiveLimitServiceImpl(globalConfig, globalScheduler, me, warningService, scmClient);
        
        this.circuitBreakerService = new CircuitBreakerServiceImpl();
        
        // The same instance goes to both the provider agent manager and
        // ProviderQualifierAggregator.
        DynamicProviderQualifierRepository dynamicProviderQualifierRepository = new DynamicProviderQualifierRepositoryImpl();
        
        this.responseHandler = new ResponseHandlerImpl(contextContainer, statisticService);
        
        // Provider Agent管理器
        this.providerAgentManager = new ProviderAgentManagerImpl(Configuration.getInstance(), 
                scmClient, globalConfig, globalScheduler, repository, responseHandler, dynamicProviderQualifierRepository, baseTcpClientBuilder, baseUdpClientBuilder, serializerFactory);

        // Combines the repository with the dynamic qualifiers into the one qualifier the executor
        // uses.
        ProviderQualifier providerQualifier = new ProviderQualifierAggregator(repository, dynamicProviderQualifierRepository);
        
        LoadBalancerFactory loadBalancerFactory = new LoadBalancerFactory(repository);
        // 执行器
        this.executor = new ExecutorImpl(statisticService, commonExecutorService, contextContainer, responseHandler, repository, activeLimitService,
                circuitBreakerService, warningService, providerAgentManager, loadBalancerFactory, providerQualifier, scmClient, globalScheduler, serializerFactory, ldcHelper, me);
        
        // Checks every 30 seconds, but logs only once the configured interval has passed. With the
        // 60000 ms default and lastReportTime starting at 0, the first run at 30 s reports and
        // stores its time. The run 30 s later is skipped, and the one after that reports again.
        globalScheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    long interval = getReportInterval();
                    long current = System.currentTimeMillis();
                    long value = lastReportTime.get();
                    if(current - value < interval) {
                        return;
                    }
                    // Only the caller whose compare-and-set succeeds goes on to log, so a given
                    // timestamp yields at most one report.
                    if(!lastReportTime.compareAndSet(value, current)) {
                        return;
                    }
                    // This check comes after the timestamp update, so a round with no agents still
                    // pushes the next attempt a full interval later.
                    if(agents.isEmpty()) {
                        return;
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", "consumeServices");
                    jsonObject.put("system", me.getAppCode());
                    jsonObject.put("host", me.getHost());
                    jsonObject.put("ldc", me.getLdc());
                    jsonObject.put("region", me.getRegion());
                    jsonObject.put("group", me.getGroup());
                    jsonObject.put("version", me.getVersion());
                    jsonObject.put("processId", me.getProcess());
                    jsonObject.put("time", System.currentTimeMillis());
                    JSONArray servicesJA = new JSONArray();
                    // Takes each cached ServiceKey once; agents added while the loop is running
                    // may or may not be included.
                    for(ServiceKey serviceKey : agents.keySet()) {
                        servicesJA.add(serviceKey.toString());
                    }
                    jsonObject.put("services", servicesJA);
                    statLogger.info(jsonObject.toString());
                } catch(Throwable e) {
                    logger.error("Exception", e);
                }
            }
        }, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * Reads consumeServices.reportInterval in milliseconds, and falls back to 60000 when the value
     * is missing or empty. A non-numeric value throws NumberFormatException, which the report task
     * catches.
     */
    private long getReportInterval() {
        Properties properties = this.globalConfig.parseProperties();
        String value = properties.getProperty("consumeServices.reportInterval");
        return StringUtils.isNotEmpty(value) ? Long.valueOf(value) : 60000;
    }

    /**
     * The agent is fetched or created first, then wrapped in a JDK proxy of the caller's expected
     * type.
     */
    @Override
    public <T> T getService(ServiceKey serviceKey) {
        ServiceAgent serviceAgent = getServiceAgent(serviceKey);
        return proxyFactory.getProxy(serviceAgent);
    }

    /**
     * The lock-free lookup serves the common cached case. The second lookup inside the lock makes
     * sure concurrent first calls for one key create and store a single agent.
     */
    @Override
    public ServiceAgent getServiceAgent(ServiceKey key) {
        ServiceAgent agent = agents.get(key);
        if(agent != null) {
            return agent;
        }
        synchronized(agents) {
            agent = agents.get(key);
            if(agent == null) {
                agent = createServiceAgent(key);
                agents.put(key, agent);
            }
        }
        return agent;
    }

    /**
     * Compares the SCM client's environment with PRD: production gets ServiceAgentImpl over the
     * shared executor, and every other environment gets MockServiceAgent, which is also given this
     * context and the base TCP builder.
     */
    private ServiceAgent createServiceAgent(ServiceKey key) {
        if (SCMClient.Environment.PRD.equals(scmClient.getEnvironment())) {
            return new ServiceAgentImpl(providerAgentManager, executor, key);
        } else {
            return new MockServiceAgent(providerAgentManager, executor, statisticService, commonExecutorService, contextContainer, responseHandler, repository, activeLimitService,
                    circuitBreakerService, warningService, scmClient, globalScheduler, serializerFactory, key, this, baseTcpClientBuilder);
        }
    }

    @Override
    public void destroy() {
        // The compare-and-set lets only the first caller run the shutdown sequence.
        if(destroy.compareAndSet(false, true)) {
            logger.info("ConsumerContext destroy start.");
            // The executor goes first, before the services it was built with.
            this.executor.destroy();
            this.commonExecutorService.shutdown();
            this.providerAgentManager.shutdown();
            this.statisticService.shutdown();
            this.warningService.shutdown();
            this.repository.shutdown();
            SCMClientFactory.destroy(this.scmClient);
            this.globalScheduler.shutdown();
            // The event loops close last, after the provider agent manager whose TCP and UDP
            // builders are bound to them.
            this.tcpEventLoopGroup.shutdownGracefully();
            this.udpEventLoopGroup.shutdownGracefully();
            logger.info("ConsumerContext destroy end.");
        }
    }

}
