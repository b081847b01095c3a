/*
 * Checks ZKModelRepository on one ZooKeeper node in three ways. It must return the JDK-serialized
 * service written there. When the node changes, it must call a listener and update the holder it
 * returned. After its own shutdown and the SCM client's destroy, a new repository must still
 * return the last version from the cache file.
 */
package com.mivaro.rsf.model.repo;

import static org.junit.Assert.assertEquals;

import com.mivaro.framework.scm.client.SCMClientFactory;
import com.mivaro.framework.scm.client.SCMClientImpl;
import com.mivaro.framework.scm.client.SCMConfiguration;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.model.ServiceImpl;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.serialization.jdk.JavaSerializer;
import com.mivaro.rsf.support.TestHosts;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ZKModelRepositoryTest {

    /**
     * The node from which the service with contract com.example.Echo and implCode repoTest is
     * read.
     */
    private static final String PATH = "/rsfV1/services/com.example.Echo/impls/repoTest";

    @Test
    public void returnsServiceTellsChangesAndFallsBackToCacheFile() throws Exception {
        // cache files go to user.home
        System.setProperty("user.home", Files.createTempDirectory("rsf-test-home").toString());
        ServiceKey key = new ServiceKey("com.example.Echo", "repoTest");
        ServiceImpl first = service(key, "first");
        // Written before the first read, so getService finds it.
        TestHosts.writeNode(PATH, javaSerialize(first));
        SCMClientImpl scmClient = (SCMClientImpl) SCMClientFactory.getSCMClient("/scm.properties");
        SCMConfiguration scmConfiguration = SCMConfiguration.getInstance("/scm.properties");
        ZKModelRepository repository = ZKModelRepository.getInstance(scmConfiguration, scmClient);
        ValueHolder<Service> holder = repository.getService(key);
        assertEquals(first, holder.get());

        final BlockingQueue<Service> changes = new LinkedBlockingQueue<Service>();
        // The listener queues each new version it is told of.
        repository.monitorService(key, first, new ServiceListener() {
            @Override
            public void onServiceChanged(ServiceKey serviceKey, Service newService, Service oldService) {
                changes.add(newService);
            }
        });
        ServiceImpl second = service(key, "second");
        TestHosts.writeNode(PATH, javaSerialize(second));
        // poll waits up to 10 seconds and gives null if nothing came, which fails the assertion.
        assertEquals(second, changes.poll(10, TimeUnit.SECONDS));
        // The holder returned by the earlier getService now yields the new version too.
        assertEquals(second, holder.get());

        // ZooKeeper out of reach (client closed): a new repository falls back to the cache file
        repository.shutdown();
        SCMClientFactory.destroy(scmClient);
        // Same configuration and client as before, after both were shut down.
        assertEquals(second, ZKModelRepository.getInstance(scmConfiguration, scmClient).getService(key).get());
    }

    /**
     * Builds a service for app rsf-test; only the description differs between the two versions.
     */
    private static ServiceImpl service(ServiceKey key, String description) {
        ServiceImpl service = new ServiceImpl(key.getContract(), key.getImplCode());
        service.setAppCode("rsf-test");
        service.setDescription(description);
        return service;
    }

    private static byte[] javaSerialize(Object object) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new JavaSerializer().serialize(out, object);
        return out.toByteArray();
    }
}
