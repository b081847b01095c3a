/*
 * Adds concurrency limiting to the request pipeline: preHandle takes a slot through
 * ConcurrencyService.acquire, which may throw ResourceBusyException, and onCompletion passes the
 * same context to release so it can undo what acquire recorded.
 */
package com.mivaro.rsf.provider;

public class ConcurrencyInterceptor implements RequestInterceptor {
    private ConcurrencyService concurrencyService;

    /**
     * 构建并发拦截器
     *
     * @param concurrencyService
     */
    public ConcurrencyInterceptor(ConcurrencyService concurrencyService) {
        this.concurrencyService = concurrencyService;
    }

    @Override
    public void preHandle(InRequestContext context) throws Exception {
        concurrencyService.acquire(context);
    }

    @Override
    public void onCompletion(InRequestContext context, Object result,
                             Throwable ex) throws Exception {
        concurrencyService.release(context);
    }
}
