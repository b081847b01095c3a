/*
 * Checks that a provider registered through V2ServiceRegister appears in V2ServiceDiscovery under
 * each of its service keys, that registering it again with fewer keys drops the missing one, and
 * that shutting the register down empties the rest. A Centre built from the test ZooKeeper and
 * Redis addresses runs for the whole test. awaitProviders polls discovery, so each step waits for
 * the change to show.
 */
package com.mivaro.rsf.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivaro.framework.scm.client.SCMClientFactory;
import com.mivaro.framework.scm.client.SCMClientImpl;
import com.mivaro.framework.scm.client.SCMConfiguration;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.support.RedisHost;
import com.mivaro.rsf.support.TestHosts;
import com.mivaro.rsf.util.GlobalConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.Test;

import stubs.Centre;

public class V2ServiceRegisterTest {

    @Test
    public void registeredProviderIsDiscoveredUntilShutdown() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("zk", TestHosts.zkConnect());
        settings.setProperty("redis", RedisHost.hostPort());
        Centre centre = new Centre(settings);
        centre.start();
        // Sends registration to Redis and discovery to ZooKeeper for ldc1, the ldc the provider
        // declares; this is set before GlobalConfig is built from the same SCM client.
        TestHosts.setGlobalConfig("rsf.global", "register.redisList.ldc1=" + RedisHost.hostPort()
                + "\ndiscovery.zkList.ldc1=" + TestHosts.zkConnect() + "\n");
        SCMClientImpl scmClient = (SCMClientImpl) SCMClientFactory.getSCMClient("/scm.properties");
        GlobalConfig globalConfig = new GlobalConfig(SCMConfiguration.getInstance("/scm.properties"), scmClient);
        V2ServiceRegister register = new V2ServiceRegister(globalConfig);
        V2ServiceDiscovery discovery = new V2ServiceDiscovery(scmClient, globalConfig);
        try {
            ServiceKey echo = new ServiceKey("com.example.Echo", "default");
            ServiceKey ping = new ServiceKey("com.example.Ping", "v2");
            Provider provider = new Provider("tcp", "127.0.0.1", 12345, "ldc1", "r1", "g1", "2.3.0",
                    System.currentTimeMillis());
            register.register(provider, new HashSet<ServiceKey>(Arrays.asList(echo, ping)));

            List<Provider> providers = awaitProviders(discovery, ping, 1);
            assertEquals(provider, providers.get(0));
            // _equals is checked besides equals, so the discovered copy must match by both
            // comparisons.
            assertTrue(provider._equals(providers.get(0)));
            assertEquals(Arrays.asList(provider), awaitProviders(discovery, echo, 1));

            // registered again while its key lives, with fewer services: the new list replaces the old
            register.register(provider, Collections.singleton(echo));
            assertTrue(awaitProviders(discovery, ping, 0).isEmpty());
            assertEquals(Arrays.asList(provider), discovery.getProviders(echo));

            register.shutdown();
            assertTrue(awaitProviders(discovery, echo, 0).isEmpty());
        } finally {
            // Runs even when an assertion fails; on the normal path the register has already been
            // shut down once above.
            register.shutdown();
            discovery.shutdown();
            centre.stop();
        }
    }

    /**
     * Polls for up to 10000 ms until the key has exactly size providers, then reads the list again
     * to return it; with size 0 it waits for the key to empty.
     */
    private static List<Provider> awaitProviders(final ServiceDiscovery discovery, final ServiceKey key,
            final int size) throws Exception {
        TestHosts.await(size + " providers of " + key, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return discovery.getProviders(key).size() == size;
            }
        });
        return discovery.getProviders(key);
    }
}
