/*
 * Describes one remote call: the target service (contract plus implCode), the method and its
 * arguments, string attachments, and timeout, retry and idempotence settings. Only the attachments
 * and those three settings have setters; the identifying fields are read-only through this
 * interface.
 */
package com.mivaro.rsf;

import com.mivaro.rsf.model.ServiceKey;

import java.util.Map;

/**
 * 一次远程调用的请求信息，随InvocationMsg传输。
 */
public interface Invocation {

    String getId();

    String getContract();

    String getImplCode();

    ServiceKey getServiceKey();

    String getMethodName();

    /**
     * MethodIdUtils.getMethodId(methodName, argTypes)
     */
    String getMethodId();

    /**
     * 整个JVM内唯一的服务方法标识：serviceKey/methodId
     */
    String getServiceMethodId();

    /**
     * 参数类型的类名
     */
    String[] getParameterTypes();

    /**
     * 由类名还原参数类型
     */
    Class[] makeParameterTypes();

    Object[] getArguments();

    /**
     * Attachments carry extra string key/value pairs alongside the arguments; setAttachment
     * overwrites an existing key.
     */
    String getAttachment(String key);

    void setAttachment(String key, String value);

    Map<String, String> getAttachments();

    long getRequestTimeout();

    void setRequestTimeout(long requestTimeout);

    int getRetryTimes();

    void setRetryTimes(int retryTimes);

    boolean isIdempotent();

    void setIdempotent(boolean idempotent);
}
