package com.mivaro.rsf.e2e;

import com.mivaro.rsf.consumer.ProviderAgentImpl;
import com.mivaro.rsf.consumer.ServiceLocator;
import com.mivaro.rsf.discovery.ProviderCheckerImpl;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.repo.ZKModelRepository;
import com.mivaro.rsf.provider.ServicePublisher;
import com.mivaro.rsf.support.Logs;
import com.mivaro.rsf.support.Providers;
import com.mivaro.rsf.support.Providers.Relay;
import com.mivaro.rsf.support.TestHosts;
import example.Greeter;
import example.GreeterImpl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J8 health checks and J25 connections. The consumer knows the provider only through two relays, registered
 * in the V2 registry as a 2.3.0 provider (UDP ping) and a 2.2.0 one (TCP ping), which the tests take down,
 * bring up or silence.
 */
public class HealthCheckTest {

    private static final ServiceKey GREETER = new ServiceKey(Greeter.class.getName(), "v1");

    // no renewal of the real provider's registration; retries of an unhealthy provider after 0.3-3.3 s;
    // heartbeat after 1 s of silence, close after 2 s without reply
    private static final String GLOBAL = "provider.renewInterval=3600000\nproviderCheckInterval.liveLessThan10=3000\n"
            + "channel.options.clientReaderIdle=1\nchannel.options.clientCloseIdle=2000\n";

    private static Relay udpRelay;

    private static Relay tcpRelay;

    private static Greeter greeter;

    @BeforeClass
    public static void start() throws Exception {
        TestHosts.centre();
        TestHosts.setGlobalConfig("rsf.global", TestHosts.globalConfig(GLOBAL));
        TestHosts.writeNode(ZKModelRepository.getAppConfigsPath("rsf-test"), "agent.businessIdleTimeout=6000\n");
        ServicePublisher.publish(new GreeterImpl());
        ServicePublisher.startServer();
        int port = Providers.providerPort(GREETER);
        Providers.unregister(GREETER, port);
        udpRelay = relay(port, "2.3.0");
        tcpRelay = relay(port, "2.2.0");
        greeter = ServiceLocator.getService(Greeter.class, "v1");
        assertEquals("Hello, A!", greeter.hello("A"));
    }

    private static Relay relay(int port, String version) throws Exception {
        Relay relay = new Relay(port);
        Providers.register("s=tcp&h=127.0.0.1&p=" + relay.port() + "&ldc=ldc1&c=_default_&g=_default_&ct="
                + System.currentTimeMillis() + "&v=" + version, GREETER.toString());
        return relay;
    }

    @AfterClass
    public static void stop() throws Exception {
        ServiceLocator.destroy();
        ServicePublisher.destroy();
        udpRelay.down();
        tcpRelay.down();
    }

    @Test
    public void unreachableProvidersLeaveServiceUntilTheyAnswerTheHeartbeat() throws Exception {
        ListAppender<ILoggingEvent> checkerLog = Logs.capture(ProviderCheckerImpl.class.getName());
        int datagrams = udpRelay.datagrams.get();
        udpRelay.down();
        tcpRelay.down();
        TestHosts.await("the providers out of service", 10000, Providers.fails(greeter));
        udpRelay.up();
        tcpRelay.up();
        TestHosts.await("the providers back in service", 20000, Providers.answers(greeter));
        for (Relay relay : new Relay[]{udpRelay, tcpRelay}) {
            TestHosts.await("127.0.0.1:" + relay.port() + " healthy", 20000,
                    Logs.logged(checkerLog, "127.0.0.1:" + relay.port() + " healthy changed,new is true."));
        }
        // the 2.3.0 provider answered a UDP ping, the 2.2.0 one a TCP ping
        assertTrue(udpRelay.datagrams.get() > datagrams);
        assertEquals(0, tcpRelay.datagrams.get());
    }

    @Test
    public void idleConnectionsBeatUntilSilentOrBusinessIdle() throws Exception {
        ListAppender<ILoggingEvent> agentLog = Logs.capture(ProviderAgentImpl.class.getName());
        assertEquals("Hello, B!", greeter.hello("B"));
        long bytes = udpRelay.clientBytes.get() + tcpRelay.clientBytes.get();
        int connections = udpRelay.connections.get() + tcpRelay.connections.get();

        // idle longer than clientCloseIdle: heartbeats are answered, the connections stay
        Thread.sleep(3500);
        assertTrue(udpRelay.clientBytes.get() + tcpRelay.clientBytes.get() > bytes);
        assertEquals(connections, udpRelay.connections.get() + tcpRelay.connections.get());
        assertTrue(Logs.messages(agentLog, "will be closed").isEmpty());

        // no business for agent.businessIdleTimeout (6 s): the agents close their connections
        TestHosts.await("business idle close", 8000, Logs.logged(agentLog, "of providerAgent will be closed,force is false."));

        // heartbeats unanswered: closed after clientCloseIdle
        assertEquals("Hello, B!", greeter.hello("B"));
        udpRelay.mute(true);
        tcpRelay.mute(true);
        try {
            TestHosts.await("close on lost heartbeat", 8000, Logs.logged(agentLog, "has lost heartbeat for 2000(ms),will be closed."));
        } finally {
            udpRelay.mute(false);
            tcpRelay.mute(false);
        }
    }
}
