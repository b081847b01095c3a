/*
 * Publishes each registered provider to Redis as a key holding its compressed service list, with
 * an expiry that a background task keeps renewing. register stores the entry in registerData and
 * schedules an immediate forced write. A task that ticks every second calls _run(false) once the
 * renew interval has passed, which extends each expiry and rewrites keys that have vanished. _run
 * keeps one Jedis connection to a randomly picked configured server and moves to another server
 * after a JedisException. shutdown stops the task, deletes the keys and closes the connection.
 */
package com.mivaro.rsf.discovery;

import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.util.CompressUtils;
import com.mivaro.rsf.util.Environment;
import com.mivaro.rsf.util.GlobalConfig;
import com.mivaro.rsf.util.ScheduledExecutor;
import com.mivaro.rsf.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisException;

/**
 * 保存服务端注册的服务信息
 */
public class V2ServiceRegister implements ServiceRegister {

    protected static final Logger logger = LoggerFactory.getLogger(V2ServiceRegister.class);

    private static final String REDIS_LIST_PREFIX = "register.redisList.";

    /**
     * Timeout in milliseconds, passed to the Jedis constructor.
     */
    private static final int JEDIS_TIMEOUT = 5000;

    /**
     * Maps the provider string to the compressed, comma-joined service keys. The provider string,
     * in UTF-8, becomes the Redis key.
     */
    private ConcurrentMap<String, byte[]> registerData = new ConcurrentHashMap<>();

    /**
     * Has a single thread, so periodic renewals and the writes scheduled by register run one after
     * another.
     */
    private ScheduledExecutor registerScheduler;

    private Jedis registerJedis;

    /**
     * Time in milliseconds of the last periodic renewal; it starts at 0, so the first tick renews
     * at once.
     */
    private AtomicLong lastRenewTime = new AtomicLong();

    private GlobalConfig globalConfig;
    /**
     * Set by shutdown, so that a task already queued does nothing when _run checks the flag.
     */
    private volatile boolean shutdown = false;

    public V2ServiceRegister(GlobalConfig globalConfig) {
        this.globalConfig = globalConfig;
        registerScheduler = new ScheduledExecutor(1, "ProviderRegisterScheduler");
        registerScheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    long interval = getRenewInterval();
                    long current = System.currentTimeMillis();
                    long v = lastRenewTime.get();
                    // The task ticks every second but renews only after the interval has passed;
                    // with the default 20000 ms, that is about every twentieth tick.
                    if (current - v < interval) {
                        return;
                    }
                    // If two ticks race on the same old value, only the one whose compareAndSet
                    // succeeds runs the renewal.
                    if (!lastRenewTime.compareAndSet(v, current)) {
                        return;
                    }
                    _run(false);
                } catch (Throwable ex) {
                    logger.error("Exception.", ex);
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    private long getRenewInterval() {
        Properties properties = globalConfig.parseProperties();
        String value = properties.getProperty("provider.renewInterval");
        // Milliseconds; a non-numeric value throws NumberFormatException, which the tick catches
        // and logs.
        return StringUtils.isNotEmpty(value) ? Long.valueOf(value) : 20000;
    }

    private int getRenewExpire() {
        Properties properties = globalConfig.parseProperties();
        String value = properties.getProperty("provider.renewExpireTime");
        // Seconds, as passed to EXPIRE and SETEX. The default of 60 equals three default renewal
        // intervals of 20 s.
        return StringUtils.isNotEmpty(value) ? Integer.valueOf(value) : 60;
    }

    private String getRedisServerList() {
        Properties properties = globalConfig.parseProperties();
        String value = properties.getProperty(REDIS_LIST_PREFIX + Environment.getLDC());
        if (StringUtils.isEmpty(value)) {
            throw new RSFException("Can not find " + REDIS_LIST_PREFIX + Environment.getLDC() + " in global configuration.");
        }
        // Whitespace is removed, so a list like "h1:1, h2:2" splits into clean host:port pairs.
        return StringUtils.deleteWhitespace(value);
    }

    @Override
    public synchronized void register(Provider provider, Set<ServiceKey> serviceKeys) {
        try {
            // Registering the same provider again replaces its service list instead of merging;
            // keys {A} and then {B} leave only B.
            String providerStr = provider.toString();
            List<String> services = new ArrayList<String>();
            for (ServiceKey serviceKey : serviceKeys) {
                services.add(serviceKey.toString());
            }
            String servicesStr = StringUtils.join(services.toArray(new String[services.size()]), ",");
            byte[] compressServices = CompressUtils.serialize(servicesStr);
            registerData.put(providerStr, compressServices);
            // Register runs at once instead of waiting for the next renewal interval, and writes the
            // services even where the key still exists. It does not update lastRenewTime.
            registerScheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        _run(true);
                    } catch (Throwable ex) {
                        logger.error("Exception.", ex);
                    }
                }
            }, 0, TimeUnit.SECONDS);
        } catch (Throwable ex) {
            throw new RSFException("Exception", ex);
        }
    }

    /**
     * Synchronized with register and shutdown, so only one thread at a time uses the connection
     * field.
     */
    private synchronized void _run(boolean write) {
        if (shutdown) {
            return;
        }
        // Holds the servers that already failed during this call; createJedis leaves them out, so
        // each listed server is tried at most once per call.
        List<String> excludeHostPorts = new ArrayList<String>();
        while (true) {
            try {
                if (registerJedis == null) {
                    registerJedis = createJedis(excludeHostPorts);
                    if (registerJedis == null) {
                        logger.error("No available register redis.");
                        return;
                    }
                }
                // Every provider is handled on each pass, and a failure part-way through restarts
                // the whole loop on the next server.
                for (Map.Entry<String, byte[]> entry : registerData.entrySet()) {
                    byte[] provider = entry.getKey().getBytes(StandardCharsets.UTF_8);
                    byte[] services = entry.getValue();
                    int expire = getRenewExpire();
                    // EXPIRE returns 0 when the key is absent, either expired or never written.
                    // SETEX then recreates it with the current services, as it does on a write.
                    long value = write ? 0 : registerJedis.expire(provider, expire);
                    if (value == 0) {
                        registerJedis.setex(provider, expire, services);
                        logger.info("Register on redis {} successfully.", registerJedis.getClient().getHost());
                    }
                }
                return;
            } catch (JedisException ex) {
                // registerJedis is set whenever the try body reached Redis, because createJedis
                // catches its own errors. Its host and port are recorded so that the retry picks a
                // different server.
                String hostPort = registerJedis == null ? null : registerJedis.getClient().getHost() + ":" + registerJedis.getClient().getPort();
                logger.error("Exception when execute on redis " + (hostPort == null ? "unknown" : hostPort), ex);
                closeJedis(registerJedis);
                if (hostPort != null) {
                    excludeHostPorts.add(hostPort);
                }
                registerJedis = null;
            }
        }
    }

    /**
     * Tries QUIT first and disconnects in any case, swallowing every error while the connection is
     * dropped.
     */
    private void closeJedis(Jedis jedis) {
        if (jedis == null) {
            return;
        }
        try {
            try {
                jedis.quit();
            } catch (Throwable ignore) {
            }
            jedis.disconnect();
        } catch (Throwable ignore) {
        }
    }

    private Jedis createJedis(List<String> excludeHostPorts) {
        try {
            String str = getRedisServerList();
            String[] array = StringUtils.split(str, ",");
            if (array == null || array.length == 0) {
                logger.error("Redis server list is empty.");
                return null;
            }
            List<String> list = new ArrayList<String>();
            Collections.addAll(list, array);
            // removeAll drops every copy of an excluded host:port.
            list.removeAll(excludeHostPorts);
            if (list.isEmpty()) {
                return null;
            }
            // The random pick spreads load over the servers; with three servers and one excluded,
            // each of the other two has an even chance.
            Collections.shuffle(list);
            String hostPort = list.get(0);
            // Each entry must be host:port. A missing or non-numeric port throws, which is logged
            // and returns null, and that ends the current _run.
            return new Jedis(StringUtils.substringBefore(hostPort, ":"), Integer.valueOf(StringUtils.substringAfter(hostPort, ":")), JEDIS_TIMEOUT);
        } catch (Throwable ex) {
            logger.error("Exception when create jedis.", ex);
            return null;
        }
    }

    @Override
    public synchronized void shutdown() {
        try {
            // Set first, so a task waiting on the lock returns at once in _run.
            shutdown = true;
            this.registerScheduler.shutdown();
            // Keys are deleted only through a connection that is still held; without one they stay
            // until their expiry runs out.
            if (registerJedis != null) {
                for (String provider : registerData.keySet()) {
                    registerJedis.del(provider);
                }
            }
        } catch (Throwable ex) {
            logger.error("Exception", ex);
        } finally {
            // Runs even if deletion fails, and clears the field so no later call reuses the closed
            // connection.
            closeJedis(registerJedis);
            registerJedis = null;
        }
    }

}
