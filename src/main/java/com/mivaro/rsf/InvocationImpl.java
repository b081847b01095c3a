/*
 * Holds one remote call's data in a form that Java serialization and fastjson can carry. Parameter
 * types travel as class-name strings and are turned back into Class objects lazily by
 * makeParameterTypes, which caches them in a transient field. The service key and the service
 * method id are excluded from JSON and are rebuilt on demand from contract, implCode and methodId.
 * The full constructor computes methodId from the method name and argument types.
 */
package com.mivaro.rsf;

import com.alibaba.fastjson.annotation.JSONField;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.util.MethodIdUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Invocation的实现。参数类型以类名传输，JSON解码时私有字段按名填充。
 */
public class InvocationImpl implements Invocation, Serializable {

    private static final long serialVersionUID = 4213508461387512036L;

    private String id;
    private String contract;
    private String implCode;
    private String methodName;
    private String methodId;
    private String[] parameterTypes;
    private Object[] arguments;
    /**
     * Starts as an empty map; getAttachment and setAttachment also accept a null map, and
     * setAttachment recreates it on the first write.
     */
    private Map<String, String> attachments = new HashMap<String, String>();
    /**
     * The timeout, retry count and idempotent flag default to 0, 0 and false until set, and no
     * range is checked.
     */
    private long requestTimeout;
    private int retryTimes;
    private boolean idempotent;

    // 还原后的参数类型，不参与序列化
    private transient Class[] parameterClasses;

    public InvocationImpl() {
    }

    /**
     * argTypes和args都可以为null(无参方法)。
     */
    public InvocationImpl(String id, String contract, String implCode, String methodName, Class[] argTypes,
            Object[] args) {
        this.id = id;
        this.contract = contract;
        this.implCode = implCode;
        this.methodName = methodName;
        this.methodId = MethodIdUtils.getMethodId(methodName, argTypes);
        this.arguments = args;
        // On the creating side the given Class objects are kept, so makeParameterTypes loads
        // nothing; after Java deserialization this transient field is null and is rebuilt from
        // parameterTypes.
        this.parameterClasses = argTypes;
        // With null argTypes, parameterTypes stays null, so makeParameterTypes returns null for a
        // no-argument call, not an empty array.
        if (argTypes != null) {
            parameterTypes = new String[argTypes.length];
            for (int i = 0; i < argTypes.length; i++) {
                // getName gives the JVM binary name, e.g. int for int.class, java.lang.String for
                // String.class and [Ljava.lang.String; for String[].class.
                parameterTypes[i] = argTypes[i].getName();
            }
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getContract() {
        return contract;
    }

    @Override
    public String getImplCode() {
        return implCode;
    }

    @Override
    @JSONField(serialize = false)
    public ServiceKey getServiceKey() {
        // A new key object on every call, derived entirely from contract and implCode, so nothing
        // extra needs to be serialized.
        return new ServiceKey(contract, implCode);
    }

    @Override
    public String getMethodName() {
        return methodName;
    }

    @Override
    public String getMethodId() {
        return methodId;
    }

    @Override
    @JSONField(serialize = false)
    public String getServiceMethodId() {
        // Joins the key's toString and methodId with a slash; the qualifier repository builds its
        // cache key in exactly this shape.
        return getServiceKey() + "/" + methodId;
    }

    @Override
    public String[] getParameterTypes() {
        return parameterTypes;
    }

    /**
     * 支持基本类型(如int)和数组类型名，由线程上下文类加载器加载。
     */
    @Override
    public Class[] makeParameterTypes() {
        // Resolves only when nothing is cached and names exist; the result is stored in
        // parameterClasses, so each name is loaded at most once per object.
        if (parameterClasses == null && parameterTypes != null) {
            Class[] classes = new Class[parameterTypes.length];
            for (int i = 0; i < parameterTypes.length; i++) {
                try {
                    classes[i] = org.apache.commons.lang3.ClassUtils.getClass(parameterTypes[i]);
                } catch (ClassNotFoundException ex) {
                    // A name that cannot be loaded fails the whole call with an RSFException
                    // naming the type, instead of leaving a null slot in the array.
                    throw new RSFException("Can not find parameter type " + parameterTypes[i], ex);
                }
            }
            parameterClasses = classes;
        }
        return parameterClasses;
    }

    @Override
    public Object[] getArguments() {
        return arguments;
    }

    @Override
    public String getAttachment(String key) {
        // Returns null for a missing key and also when the map itself is null.
        return attachments == null ? null : attachments.get(key);
    }

    @Override
    public void setAttachment(String key, String value) {
        if (attachments == null) {
            attachments = new HashMap<String, String>();
        }
        attachments.put(key, value);
    }

    @Override
    public Map<String, String> getAttachments() {
        // Returns the live map, not a copy, so changes made by a caller affect this invocation.
        return attachments;
    }

    @Override
    public long getRequestTimeout() {
        return requestTimeout;
    }

    @Override
    public void setRequestTimeout(long requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    @Override
    public int getRetryTimes() {
        return retryTimes;
    }

    @Override
    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    @Override
    public boolean isIdempotent() {
        return idempotent;
    }

    @Override
    public void setIdempotent(boolean idempotent) {
        this.idempotent = idempotent;
    }
}
