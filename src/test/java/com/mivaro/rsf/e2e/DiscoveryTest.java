package com.mivaro.rsf.e2e;

import com.mivaro.framework.scm.client.SCMClientFactory;
import com.mivaro.framework.scm.client.SCMClientImpl;
import com.mivaro.framework.scm.client.SCMConfiguration;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.consumer.ConsumerContext;
import com.mivaro.rsf.consumer.ConsumerContextFactory;
import com.mivaro.rsf.discovery.CompatibleZKDiscovery;
import com.mivaro.rsf.discovery.V2ServiceDiscovery;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.provider.ServicePublisher;
import com.mivaro.rsf.support.TestHosts;
import com.mivaro.rsf.util.GlobalConfig;
import com.mivaro.rsf.util.NetUtils;
import example.Greeter;
import example.GreeterImpl;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * J6: both discovery layouts (2.1 ZK-reg /rsfV1 written by the provider, /rsfV2 written by the V2 registry
 * from the provider's Redis registration) follow a provider that starts and stops; J13 port; J2 no provider.
 */
public class DiscoveryTest {

    private static final ServiceKey GREETER = new ServiceKey(Greeter.class.getName(), "v1");

    @Test
    public void bothLayoutsFollowAProviderThatStartsAndStops() throws Exception {
        TestHosts.centre();
        String file = "/scm.properties";
        SCMClientImpl scm = (SCMClientImpl) SCMClientFactory.getSCMClient(file);
        GlobalConfig globalConfig = new GlobalConfig(SCMConfiguration.getInstance(file), scm);
        final CompatibleZKDiscovery v21 = new CompatibleZKDiscovery(scm, globalConfig) {
        };
        final V2ServiceDiscovery v2 = new V2ServiceDiscovery(scm, globalConfig);
        ServicePublisher.publish(new GreeterImpl());
        // the consumer subscribes before the provider starts; "scm.properties" names the same file but
        // gets its own SCM client and repository, as a consumer in another JVM would
        ConsumerContext consumer = ConsumerContextFactory.getConsumerContext("scm.properties");
        final Greeter greeter = consumer.getService(GREETER);
        ServicePublisher.startServer();
        TestHosts.await("the provider in both layouts", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return listed(v21.getProviders(GREETER).get()) && listed(v2.getProviders(GREETER));
            }
        });
        assertEquals("Hello, D!", greeter.hello("D"));

        ServicePublisher.destroy();
        TestHosts.await("the provider gone from both layouts", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return v21.getProviders(GREETER).get().isEmpty() && v2.getProviders(GREETER).isEmpty();
            }
        });
        TestHosts.await("the consumer to find no provider", 20000, new Callable<Boolean>() {
            public Boolean call() {
                try {
                    greeter.hello("D");
                    return false;
                } catch (RSFException ex) {
                    return String.valueOf(ex.getMessage()).contains("No available provider of service: " + GREETER.getContract());
                }
            }
        });
        v21.shutdown();
        v2.shutdown();
        consumer.destroy();
    }

    /** One provider, on this host, at the communication's port of rsf.provider.xml (or the next free one). */
    private static boolean listed(Collection<Provider> providers) {
        List<Provider> list = new ArrayList<Provider>(providers);
        if (list.size() != 1) {
            return false;
        }
        Provider p = list.get(0);
        return "tcp".equals(p.getSchema()) && NetUtils.getLocalHost().equals(p.getHost())
                && p.getPort() >= 28888 && p.getPort() < 28898;
    }
}
