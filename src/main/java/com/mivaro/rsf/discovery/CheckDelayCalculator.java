package com.mivaro.rsf.discovery;

import com.mivaro.rsf.model.Provider;

/**
 * Implementations give each provider's delay before its next check.
 */
public interface CheckDelayCalculator {

    /**
     * 计算Provider下次检查的延迟
     *
     * @param provider 待检查的提供方
     * @return 延迟时间
     */
    long calculate(Provider provider);

}
