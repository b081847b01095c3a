package com.mivaro.rsf.consumer;

import com.mivaro.rsf.model.ServiceKey;

/**
 * @ClassName: ConsumerContext
 */
public interface ConsumerContext {

    /**
     * 获取服务代理引用
     *
     * @param serviceKey 对服务契约的封装
     * @param <T>        服务引用的类型
     * @return 返回的服务引用
     */
    public <T> T getService(ServiceKey serviceKey);

    /**
     * 直接获取服务代理引用对象
     *
     * @param serviceKey 对服务契约的封装
     * @return 可用提供服务的代理引用对象
     */
    public ServiceAgent getServiceAgent(ServiceKey serviceKey);

    /**
     * 销毁服务引用
     */
    public void destroy();

}
