/*
 * Holds a service's metadata, with per-method settings kept in a map from method id to MethodInfo.
 * setContractInfo copies contract-level values from the Contract annotation and setMethodsInfo
 * builds MethodInfo entries from Method annotations; the other MethodInfo fields keep their
 * defaults unless set directly. Every per-method getter goes through method(), which falls back to
 * one shared default MethodInfo when the id is unknown, so callers get default values instead of a
 * failure. toJSONObject relies on fastjson's bean handling, and a nested deserializer rebuilds the
 * circuit-breaker field.
 */
package com.mivaro.rsf.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.mivaro.rsf.provider.annotation.Contract;
import com.mivaro.rsf.provider.annotation.Method;
import com.mivaro.rsf.util.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Service的实现。注解的属性值保存在普通字段中：对象以Java序列化存入ZooKeeper，
 * toJSONObject()带出全部字段，JSON.parseObject(text, ServiceImpl.class)可还原出equals的对象。
 */
public class ServiceImpl implements Service, Serializable {

    private static final long serialVersionUID = -1835409617728945311L;

    /**
     * The timeout for methods without an annotation-derived value, e.g. getTimeout on an unknown
     * id returns 3000.
     */
    public static final long DEFAULT_TIMEOUT = 3000L;
    /**
     * 60000 ms, so by default span logs are sampled at most once a minute.
     */
    public static final long DEFAULT_LOG_SPAN_INTERVAL = 60000L;

    /**
     * One static instance is returned for every unknown id of every ServiceImpl, so its public
     * fields must not be changed or the change would reach all of them.
     */
    private static final MethodInfo DEFAULT_METHOD = new MethodInfo();

    private String contractStr;
    private String implCode;
    private String appCode;
    private String defaultCommunication;
    private String warningPhones;

    // @Contract
    private String contractName;
    private boolean internal;
    private String description;

    // methodId -> 方法配置
    private Map<String, MethodInfo> methods = new HashMap<String, MethodInfo>();

    public ServiceImpl() {
    }

    public ServiceImpl(String contract, String implCode) {
        this.contractStr = contract;
        this.implCode = implCode;
    }

    public void setContractInfo(Contract contract) {
        // A null annotation leaves contractName, internal and description unchanged.
        if (contract != null) {
            contractName = contract.name();
            internal = contract.internal();
            description = contract.description();
        }
    }

    public void setMethodsInfo(Map<String, Method> methodsInfo) {
        // Adds to the current map, replacing entries with the same id; each new MethodInfo starts
        // from field defaults, so communication, thresholds and other settings not taken from the
        // annotation are reset for those ids. A null argument throws NullPointerException.
        for (Map.Entry<String, Method> entry : methodsInfo.entrySet()) {
            Method m = entry.getValue();
            MethodInfo info = new MethodInfo();
            info.idempotent = m.idempotent();
            info.timeout = m.timeout();
            info.retryTimes = m.retryTimes();
            info.description = m.description();
            methods.put(entry.getKey(), info);
        }
    }

    private MethodInfo method(String methodId) {
        // An unknown id and a null map both yield DEFAULT_METHOD, e.g. getRetryTimes on an
        // unconfigured id returns 0.
        MethodInfo info = methods == null ? null : methods.get(methodId);
        return info == null ? DEFAULT_METHOD : info;
    }

    @Override
    public String getId() {
        // Derived rather than stored, so it follows later calls to setContractStr or setImplCode.
        return ServiceKey.getKeyStr(contractStr, implCode);
    }

    @Override
    public boolean isIdempotent(String methodId) {
        return method(methodId).idempotent;
    }

    @Override
    public int getRetryTimes(String methodId) {
        return method(methodId).retryTimes;
    }

    @Override
    public long getTimeout(String methodId) {
        return method(methodId).timeout;
    }

    @Override
    public String getCommunication(String methodId) {
        String commu = method(methodId).communication;
        // A null or empty method setting falls back to the service-wide defaultCommunication,
        // which may itself be null.
        return StringUtils.isEmpty(commu) ? defaultCommunication : commu;
    }

    @Override
    public long getLogSpanInterval(String methodId) {
        return method(methodId).logSpanInterval;
    }

    @Override
    public boolean isAccessRestricted(String methodId) {
        return method(methodId).accessRestricted;
    }

    @Override
    public CircuitBreakerConfig getCircuitBreakerConfig(String methodId) {
        // Null for every unknown id, because DEFAULT_METHOD leaves this field unset.
        return method(methodId).circuitBreakerConfig;
    }

    @Override
    public int getConcurrencyThreshold(String methodId) {
        // Unknown ids get -1, the MethodInfo default.
        return method(methodId).concurrencyThreshold;
    }

    @Override
    public String getConcurrencyThresholdGroup(String methodId) {
        // Null for unknown ids, because the default MethodInfo has no group.
        return method(methodId).concurrencyThresholdGroup;
    }

    @Override
    public ProviderQualifierConfig getProviderQualifierConfig(String methodId) {
        // Null for unknown ids, which DynamicProviderQualifierRepositoryImpl treats as no
        // qualifier.
        return method(methodId).providerQualifierConfig;
    }

    @Override
    public JSONObject toJSONObject() {
        // fastjson writes every no-argument getter, so derived values such as getId also appear in
        // the output even though no field holds them.
        return (JSONObject) JSON.toJSON(this);
    }

    @Override
    public String getContractStr() {
        return contractStr;
    }

    public void setContractStr(String contractStr) {
        this.contractStr = contractStr;
    }

    @Override
    public String getImplCode() {
        return implCode;
    }

    public void setImplCode(String implCode) {
        this.implCode = implCode;
    }

    @Override
    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getDefaultCommunication() {
        return defaultCommunication;
    }

    public void setDefaultCommunication(String defaultCommunication) {
        this.defaultCommunication = defaultCommunication;
    }

    @Override
    public String getWarningPhones() {
        return warningPhones;
    }

    public void setWarningPhones(String warningPhones) {
        this.warningPhones = warningPhones;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, MethodInfo> getMethods() {
        return methods;
    }

    public void setMethods(Map<String, MethodInfo> methods) {
        // Stores the map as given; method() tolerates a null map and then answers every id with
        // DEFAULT_METHOD.
        this.methods = methods;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceImpl that = (ServiceImpl) o;
        // Compares every field, including the whole methods map, which in turn relies on
        // MethodInfo.equals.
        return internal == that.internal
                && Objects.equals(contractStr, that.contractStr)
                && Objects.equals(implCode, that.implCode)
                && Objects.equals(appCode, that.appCode)
                && Objects.equals(defaultCommunication, that.defaultCommunication)
                && Objects.equals(warningPhones, that.warningPhones)
                && Objects.equals(contractName, that.contractName)
                && Objects.equals(description, that.description)
                && Objects.equals(methods, that.methods);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contractStr, implCode, appCode, defaultCommunication, warningPhones, contractName,
                internal, description, methods);
    }

    @Override
    public String toString() {
        return toJSONObject().toJSONString();
    }

    /**
     * 一个方法的配置。前四项来自@Method，其余由仓库配置。
     */
    public static class MethodInfo implements Serializable {

        private static final long serialVersionUID = 5378064260949115462L;

        public boolean idempotent = false;
        /**
         * These initial values apply to DEFAULT_METHOD and to any MethodInfo whose field is never
         * assigned.
         */
        public long timeout = DEFAULT_TIMEOUT;
        public int retryTimes = 0;
        public String description;
        public String communication;
        public long logSpanInterval = DEFAULT_LOG_SPAN_INTERVAL;
        public boolean accessRestricted = false;
        /**
         * -1 means no limit, the same convention ConcurrencyThresholdGroup uses.
         */
        public int concurrencyThreshold = -1;
        public String concurrencyThresholdGroup;
        /**
         * When parsing, fastjson uses the deserializer below for this field only.
         */
        @JSONField(deserializeUsing = CircuitBreakerConfigDeserializer.class)
        public CircuitBreakerConfig circuitBreakerConfig;
        public ProviderQualifierConfig providerQualifierConfig;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MethodInfo that = (MethodInfo) o;
            // Covers all eleven fields, so two method entries that differ only in, say, the
            // communication name are unequal.
            return idempotent == that.idempotent
                    && timeout == that.timeout
                    && retryTimes == that.retryTimes
                    && logSpanInterval == that.logSpanInterval
                    && accessRestricted == that.accessRestricted
                    && concurrencyThreshold == that.concurrencyThreshold
                    && Objects.equals(description, that.description)
                    && Objects.equals(communication, that.communication)
                    && Objects.equals(concurrencyThresholdGroup, that.concurrencyThresholdGroup)
                    && Objects.equals(circuitBreakerConfig, that.circuitBreakerConfig)
                    && Objects.equals(providerQualifierConfig, that.providerQualifierConfig);
        }

        @Override
        public int hashCode() {
            return Objects.hash(idempotent, timeout, retryTimes, description, communication, logSpanInterval,
                    accessRestricted, concurrencyThreshold, concurrencyThresholdGroup, circuitBreakerConfig,
                    providerQualifierConfig);
        }
    }

    /**
     * CircuitBreakerConfig没有setter，按其getter写出的JSON用构造方法还原。
     */
    public static class CircuitBreakerConfigDeserializer implements ObjectDeserializer {

        @Override
        @SuppressWarnings("unchecked")
        public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            JSONObject o = parser.parseObject();
            if (o == null) {
                return null;
            }
            // A missing key becomes 0 or 0.0 instead of failing, and the six values must stay in
            // the order of CircuitBreakerConfig's constructor parameters.
            return (T) new CircuitBreakerConfig(o.getIntValue("ringBufferSizeInClosedState"),
                    o.getFloatValue("failureRateThresholdInClosedState"),
                    o.getLongValue("waitDurationInOpenState"),
                    o.getIntValue("ringBufferSizeInHalfOpenState"),
                    o.getFloatValue("failureRateThresholdInHalfOpenState"),
                    o.getIntValue("maxConcurrentExecutionsInHalfOpenState"));
        }

        @Override
        public int getFastMatchToken() {
            // Tells fastjson that the value must start with an opening brace.
            return JSONToken.LBRACE;
        }
    }
}
