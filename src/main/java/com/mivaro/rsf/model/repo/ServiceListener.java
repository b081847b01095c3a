package com.mivaro.rsf.model.repo;

import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.model.ServiceKey;

/**
 * Service的监听器
 *
 */
public interface ServiceListener {

    /**
     * 当ServiceKey的Service改变的时候调用
     *
     * @param serviceKey ServiceKey
     * @param newService 新值
     * @param oldService 之前的值
     */
    void onServiceChanged(ServiceKey serviceKey, Service newService, Service oldService);
}
