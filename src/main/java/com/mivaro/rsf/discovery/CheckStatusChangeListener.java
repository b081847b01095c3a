package com.mivaro.rsf.discovery;

/**
 * 检查状态变更事件触发
 *
 */
public interface CheckStatusChangeListener {

    /**
     * 检查状态发生变化时执行
     *
     * @param providerChecker 状态发生变化的检查器
     */
    void onChanged(ProviderChecker providerChecker);

}
