/*
 * Request hook: preHandle runs first and may throw; onCompletion receives the outcome.
 */
package com.mivaro.rsf.provider;

public interface RequestInterceptor {
    void preHandle(InRequestContext context) throws Exception;

    void onCompletion(InRequestContext context, Object result, Throwable ex) throws Exception;
}
