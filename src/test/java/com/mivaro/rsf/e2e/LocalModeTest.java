package com.mivaro.rsf.e2e;

import com.mivaro.rsf.consumer.ServiceLocator;
import com.mivaro.rsf.provider.ServicePublisher;
import com.mivaro.rsf.support.TestHosts;
import example.Greeter;
import example.GreeterImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.URL;

import static org.junit.Assert.assertEquals;

/**
 * J4: a consumer and a provider both with repository connect="false": no upload, no registry, no discovery;
 * the consumer calls the fixed tcpHost:tcpPort of its rsf.consumer.xml. Only SCM (ZooKeeper) is up.
 */
public class LocalModeTest {

    private static ClassLoader original;

    @BeforeClass
    public static void publish() {
        // the RSF xml files are read through the context class loader: serve this class's own ones
        original = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new ClassLoader(original) {
            @Override
            public URL getResource(String name) {
                if (name.startsWith("rsf.") && name.endsWith(".xml")) {
                    return super.getResource("localmode/" + name);
                }
                return super.getResource(name);
            }
        });
        TestHosts.setGlobalConfig("rsf.global", "provider.shutdownWaitTime=0\n");
        ServicePublisher.publish(new GreeterImpl());
        ServicePublisher.startServer();
    }

    @AfterClass
    public static void destroy() {
        ServiceLocator.destroy();
        ServicePublisher.destroy();
        Thread.currentThread().setContextClassLoader(original);
    }

    @Test
    public void consumerCallsTheConfiguredAddress() {
        assertEquals("Hello, local!", ServiceLocator.getService(Greeter.class, "v1").hello("local"));
    }
}
