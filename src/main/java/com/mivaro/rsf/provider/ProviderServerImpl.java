/*
 * Assembles and runs the provider side of the RPC framework. The constructor builds configuration,
 * repository, registration, request handling and statistics from one SCM properties file. It also
 * configures a Netty TCP server with heartbeat and invocation handlers, the serialization coders,
 * a preferred port and idle closing. Services must be registered before start(), which launches
 * TCP, then a heartbeat-only UDP server on the same port number, and publishes one Provider record
 * listing every registered key. stop() withdraws registration, waits a grace period and then shuts
 * components down, and the stop flag it sets first silences heartbeat replies.
 */
package com.mivaro.rsf.provider;

import com.alibaba.fastjson.parser.ParserConfig;
import com.mivaro.framework.commons.net.tcp.CloseConnectionIdleListener;
import com.mivaro.framework.commons.net.tcp.TcpCoder;
import com.mivaro.framework.commons.net.tcp.TcpConnection;
import com.mivaro.framework.commons.net.tcp.TcpIdleListener;
import com.mivaro.framework.commons.net.tcp.TcpMessageHandler;
import com.mivaro.framework.commons.net.tcp.TcpServer;
import com.mivaro.framework.commons.net.tcp.TcpServerBuilder;
import com.mivaro.framework.commons.net.tcp.netty.NettyTcpServerBuilder;
import com.mivaro.framework.commons.net.udp.UdpByteBuffer;
import com.mivaro.framework.commons.net.udp.UdpCoder;
import com.mivaro.framework.commons.net.udp.UdpConnection;
import com.mivaro.framework.commons.net.udp.UdpMessageHandler;
import com.mivaro.framework.commons.net.udp.UdpServer;
import com.mivaro.framework.commons.net.udp.UdpServerBuilder;
import com.mivaro.framework.commons.net.udp.netty.NettyUdpServerBuilder;
import com.mivaro.framework.scm.client.SCMClientFactory;
import com.mivaro.framework.scm.client.SCMClientImpl;
import com.mivaro.framework.scm.client.SCMConfiguration;
import com.mivaro.framework.statistics.VersionStatistics;
import com.mivaro.rsf.discovery.ServiceRegister;
import com.mivaro.rsf.discovery.ServiceRegisterImpl;
import com.mivaro.rsf.model.Communication;
import com.mivaro.rsf.model.Protocol;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.repo.ModelRepository;
import com.mivaro.rsf.model.repo.ZKModelRepository;
import com.mivaro.rsf.protocol.tcp.FastJsonInvocationMsgCoder;
import com.mivaro.rsf.protocol.tcp.FastJsonResultCoder;
import com.mivaro.rsf.protocol.tcp.Heartbeat;
import com.mivaro.rsf.protocol.tcp.HeartbeatCoder;
import com.mivaro.rsf.protocol.tcp.HessianInvocationMsgCoder;
import com.mivaro.rsf.protocol.tcp.HessianResultCoder;
import com.mivaro.rsf.protocol.tcp.KryoInvocationMsgCoder;
import com.mivaro.rsf.protocol.tcp.KryoResultCoder;
import com.mivaro.rsf.protocol.tcp.MyProtocol;
import com.mivaro.rsf.protocol.tcp.NettyChannelOptions;
import com.mivaro.rsf.protocol.tcp.TcpConstants;
import com.mivaro.rsf.serialization.SerializerFactory;
import com.mivaro.rsf.statistic.ProviderStatisticService;
import com.mivaro.rsf.statistic.ProviderStatisticServiceImpl;
import com.mivaro.rsf.util.Environment;
import com.mivaro.rsf.util.GlobalConfig;
import com.mivaro.rsf.util.LDCHelper;
import com.mivaro.rsf.util.NetUtils;
import com.mivaro.rsf.util.ScheduledExecutor;
import com.mivaro.rsf.util.StringUtils;
import com.mivaro.rsf.util.ThreadDumper;
import com.mivaro.rsf.util.VersionUtils;
import com.mivaro.rsf.util.WarningService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ProviderServer实现
 *
 */
public class ProviderServerImpl implements ProviderServer {
    private static Logger logger = LoggerFactory.getLogger(ProviderServerImpl.class);

    private TcpServer transport;

    private UdpServer udpServer;

    private SCMClientImpl scmClient;

    private GlobalConfig globalConfig;

    private Repository repository;

    private WarningService warningService;

    private RequestHandler requestHandler;

    private ServiceRegistry serviceRegistry;

    private ServiceRegister serviceRegister;

    private ScheduledExecutor globalScheduler;

    private ProviderStatisticService providerStatisticService;

    /**
     * Set by the first start() call even when no service is registered, which blocks all later
     * register calls and further starts.
     */
    private volatile AtomicBoolean start = new AtomicBoolean(false);

    /**
     * Set by the first stop() call and also read by both heartbeat handlers.
     */
    private volatile AtomicBoolean stop = new AtomicBoolean(false);

    static {
        // Runs once per class load and changes fastjson's global parser config for the whole JVM,
        // enabling autoType and adding LinkedCaseInsensitiveMap to its accept list.
        ParserConfig.getGlobalInstance().setAutoTypeSupport(true);
        ParserConfig.getGlobalInstance()
                .addAccept("org.springframework.util.LinkedCaseInsensitiveMap");
        VersionStatistics.reportVersion(ProviderServerImpl.class);
    }

    public ProviderServerImpl(String scmPropertiesFile) {    
        // One-thread scheduler shared by the request handler and the statistics service; stop()
        // shuts it down last.
        globalScheduler = new ScheduledExecutor(1, "providerGlobalScheduler");
        // The cast requires the factory to return an SCMClientImpl, otherwise it throws
        // ClassCastException; stop() releases the same client with SCMClientFactory.destroy.
        scmClient = (SCMClientImpl) SCMClientFactory.getSCMClient(scmPropertiesFile);

        SCMConfiguration scmConfiguration = SCMConfiguration.getInstance(scmPropertiesFile);
        // modelRepository is used only by the ThreadDumper built below.
        ModelRepository modelRepository = ZKModelRepository
                .getInstance(scmConfiguration, scmClient);
        globalConfig = new GlobalConfig(scmConfiguration, scmClient);
        GlobalConfig ldcConfig = new GlobalConfig(scmConfiguration, scmClient, "ldc.config");
        LDCHelper ldcHelper = new LDCHelper(ldcConfig);
        ConfigurationImpl configuration = new ConfigurationImpl(scmClient, globalConfig);
        repository = new SmartRepository(scmConfiguration, scmClient, configuration);
        warningService = new WarningService(globalConfig, scmClient);
        serviceRegistry = new ServiceRegistryImpl(scmClient, repository,
                configuration);
        serviceRegister = new ServiceRegisterImpl(configuration, scmClient, globalConfig);
        ThreadDumper threadDumper = new ThreadDumper(modelRepository, scmClient.getAppCode());

        TcpServerBuilder serverBuilder = new NettyTcpServerBuilder();
        // The inner handler answers heartbeat messages directly, while invocations go to the
        // InvocationMsgHandler added below.
        serverBuilder.addMessageHandler(
                new TcpMessageHandler[]{new HeartbeatTcpMessageHandler()});
        requestHandler = new RequestHandlerImpl(scmClient, repository,
                configuration, globalConfig, globalScheduler, warningService,
                threadDumper, serviceRegistry, ldcHelper);

        // Created before the InvocationMsgHandler, which hands it to every request context it
        // builds.
        providerStatisticService = new ProviderStatisticServiceImpl(globalConfig,
                globalScheduler,
                scmClient.getAppCode());
        serverBuilder.addMessageHandler(new TcpMessageHandler[]{
                new InvocationMsgHandler(repository,
                        providerStatisticService, requestHandler)});

        SerializerFactory serializerFactory = new SerializerFactory();
        // The heartbeat coder comes first, then one invocation coder and one result coder for each
        // of Hessian, FastJson and Kryo, matching the three result types InRequestContextImpl can
        // write.
        serverBuilder.addCoder(new TcpCoder[]{new HeartbeatCoder()});
        serverBuilder
                .addCoder(new TcpCoder[]{new HessianInvocationMsgCoder(serializerFactory)});
        serverBuilder
                .addCoder(new TcpCoder[]{new FastJsonInvocationMsgCoder(serializerFactory)});
        serverBuilder
                .addCoder(new TcpCoder[]{new KryoInvocationMsgCoder(serializerFactory)});
        serverBuilder.addCoder(new TcpCoder[]{new HessianResultCoder(serializerFactory)});
        serverBuilder.addCoder(new TcpCoder[]{new FastJsonResultCoder(serializerFactory)});
        serverBuilder.addCoder(new TcpCoder[]{new KryoResultCoder(serializerFactory)});

        serverBuilder.maxFrameLength(TcpConstants.MAX_MSG_SIZE);

        Map<String, Communication> communications = repository.getCommunications();
        int startingPort = MyProtocol.DEFAULT_STARTING_PORT;
        List<Integer> ports = new ArrayList<Integer>();

        // The preferred port is the lowest starting port among MyProtocol communications: starting
        // ports 9100 and 9000 sort to [9000, 9100], giving 9000. Other protocols are ignored, and
        // with none DEFAULT_STARTING_PORT is kept.
        for (Communication communication : communications.values()) {
            Protocol protocol = communication.getProtocol();
            if (protocol instanceof MyProtocol) {
                int port = ((MyProtocol) protocol).getStartingPort();
                ports.add(port);
            }
        }
        if (!ports.isEmpty()) {
            Collections.sort(ports);
            startingPort = ports.get(0);
        }

        // This is only a preference; start() reads the bound port back from transport.getPort().
        serverBuilder.preferPort(startingPort);
        //服务端读空闲设置
        NettyChannelOptions nco = new NettyChannelOptions(globalConfig);
        // The reader idle time comes from global config, and CloseConnectionIdleListener is
        // attached to the idle event.
        serverBuilder.readerIdle(nco.getServerReaderIdle());
        serverBuilder.addEventListener(new TcpIdleListener[]{new CloseConnectionIdleListener()});
        transport = serverBuilder.build();
    }

    /**
     * Builds a UDP server on the TCP port number that only decodes and answers heartbeats.
     */
    private UdpServer buildUdpServer(int port) {
        UdpServerBuilder serverBuilder = new NettyUdpServerBuilder();
        serverBuilder.preferPort(port);
        serverBuilder.addCoder(new UdpCoder[]{
                new HeartbeatUdpCoder()});
        serverBuilder.addMessageHandler(new UdpMessageHandler[]{
                new HeartbeatUdpMessageHandler()});
        return serverBuilder.build();
    }

    @Override
    public void register(Object serviceImplObject) {
        checkServerStart();
        serviceRegistry.register(serviceImplObject);
    }

    @Override
    public void register(Object serviceImplObject, Class serviceImplClass) {
        checkServerStart();
        serviceRegistry.register(serviceImplObject, serviceImplClass);
    }

    @Override
    public void register(ServiceKey serviceKey, Object serviceImplObject) {
        checkServerStart();
        serviceRegistry.register(serviceKey, serviceImplObject);
    }

    @Override
    public void register(ServiceKey serviceKey, Object serviceImplObject, Class serviceImplClass) {
        checkServerStart();
        serviceRegistry.register(serviceKey, serviceImplObject, serviceImplClass);
    }

    /**
     * Guards every register overload, so registration is accepted only while start has not been
     * called.
     */
    private void checkServerStart() {
        if (start.get()) {
            throw new IllegalStateException("Server has start.");
        }
    }

    @Override
    public Object getRegisteredServiceObject(ServiceKey serviceKey) {
        return serviceRegistry.getRegisteredServiceObject(serviceKey);
    }

    @Override
    public Map<ServiceKey, Object> getRegisteredServiceObjects() {
        return serviceRegistry.getRegisteredServiceObjects();
    }

    @Override
    public void start() {
        // Only the first call proceeds; later calls do nothing, including after an early return
        // for no services.
        if (start.compareAndSet(false, true)) {
            Map<ServiceKey, Object> registeredServices = serviceRegistry
                    .getRegisteredServiceObjects();
            // Without services neither server starts and udpServer stays null, which stop() checks
            // for.
            if (registeredServices.keySet().isEmpty()) {
                logger.warn("No registered service,do't start transport and will return.");
                return;
            }
            transport.start();
            // The actual bound port, used for both the UDP server and the Provider record.
            int port = transport.getPort();
            udpServer = buildUdpServer(port);
            udpServer.start();

            String rsfVersion = VersionUtils.getVersion();
            String ldc = Environment.getLDC();
            String region = Environment.getProviderRegion();
            String group = Environment.getProviderGroup();
            // The Provider record advertises protocol "tcp", the local host, the bound port, the
            // LDC, region and group from Environment, the framework version and the start time.
            Provider provider = new Provider("tcp",
                    NetUtils.getLocalHost(), port, ldc, region, group,
                    rsfVersion, System.currentTimeMillis());
            // One registration call covers all registered service keys.
            serviceRegister.register(provider, registeredServices.keySet());
        }
    }

    @Override
    public void stop() {
        // Only the first stop() runs the sequence, and it does not check whether start() ran.
        if (stop.compareAndSet(false, true)) {
            logger.info("ProviderServer stop begin.");
            // Registration is withdrawn before the grace sleep, giving in-flight requests time to
            // complete before request handling and the network close.
            serviceRegister.shutdown();  //关闭服务注册
            long shutdownWait = getShutdownWaitTime();
            logger.info("Provider server will wait {} ms to shutdown gracefully.", shutdownWait);
            try {
                // An interrupt or other exception during the sleep is swallowed and shutdown
                // continues at once.
                Thread.sleep(shutdownWait);
            } catch (Exception ex) {

            }
            // The remaining order is request execution, TCP, UDP, statistics, warnings, repository
            // updates and the SCM client, then the shared scheduler the other components use.
            requestHandler.shutdown();  //关闭请求执行
            transport.stop();    //关闭网络
            // 未注册服务时start()不会创建udpServer
            if (udpServer != null) {
                udpServer.stop();
            }
            providerStatisticService.shutdown();  //关闭统计上报
            warningService.shutdown();  //关闭告警服务
            repository.shutdown();   //关闭信息更新
            SCMClientFactory.destroy(scmClient);
            globalScheduler.shutdown();  //关闭定时任务
            logger.info("ProviderServer stop end.");
        }
    }

    private long getShutdownWaitTime() {
        Properties properties = globalConfig.parseProperties();
        String value = properties.getProperty("provider.shutdownWaitTime");
        // Reads provider.shutdownWaitTime in milliseconds: "3000" gives 3000, and an empty or
        // absent value gives 10000. A non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        return StringUtils.isNotEmpty(value) ? Long.valueOf(value) : (10 * 1000);
    }

    /**
     * Replies to each TCP heartbeat with Heartbeat.RESPONSE until the stop flag is set, after
     * which heartbeats get no reply; write errors are only logged.
     */
    private class HeartbeatTcpMessageHandler implements TcpMessageHandler {

        private Logger logger = LoggerFactory.getLogger(HeartbeatTcpMessageHandler.class);

        @Override
        public Class getMessageClass() {
            return Heartbeat.class;
        }

        @Override
        public void handle(TcpConnection connection, Object message) throws Exception {
            if (stop.get()) {
                return;
            }
            try {
                connection.write(Heartbeat.RESPONSE);
            } catch (Exception ex) {
                logger.error("Tcp Heartbeat response error.", ex);
            }
        }
    }

    /**
     * Behaves the same for UDP heartbeats, with errors going to the outer class logger.
     */
    private class HeartbeatUdpMessageHandler implements UdpMessageHandler {
        @Override
        public Class getMessageClass() {
            return Heartbeat.class;
        }

        @Override
        public void handle(UdpConnection connection, Object message) throws Exception {
            if (stop.get()) {
                return;
            }
            try {
                connection.write(Heartbeat.RESPONSE);
            } catch (Exception ex) {
                logger.error("Udp Heartbeat response error.", ex);
            }
        }
    }

    /**
     * UDP heartbeat coder whose wire form is one byte carrying the heartbeat type.
     */
    private class HeartbeatUdpCoder implements UdpCoder {
        @Override
        public byte getCode() {
            return 3;
        }

        @Override
        public Class getMessageClass() {
            return Heartbeat.class;
        }

        @Override
        public void encode(Object msg, UdpByteBuffer out) throws Exception {
            Heartbeat heartbeat = (Heartbeat) msg;
            out.writeByte(heartbeat.getType());
        }

        @Override
        public Object decode(UdpByteBuffer in) throws Exception {
            // Any byte other than TYPE_REQUEST decodes as RESPONSE.
            return (in.readByte() == Heartbeat.TYPE_REQUEST) ? Heartbeat.REQUEST
                    : Heartbeat.RESPONSE;
        }
    }
}
