package com.mivaro.rsf.e2e;

import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.consumer.ConsumerContextFactory;
import com.mivaro.rsf.consumer.ServiceLocator;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.provider.ServicePublisher;
import com.mivaro.rsf.support.TestHosts;
import example.Greeter;
import example.GreeterImpl;
import org.junit.Test;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * J5 and J19: ServiceLocator.destroy, ConsumerContextFactory.destroy and ServicePublisher.destroy leave no
 * thread that would keep the JVM alive, and a destroyed consumer answers with the project's own error.
 */
public class ShutdownTest {

    @Test
    public void consumersAndProviderShutDownCleanly() throws Exception {
        TestHosts.centre();
        final Set<Thread> hosts = nonDaemonThreads();
        ServicePublisher.publish(new GreeterImpl());
        ServicePublisher.startServer();

        // "scm.properties" names the same file as "/scm.properties" but gets its own SCM client, so destroying
        // this context leaves the provider's 2.1 registration (CompatibleZKDiscovery is one per SCM client)
        Greeter built = ConsumerContextFactory.getConsumerContext("scm.properties")
                .getService(new ServiceKey(Greeter.class.getName(), "v1"));
        assertEquals("Hello, a!", built.hello("a"));
        ConsumerContextFactory.destroy();
        assertDestroyed(built);

        Greeter located = ServiceLocator.getService(Greeter.class, "v1");
        assertEquals("Hello, b!", located.hello("b"));
        ServiceLocator.destroy();
        assertDestroyed(located);

        ServicePublisher.destroy();
        TestHosts.await("no RSF thread left", 20000, new Callable<Boolean>() {
            public Boolean call() {
                Set<Thread> left = nonDaemonThreads();
                left.removeAll(hosts);
                return left.isEmpty();
            }
        });
    }

    private static void assertDestroyed(Greeter greeter) {
        try {
            greeter.hello("late");
            fail();
        } catch (RSFException ex) {
            assertEquals("Consumer has been destroyed.", ex.getMessage());
        }
    }

    private static Set<Thread> nonDaemonThreads() {
        Set<Thread> set = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.isDaemon() && thread.isAlive()) {
                set.add(thread);
            }
        }
        return set;
    }
}
