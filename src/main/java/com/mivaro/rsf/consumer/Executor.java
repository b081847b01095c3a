/*
 * Contract for running invocations: synchronously, with a callback, or through a Future.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.Result;

/**
 * @Description 执行体
 */
public interface Executor {

    // 同步调用
    Result invoke(Invocation invocation, Options options) throws RSFException;

    // 异步调用
    void invoke(Invocation invocation, Options options, Callback callback);
    
    // 异步调用
    Future asyncInvoke(Invocation invocation, Options options);
    
    /**
     * ConsumerContextImpl calls this first during its destroy.
     */
    void destroy();

}
