/*
 * Caches one ConsumerContext per SCM properties file path and creates it lazily. A lock-free
 * lookup in the concurrent map is followed by a second lookup under the lock before
 * ConsumerContextImpl is built. Each cached context is wrapped, so destroying it also removes it
 * from the cache and a later call builds a fresh one. The static destroy tears down every cached
 * context and empties the cache.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.model.ServiceKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @ClassName: ConsumerContextFactory
 */
public abstract class ConsumerContextFactory {

    /**
     * ConsumerContext单例缓存
     * 每个scmPropertiesFile对应一个ConsumerContext
     */
    private static Map<String, ConsumerContext> consumerContexts = new ConcurrentHashMap<String, ConsumerContext>();
    /**
     * One lock serialises creation for all files, so a slow construction delays creation for other
     * files but not cached lookups.
     */
    private static Lock lock = new ReentrantLock();

    /**
     * 获取对应scmPropertiesFile的ConsumerContext
     *
     * @param scmPropertiesFile SCM配置文件
     * @return ConsumerContext服务管理上下文
     */
    public static ConsumerContext getConsumerContext(String scmPropertiesFile) {
        ConsumerContext consumerContext = consumerContexts.get(scmPropertiesFile);
        if (consumerContext != null) {
            return consumerContext;
        }
        lock.lock();
        try {
            consumerContext = consumerContexts.get(scmPropertiesFile);
            if (consumerContext != null) {
                return consumerContext;
            }
            // If construction throws, nothing is cached and the lock is released, so the next call
            // tries again.
            ConsumerContext consumerContextImpl = new ConsumerContextImpl(scmPropertiesFile);
            consumerContext = new ConsumerContextWrapper(consumerContextImpl, scmPropertiesFile);
            consumerContexts.put(scmPropertiesFile, consumerContext);
        } finally {
            lock.unlock();
        }
        return consumerContext;
    }

    /**
     * 销毁全部ConsumerContext
     */
    public static void destroy() {
        lock.lock();
        try {
            // Each wrapper removes itself from the map during this loop; ConcurrentHashMap's
            // weakly consistent iteration tolerates that without ConcurrentModificationException.
            for (ConsumerContext consumerContext : consumerContexts.values()) {
                consumerContext.destroy();
            }
            consumerContexts.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 内部类，封装ConsumerContext
     */
    private static class ConsumerContextWrapper implements ConsumerContext {
        private String scmPropertiesFile;
        private ConsumerContext consumerContext;

        private ConsumerContextWrapper(ConsumerContext consumerContext, String scmPropertiesFile) {
            this.scmPropertiesFile = scmPropertiesFile;
            this.consumerContext = consumerContext;
        }

        @Override
        public <T> T getService(ServiceKey serviceKey) {
            return consumerContext.getService(serviceKey);
        }

        @Override
        public ServiceAgent getServiceAgent(ServiceKey serviceKey) {
            return consumerContext.getServiceAgent(serviceKey);
        }

        @Override
        public void destroy() {
            // Removal comes first and takes no lock, so a concurrent getConsumerContext may build
            // a new context while this one is still shutting down.
            consumerContexts.remove(scmPropertiesFile);
            consumerContext.destroy();
        }
    }

}
