/*
 * Holds how providers are filtered for one service method: a default type plus per-consumer
 * overrides, resolved by getConfigType, and the values each type needs, such as an argument index
 * and expression, an organization name, or a script. All fields are plain bean properties. equals
 * and hashCode cover every field, so two configs with equal settings compare equal.
 */
package com.mivaro.rsf.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * 服务方法的提供者筛选配置。类型为NONE、SCRIPT、SAME_LDC、MASTER_LDC、YG_BUYER_HASH或YFB_BUYER_HASH，
 * 可按消费方应用分别指定。
 */
public class ProviderQualifierConfig implements Serializable {

    private static final long serialVersionUID = -4465310290587617458L;

    /**
     * May be null, in which case getConfigType returns null for any consumer without its own
     * entry.
     */
    private String defaultConfigType;
    // consumerAppCode -> configType
    private Map<String, String> consumerConfigTypes;
    // 取买家的参数下标及SpEL表达式
    private int argIndex;
    private String expression;
    private String organizationName;
    // SCRIPT类型的脚本
    private String script;

    public String getConfigType(String consumerAppCode) {
        // A null map or a consumer without an entry falls back to the default, e.g. overrides
        // {appA=SCRIPT} with default NONE give SCRIPT for appA and NONE for appB.
        String type = consumerConfigTypes == null ? null : consumerConfigTypes.get(consumerAppCode);
        return type != null ? type : defaultConfigType;
    }

    public String getDefaultConfigType() {
        return defaultConfigType;
    }

    public void setDefaultConfigType(String defaultConfigType) {
        this.defaultConfigType = defaultConfigType;
    }

    public Map<String, String> getConsumerConfigTypes() {
        return consumerConfigTypes;
    }

    public void setConsumerConfigTypes(Map<String, String> consumerConfigTypes) {
        this.consumerConfigTypes = consumerConfigTypes;
    }

    public int getArgIndex() {
        return argIndex;
    }

    public void setArgIndex(int argIndex) {
        this.argIndex = argIndex;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProviderQualifierConfig that = (ProviderQualifierConfig) o;
        return argIndex == that.argIndex
                && Objects.equals(defaultConfigType, that.defaultConfigType)
                && Objects.equals(consumerConfigTypes, that.consumerConfigTypes)
                && Objects.equals(expression, that.expression)
                && Objects.equals(organizationName, that.organizationName)
                && Objects.equals(script, that.script);
    }

    @Override
    public int hashCode() {
        return Objects.hash(defaultConfigType, consumerConfigTypes, argIndex, expression, organizationName, script);
    }
}
