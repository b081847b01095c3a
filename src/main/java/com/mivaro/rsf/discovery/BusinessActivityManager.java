package com.mivaro.rsf.discovery;

import com.mivaro.rsf.model.Provider;

/**
 * Implementations decide whether a provider counts as business-active.
 */
public interface BusinessActivityManager {

    /**
     * 判断提供方是否处于业务活跃状态
     * 
     * @param provider 待判定的提供方
     * @return true: 业务活跃; false: 业务不活跃
     */
    boolean isBusinessActive(Provider provider);

}
