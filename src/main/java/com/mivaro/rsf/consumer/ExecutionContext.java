/*
 * Contract for the state of one call. It joins Span and Future and exposes the invocation, method
 * data, serialization, timeouts and provider qualification, along with entry points that receive a
 * result or an indexed failure.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.Result;
import com.mivaro.rsf.model.Serialization;
import com.mivaro.rsf.statistic.Span;

/**
 * @Description 执行上下文
 */
public interface ExecutionContext extends Span, Future {

    Invocation getInvocation();
    
    Repository.ServiceMethodHotData getServiceMethodHotData();
    
    int getServiceMethodIndex();
    
    Serialization getSerialization();

    long getRequestTimeout();

    long getTotalTimeout();
    
    ProviderQualification getProviderQualification();
    
    void handlerResult(Result result);
    
    /**
     * Takes an integer index along with the failure, matching the integer-keyed failure map in
     * ExceedRetryLimitException.
     */
    void handlerException(int index, Throwable throwable);

}
