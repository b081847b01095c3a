package com.mivaro.rsf.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivaro.framework.commons.net.tcp.netty.NettyTcpClientBuilder;
import com.mivaro.framework.commons.net.udp.netty.NettyUdpClientBuilder;
import com.mivaro.framework.scm.client.SCMClientFactory;
import com.mivaro.framework.scm.client.SCMConfiguration;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.provider.ServicePublisher;
import com.mivaro.rsf.support.Providers;
import com.mivaro.rsf.support.TestHosts;
import com.mivaro.rsf.util.GlobalConfig;

import example.GreeterImpl;

import io.netty.channel.nio.NioEventLoopGroup;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;

/**
 * Issue 5: ProviderCheckerImpl's heartbeat ping is answered by a started ProviderServerImpl, over UDP
 * (providers from 2.3.0) and over TCP (older providers).
 */
public class ProviderHeartbeatTest {

    @Test
    public void checkerMarksStartedProviderAliveOverUdpAndTcp() throws Exception {
        TestHosts.centre();
        ServicePublisher.publish(new GreeterImpl());
        ServicePublisher.startServer();
        NioEventLoopGroup group = new NioEventLoopGroup(2);
        try {
            // base builders as ConsumerContextImpl builds them
            NettyTcpClientBuilder tcpBuilder = new NettyTcpClientBuilder();
            tcpBuilder.eventLoopGroup(group);
            NettyUdpClientBuilder udpBuilder = new NettyUdpClientBuilder();
            udpBuilder.eventLoopGroup(group);
            GlobalConfig globalConfig = new GlobalConfig(SCMConfiguration.getInstance("/scm.properties"),
                    SCMClientFactory.getSCMClient("/scm.properties"));

            Provider registered = registeredProvider();
            assertEquals("2.3.0", registered.getVersion());
            Provider old = new Provider(registered.getSchema(), registered.getHost(), registered.getPort(),
                    registered.getLdc(), registered.getRegion(), registered.getGroup(), "2.2.0",
                    registered.getCreateTime());
            for (Provider provider : new Provider[]{registered, old}) {
                final CountDownLatch changed = new CountDownLatch(1);
                ProviderCheckerImpl checker = new ProviderCheckerImpl(provider, new CheckStatusChangeListener() {
                    @Override
                    public void onChanged(ProviderChecker providerChecker) {
                        changed.countDown();
                    }
                }, new CheckExpiredListener() {
                    @Override
                    public void onExpired(ProviderChecker providerChecker) {
                    }
                }, new CheckDelayCalculator() {
                    @Override
                    public long calculate(Provider p) {
                        return -1;
                    }
                }, new ReentrantLock(), globalConfig, tcpBuilder, udpBuilder);

                // a forced check marks it dead and pings at once; only a heartbeat reply revives it
                checker.check(true);
                assertTrue("v" + provider.getVersion() + " ping not answered", changed.await(5, TimeUnit.SECONDS));
                assertTrue(checker.isAlive());
                checker.destroy();
            }
        } finally {
            group.shutdownGracefully();
            ServicePublisher.destroy();
        }
    }

    /** The provider as the V2 register announced it in Redis (its key is Provider.toString()). */
    private static Provider registeredProvider() throws Exception {
        TestHosts.await("the provider registered in Redis", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Providers.registrations().size() == 1;
            }
        });
        return new Provider(Providers.registrations().iterator().next());
    }
}
