package com.mivaro.rsf.provider;

/**
 * 服务提供者服务器
 *
 */
public interface ProviderServer extends ServiceRegistry {
    
    /**
     * 开启服务
     */
    void start();

    /**
     * 关闭服务
     */
    void stop();
}
