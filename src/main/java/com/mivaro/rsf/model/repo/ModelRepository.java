package com.mivaro.rsf.model.repo;

import com.mivaro.rsf.model.Communication;
import com.mivaro.rsf.model.ConcurrencyThresholdGroup;
import com.mivaro.rsf.model.HostWeights;
import com.mivaro.rsf.model.MICOptions;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.model.ServiceKey;

import java.util.Map;

/**
 * Model的Repository
 *
 */
public interface ModelRepository {

    /**
     * 通过ServiceKey获取Service
     *
     * @param serviceKey ServiceKey
     * @return 要获取的Service
     * @throws RepositoryException 如果获取出错抛出异常
     */
    ValueHolder<Service> getService(ServiceKey serviceKey) throws RepositoryException;

    /**
     * 添加一个针对Service的监听器
     *
     * @param serviceKey ServiceKey
     * @param rawValue   要监听的值当前的原始值
     * @param lsn        要添加的监听器
     */
    void monitorService(ServiceKey serviceKey, Service rawValue, ServiceListener lsn);

    /**
     * 通过consumer的appCode获取其communication
     *
     * @param appCode consumer的appCode
     * @return communication
     * @throws RepositoryException 如果获取出错抛出异常
     */
    ValueHolder<Map<String, Communication>> getCommunications(String appCode)
            throws RepositoryException;

    /**
     * 通过appCode获取其配置
     *
     * @param appCode appCode
     * @return 要获取的配置
     */
    ValueHolder<String> getAppConfigs(String appCode);

    /**
     * 通过appCode监听其配置，当其配置改变时调用监听器
     *
     * @param appCode  appCode
     * @param rawValue 要监听的值当前的原始值
     * @param lsn      要添加的监听器
     */
    void monitorAppConfigs(String appCode, String rawValue, AppConfigsListener lsn);

    /**
     * 通过ServiceKey和methodName来获取其method的并发限制
     *
     * @param serviceKey ServiceKey
     * @param methodName methodName
     * @param appCode    consumer的appCode
     * @return methodName的并发限制
     */
    ValueHolder<Integer> getActiveLimit(ServiceKey serviceKey, String methodName, String appCode);

    /**
     * 通过ServiceKey和methodName来获取其method的access token
     *
     * @param serviceKey ServiceKey
     * @param methodName methodName
     * @param appCode    consumer的appCode
     * @return methodName的access token
     */
    ValueHolder<String> getAccessToken(ServiceKey serviceKey, String methodName, String appCode);

    /**
     * 通过ServiceKey和methodName来获取其method的MICOptions
     *
     * @param serviceKey ServiceKey
     * @param methodName methodName
     * @param appCode    consumer的appCode
     * @return methodName的MICOptions
     */
    ValueHolder<MICOptions> getMICOptions(ServiceKey serviceKey, String methodName, String appCode);

    /**
     * 获取某consumer中关键词与分组阈值的Map
     *
     * @param appCode consumer的appCode
     * @return 关键词与分组阈值的Map
     */
    ValueHolder<Map<String, ConcurrencyThresholdGroup>> getConcurrencyThresholdGroups(String appCode);

    /**
     * 获取某个应用下provider机器的权重
     *
     * @param appCode provider应用名
     * @return 机器权重
     */
    ValueHolder<HostWeights> getHostWeights(String appCode);

    /**
     * 添加一个针对HostWeights的监听器
     *
     * @param appCode    provider的appCode
     * @param rawWeights 要监听的值当前的原始值
     * @param lsn        要添加的监听器
     */
    void monitorHostWeights(String appCode, HostWeights rawWeights, HostWeightsListener lsn);

    /**
     * 关闭Repository
     */
    void shutdown();
}
