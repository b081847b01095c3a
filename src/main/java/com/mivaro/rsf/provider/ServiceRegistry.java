package com.mivaro.rsf.provider;

import com.mivaro.rsf.model.ServiceKey;

import java.util.Map;

/**
 * 服务注册接口。
 *
 */
public interface ServiceRegistry {

    /**
     * 注册服务实现对象。
     *
     * @param serviceImplObject 服务实现对象
     */
    void register(Object serviceImplObject);

    /**
     * 注册服务实现对象。
     *
     * @param serviceImplObject 服务实现对象。
     * @param serviceImplClass 服务实现类的class对象。
     */
    void register(Object serviceImplObject, Class serviceImplClass);

    /**
     * 注册服务实现对象。
     *
     * @param serviceImplObject 服务实现对象
     */
    void register(ServiceKey serviceKey, Object serviceImplObject);

    /**
     * 注册服务实现对象。
     *
     * @param serviceImplObject 服务实现对象。
     * @param serviceImplClass 服务实现类的class对象。
     */
    void register(ServiceKey serviceKey, Object serviceImplObject, Class serviceImplClass);

    /**
     * 根据服务标识找出对应的服务实现对象。
     *
     * @param serviceKey 服务标识
     * @return 服务实现对象
     */
    Object getRegisteredServiceObject(ServiceKey serviceKey);

    /**
     * 获取所有注册服务。
     *
     * @return 已注册的服务实现集合
     */
    Map<ServiceKey, Object> getRegisteredServiceObjects();

}
