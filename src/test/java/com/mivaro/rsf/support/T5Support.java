package com.mivaro.rsf.support;

import com.mivaro.framework.scm.client.SCMClientFactory;
import com.mivaro.framework.scm.client.SCMClientImpl;
import com.mivaro.framework.scm.client.SCMConfiguration;
import com.mivaro.rsf.model.ServiceImpl;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.repo.ZKModelRepository;
import com.mivaro.rsf.provider.ProviderServer;
import com.mivaro.rsf.provider.ProviderServerImpl;
import com.mivaro.rsf.util.Environment;
import com.mivaro.rsf.util.NetUtils;

import java.util.Set;
import java.util.concurrent.Callable;

import redis.clients.jedis.Jedis;

/**
 * Helpers of the routing, protection and provider pipeline tests: a second provider in the same JVM,
 * per-method settings written into the Service node, and polling.
 */
public final class T5Support {

    private T5Support() {
    }

    /** Polls the condition every 50 ms until it holds; fails after ms. */
    public static void await(String what, long ms, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + ms;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The model repository the provider and the consumer of /scm.properties share. */
    public static ZKModelRepository repository() {
        return ZKModelRepository.getInstance(SCMConfiguration.getInstance("/scm.properties"),
                (SCMClientImpl) SCMClientFactory.getSCMClient());
    }

    /** A copy of the Service the repository holds, to edit and pass to putService. */
    public static ServiceImpl copyService(ServiceKey key) {
        byte[] bytes = ZKModelRepository.serialize(repository().getService(key).get());
        return new ZKModelRepository.ObjectDeserializer<ServiceImpl>().deserialize(bytes);
    }

    /** The settings of a method of the service, created when the contract gave none. */
    public static ServiceImpl.MethodInfo method(ServiceImpl service, String methodId) {
        ServiceImpl.MethodInfo info = service.getMethods().get(methodId);
        if (info == null) {
            info = new ServiceImpl.MethodInfo();
            service.getMethods().put(methodId, info);
        }
        return info;
    }

    /** Overwrites the service node and waits until the repository holds the new value. */
    public static void putService(final ServiceImpl service) throws Exception {
        final ServiceKey key = new ServiceKey(service.getContractStr(), service.getImplCode());
        TestHosts.writeNode(ZKModelRepository.getServicePath(key), ZKModelRepository.serialize(service));
        await("service " + key, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.equals(repository().getService(key).get());
            }
        });
    }

    /**
     * Starts a second provider of impl (its own ProviderServerImpl on the next free port), once the first one
     * has registered. When host is given, its V2 registration (the Redis key V2ServiceRegister writes) is moved
     * to that host and ldc, as if it had been started there; keep provider.renewInterval long so it is not
     * written back.
     */
    public static ProviderServer startProvider(Object impl, String host, String ldc) throws Exception {
        final Jedis jedis = new Jedis("127.0.0.1", RedisHost.port());
        try {
            await("the first provider's registration", 10000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !jedis.keys("s=*").isEmpty();
                }
            });
            Set<String> before = jedis.keys("s=*");
            ProviderServerImpl server = new ProviderServerImpl("/scm.properties");
            server.register(impl);
            server.start();
            long deadline = System.currentTimeMillis() + 10000;
            String key = null;
            while (key == null) {
                for (String k : jedis.keys("s=*")) {
                    if (!before.contains(k)) {
                        key = k;
                    }
                }
                if (key == null && System.currentTimeMillis() > deadline) {
                    throw new AssertionError("The second provider did not register.");
                }
                Thread.sleep(50);
            }
            if (host != null) {
                jedis.rename(key, key.replace("&h=" + NetUtils.getLocalHost() + "&", "&h=" + host + "&")
                        .replace("&ldc=" + Environment.getLDC() + "&", "&ldc=" + ldc + "&"));
            }
            return server;
        } finally {
            jedis.close();
        }
    }
}
