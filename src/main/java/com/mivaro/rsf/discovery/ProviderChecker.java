package com.mivaro.rsf.discovery;

import com.mivaro.rsf.model.Provider;

/**
 * 用于对条件中的服务提供者进行探测
 *
 */

public interface ProviderChecker {
    /**
     * 获取provider信息
     *
     * @return
     */
    Provider getProvider();

    /**
     * 设置Provider信息
     *
     * @param provider
     */
    void setProvider(Provider provider);

    /**
     * 检查本地是否存活
     *
     * @return
     */
    boolean isAlive();

    /**
     * 探测服务提供者是否可用,如果可用则会触发相关条件进行重连
     *
     * @param preloadProviderIfDead preloadProviderIfDead
     */
    void check(boolean preloadProviderIfDead);

    /**
     * 标示nodeId 存活
     *
     */
    void notifyAlive();

    /**
     * 关闭探测任务
     */
    void destroy();
}
