/*
 * Client-side handle for one remote service, identified by contract and implementation code, with
 * three call styles. invoke returns the call's value directly, invokeWithCallback takes a Callback
 * and returns nothing, and asyncInvoke returns a Future. Each style has overloads with argTypes
 * and with Options, and the forms without argTypes are deprecated in favour of forms that take it.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.ServiceException;

public interface ServiceAgent {
    String getContract();

    String getImplCode();

    /**
     * @deprecated replaced by
     *             {@link com.mivaro.rsf.consumer.ServiceAgent#invoke(String, Object[], Class[], Options)} 
     */
    @Deprecated
    Object invoke(String method, Object[] args) throws ServiceException,
            RSFException;

    /**
     * Preferred synchronous form. Only the invoke overloads declare ServiceException; the callback
     * and future forms declare only RSFException.
     */
    Object invoke(String method, Object[] args, Class[] argTypes) throws ServiceException,
            RSFException;

    /**
     * @deprecated replaced by
     *             {@link com.mivaro.rsf.consumer.ServiceAgent#invoke(String, Object[], Class[], Options)}
     */
    @Deprecated
    Object invoke(String method, Object[] args,
                  Options options) throws ServiceException, RSFException;

    /**
     * Full synchronous form that the deprecated overloads point to. It is one of the three
     * overloads ServiceAgentImpl guards with its initialization check.
     */
    Object invoke(String method, Object[] args, Class[] argTypes,
                  Options options) throws ServiceException, RSFException;

    /**
     * @deprecated replaced by
     *             {@link com.mivaro.rsf.consumer.ServiceAgent#invokeWithCallback(String, Object[], Class[], com.mivaro.rsf.consumer.Callback)}
     */
    @Deprecated
    void invokeWithCallback(String method, Object[] args,
                            Callback callback) throws RSFException;

    void invokeWithCallback(String method, Object[] args, Class[] argTypes,
                            Callback callback) throws RSFException;

    /**
     * @deprecated replaced by
     *             {@link com.mivaro.rsf.consumer.ServiceAgent#invokeWithCallback(String, Object[], Class[], com.mivaro.rsf.consumer.Callback, Options)}
     */
    @Deprecated
    void invokeWithCallback(String method, Object[] args, Callback callback,
                            Options options) throws RSFException;

    /**
     * Full callback form that the deprecated callback overloads point to; ServiceAgentImpl
     * overrides this one.
     */
    void invokeWithCallback(String method, Object[] args, Class[] argTypes, Callback callback,
                            Options options) throws RSFException;

    /**
     * @deprecated replaced by
     *             {@link com.mivaro.rsf.consumer.ServiceAgent#asyncInvoke(String, Object[], Class[])}
     */
    @Deprecated
    Future asyncInvoke(String method, Object[] args) throws RSFException;

    Future asyncInvoke(String method, Object[] args, Class[] argsTypes) throws RSFException;

    /**
     * @deprecated replaced by
     *             {@link com.mivaro.rsf.consumer.ServiceAgent#asyncInvoke(String, Object[], Class[], Options)}
     */
    @Deprecated
    Future asyncInvoke(String method, Object[] args,
                       Options options) throws RSFException;

    /**
     * Full asynchronous form that the deprecated async overloads point to; ServiceAgentImpl
     * overrides this one.
     */
    Future asyncInvoke(String method, Object[] args, Class[] argTypes,
                       Options options) throws RSFException;
}
