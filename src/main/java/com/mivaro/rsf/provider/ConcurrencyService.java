package com.mivaro.rsf.provider;

/**
 * Title:  并发数限制服务
 */
public interface ConcurrencyService {

    /**
     * 并发请求加锁
     *
     * @param requestContext
     * @throws com.mivaro.rsf.provider.ResourceBusyException
     *          请求并发数超过阈值抛出该异常
     */
    void acquire(InRequestContext requestContext) throws ResourceBusyException;

    /**
     * 并发请求释放锁
     *
     * @param requestContext
     */
    void release(InRequestContext requestContext);

}
