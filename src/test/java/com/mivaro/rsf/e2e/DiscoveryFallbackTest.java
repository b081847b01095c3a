package com.mivaro.rsf.e2e;

import com.mivaro.rsf.consumer.ProviderAgentManagerImpl;
import com.mivaro.rsf.consumer.ServiceLocator;
import com.mivaro.rsf.discovery.DisasterProtectionDiscovery;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.provider.ServicePublisher;
import com.mivaro.rsf.support.Logs;
import com.mivaro.rsf.support.Providers;
import com.mivaro.rsf.support.TestHosts;
import com.mivaro.rsf.util.ServerNameGetter;
import example.Greeter;
import example.GreeterImpl;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J7: the override file and the hour snapshot named by fault.tolerance.hour (under user.home) serve the
 * provider list in place of ZooKeeper's, and taking them away returns to the live list.
 */
public class DiscoveryFallbackTest {

    private static final ServiceKey GREETER = new ServiceKey(Greeter.class.getName(), "v1");

    // no renewal of the provider's registration; a provider that leaves the list stays out of service
    private static final String GLOBAL = "provider.renewInterval=3600000\nproviderCheckInterval.liveLessThan10=600000\n";

    private final File dir = new File(System.getProperty("user.home"), ServerNameGetter.getServerName() + "/dp_cache");

    @Test
    public void disasterFilesServeProvidersUntilTakenAway() throws Exception {
        TestHosts.centre();
        TestHosts.setGlobalConfig("rsf.global", TestHosts.globalConfig(GLOBAL));
        FileUtils.deleteQuietly(dir);
        String prefix = ("providers_cache_rsf-test_" + TestHosts.zkConnect()).replaceAll("[.:]", "") + "_";
        File override = new File(dir, prefix + "fault_tolerance");
        File hourFile = new File(dir, prefix + "7");

        ServicePublisher.publish(new GreeterImpl());
        ServicePublisher.startServer();
        int port = Providers.providerPort(GREETER);
        String live = Providers.v2Providers(GREETER);

        // no override file at start: live data, and no warning about the missing file
        ListAppender<ILoggingEvent> disaster = Logs.capture(DisasterProtectionDiscovery.class.getName());
        ListAppender<ILoggingEvent> agents = Logs.capture(ProviderAgentManagerImpl.class.getName());
        Greeter greeter = ServiceLocator.getService(Greeter.class, "v1");
        TestHosts.await("live data without an override", 10000, Providers.answers(greeter));
        assertTrue(Logs.messages(disaster, "Read providers info from file").isEmpty());

        // the override file wins over ZooKeeper: it names a provider nobody listens on
        int deadPort = TestHosts.freePort();
        FileUtils.writeStringToFile(override, providersJson("s=tcp&h=127.0.0.1&p=" + deadPort
                + "&ldc=ldc1&c=_default_&g=_default_&ct=1&v=2.3.0"), "UTF-8");
        TestHosts.await("the override's dead provider", 10000, Providers.fails(greeter));
        assertFalse(Logs.messages(agents, "ProviderAgent-127.0.0.1:" + deadPort).isEmpty());
        FileUtils.forceDelete(override);
        TestHosts.await("live data once the override is removed", 10000, Providers.answers(greeter));

        // ZooKeeper loses the provider: the hour snapshot named by fault.tolerance.hour serves it
        Providers.unregister(GREETER, port);
        TestHosts.await("no provider while ZooKeeper lists none", 10000, Providers.fails(greeter));
        FileUtils.writeStringToFile(hourFile, providersJson(live), "UTF-8");
        TestHosts.setGlobalConfig("rsf.global", TestHosts.globalConfig(GLOBAL + "fault.tolerance.hour=7\n"));
        TestHosts.await("the hour snapshot to serve the provider", 10000, Providers.answers(greeter));
        TestHosts.setGlobalConfig("rsf.global", TestHosts.globalConfig(GLOBAL));
        TestHosts.await("live data (none) once the hour is unset", 10000, Providers.fails(greeter));

        // an unparsable override is a harmless mistake: it is reported with a warning
        FileUtils.writeStringToFile(override, "not json", "UTF-8");
        TestHosts.await("a warning for the unparsable override", 10000, Logs.logged(disaster, "Read providers info from file"));
    }

    @After
    public void stop() {
        ServiceLocator.destroy();
        ServicePublisher.destroy();
        FileUtils.deleteQuietly(dir);
    }

    private static String providersJson(String provider) {
        return "{\"" + GREETER + "\":[{\"ps\":\"" + provider + "\",\"ss\":\"3\"}]}";
    }
}
