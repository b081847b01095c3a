package com.mivaro.rsf.model.repo;

import com.mivaro.rsf.model.HostWeights;

/**
 * 机器权重的监听器
 *
 */
public interface HostWeightsListener {

    /**
     * 当appCode的机器权重改变时调用
     *
     * @param appCode    要监听的app的appCode
     * @param oldWeights 之前值
     * @param newWeights 新值
     */
    public void onChanged(String appCode, HostWeights oldWeights, HostWeights newWeights);
}
