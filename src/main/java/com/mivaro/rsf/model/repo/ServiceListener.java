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
     * @param oldService 之前的值
     * @param newService 新值
     */
    void onServiceChanged(ServiceKey serviceKey, Service oldService, Service newService);
}
