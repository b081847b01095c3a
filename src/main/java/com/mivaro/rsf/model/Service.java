/*
 * A read-only view of a published service's metadata: identifying fields for the whole service
 * plus per-method settings looked up by method id, covering timeout, retries, communication,
 * logging, access, circuit breaking, concurrency limits and provider filtering.
 */
package com.mivaro.rsf.model;

import com.alibaba.fastjson.JSONObject;

/**
 * 服务的元数据。按方法取值的参数都以methodId为键。
 */
public interface Service {

    String getId();

    String getContractStr();

    String getImplCode();

    /**
     * 服务提供方的应用编码
     */
    String getAppCode();

    String getWarningPhones();

    /**
     * ServiceImpl answers for an id it does not know with built-in defaults instead of failing.
     */
    boolean isIdempotent(String methodId);

    int getRetryTimes(String methodId);

    long getTimeout(String methodId);

    /**
     * 通信配置名，方法未指定时为服务的默认配置
     */
    String getCommunication(String methodId);

    /**
     * span日志的采样间隔(ms)，小于等于0时每次都记录
     */
    long getLogSpanInterval(String methodId);

    boolean isAccessRestricted(String methodId);

    /**
     * 为null时不熔断
     */
    CircuitBreakerConfig getCircuitBreakerConfig(String methodId);

    /**
     * -1表示不限制
     */
    int getConcurrencyThreshold(String methodId);

    /**
     * 并发阈值组编码，为空时不使用
     */
    String getConcurrencyThresholdGroup(String methodId);

    /**
     * 为null时不做提供者筛选
     */
    ProviderQualifierConfig getProviderQualifierConfig(String methodId);

    JSONObject toJSONObject();
}
