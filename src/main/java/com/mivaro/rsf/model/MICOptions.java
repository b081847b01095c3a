/*
 * A value object holding three optional call overrides, fixed at construction with no setters.
 * equals and hashCode cover all three fields, so instances with the same settings are
 * interchangeable.
 */
package com.mivaro.rsf.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * 某消费方应用调用某服务方法的选项，-1或null表示未设置。
 */
public class MICOptions implements Serializable {

    private static final long serialVersionUID = -2874036165208533919L;

    /**
     * The -1 initializers are always overwritten by the only constructor, so a caller must pass -1
     * explicitly to leave a value unset.
     */
    private int retryTimes = -1;
    private long timeout = -1;
    private Serialization serialization;

    public MICOptions(int retryTimes, long timeout, Serialization serialization) {
        this.retryTimes = retryTimes;
        this.timeout = timeout;
        this.serialization = serialization;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public long getTimeout() {
        return timeout;
    }

    public Serialization getSerialization() {
        return serialization;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MICOptions that = (MICOptions) o;
        // Compares all three fields, so the same retry count and timeout with a different
        // serialization gives unequal options.
        return retryTimes == that.retryTimes && timeout == that.timeout && serialization == that.serialization;
    }

    @Override
    public int hashCode() {
        return Objects.hash(retryTimes, timeout, serialization);
    }

    @Override
    public String toString() {
        return "MICOptions[retryTimes=" + retryTimes + ",timeout=" + timeout + ",serialization=" + serialization + "]";
    }
}
