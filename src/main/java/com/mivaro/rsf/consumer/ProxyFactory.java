/*
 * Creates a typed proxy for a ServiceAgent; the proxy type T is inferred at the call site.
 */
package com.mivaro.rsf.consumer;

public interface ProxyFactory {
    <T> T getProxy(ServiceAgent serviceAgent);
}
