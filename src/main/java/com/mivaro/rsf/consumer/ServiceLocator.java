/*
 * Static entry point that resolves service agents and service proxies from one default
 * ConsumerContext, created from "/scm.properties" when the class initializes. Each lookup builds a
 * ServiceKey from the contract and implementation code and asks that context.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.model.ServiceKey;

public abstract class ServiceLocator {

    private static ConsumerContext defaultConsumerContext =
            ConsumerContextFactory.getConsumerContext("/scm.properties");

    @Deprecated
    public volatile static boolean lazyInitAgent = false;

    /**
     * Destroys the shared context. The field is never replaced, so lookups made after this still
     * use the same context object.
     */
    public static void destroy() {
        defaultConsumerContext.destroy();
    }

    public static ServiceAgent getServiceAgent(String contract, String implCode, boolean lazy) {
        ServiceKey key = new ServiceKey(contract, implCode);
        return defaultConsumerContext.getServiceAgent(key);
    }

    public static ServiceAgent getServiceAgent(String contract, String implCode) {
        return getServiceAgent(contract, implCode, lazyInitAgent);
    }

    public static <T> T getService(String contract, String implCode) {
        return getService(contract, implCode, lazyInitAgent);
    }

    public static <T> T getService(String contract, String implCode, boolean lazy) {
        ServiceKey key = new ServiceKey(contract, implCode);
        return defaultConsumerContext.getService(key);
    }

    public static <T> T getService(Class<T> contract, String implCode, boolean lazy) {
        // The class-based form uses the fully qualified class name as the contract string, so a
        // class Foo in package a.b becomes "a.b.Foo".
        return getService(contract.getName(), implCode, lazy);
    }

    public static <T> T getService(Class<T> contract, String implCode) {
        return getService(contract, implCode, lazyInitAgent);
    }

}
