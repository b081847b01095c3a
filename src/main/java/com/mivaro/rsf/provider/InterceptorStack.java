package com.mivaro.rsf.provider;

/**
 * 拦截器栈
 *
 */
public interface InterceptorStack {

    /**
     * 压入拦截器到栈
     */
    void push(RequestInterceptor interceptor);
}
