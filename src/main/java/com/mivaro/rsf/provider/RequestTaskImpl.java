/*
 * Runs one provider request on a worker thread. It records how long the request waited, installs
 * the request trace, an ExecuteContext and the caller's attachments as thread-local state, and
 * looks up the registered service object. It then runs the execute interceptors, invokes the
 * target method reflectively or through DynamicService, and writes the result or exception to the
 * InRequestContext. Thread-local state is cleared in finally because pool threads are reused
 * across requests. An asynchronous service instead replies later through ExecuteContextWrapper,
 * which stamps the end time and converts exceptions.
 */
package com.mivaro.rsf.provider;

import com.mivaro.rsf.Attachments;
import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.ServiceException;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.statistic.Request;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 请求的具体执行体实现。
 * 用来在业务线程池中执行业务JOB。
 *
 */
public class RequestTaskImpl implements RequestTask {

    private static Logger logger = LoggerFactory.getLogger(RequestTaskImpl.class);

    /** 请求上下文 */
    private InRequestContext requestContext;

    /** service_method级服务执行拦截链 */
    private List<RequestInterceptor> executeInterceptors;

    /** 服务注册信息接口 */
    private ServiceRegistry serviceRegistry;

    /**
     * 构造方法。
     *
     * @param requestContext 请求上下文
     * @param executeInterceptors service_method级服务执行拦截链
     * @param serviceRegistry 服务注册信息接口
     */
    public RequestTaskImpl(InRequestContext requestContext, List<RequestInterceptor> executeInterceptors,
                           ServiceRegistry serviceRegistry) {
        this.requestContext = requestContext;
        this.executeInterceptors = executeInterceptors;
        this.serviceRegistry = serviceRegistry;
    }

    @Override
    public InRequestContext getRequestContext() {
        return requestContext;
    }

    /**
     * 真正的执行业务JOB。
     */
    @Override
    public void run() {
        Request requestTrace = requestContext.getRequestTrace();
        // Wait time runs from receipt to the moment a worker starts the task; for example,
        // received at 1000 ms and started at 1250 ms gives 250 ms.
        requestTrace.setWaitJobExecuteCost(System.currentTimeMillis() - requestTrace.getRequestReceiveTime());

        Invocation invocation = requestContext.getInvocation();
        // These thread locals are set before the try so business code and interceptors can reach
        // them; the finally block removes all three whether the call succeeds or fails.
        Request.setThreadLocal(requestTrace);
        ExecuteContext executeContext = new ExecuteContextWrapper(requestContext);
        ExecuteContextHolder.set(executeContext);
        restoreAttachments(invocation);

        try {
            ServiceKey serviceKey = invocation.getServiceKey();
            Object serviceObj = serviceRegistry.getRegisteredServiceObject(serviceKey);
            // A missing registration becomes an RSFException, which the catch below writes back as
            // the response.
            if (serviceObj == null) {
                throw new RSFException("Can not find serviceObj,service is " + serviceKey, true);
            }

            // Each interceptor is pushed onto the context only after its preHandle returns. If one
            // throws, the context holds just the interceptors that passed, in order.
            for (RequestInterceptor interceptor : executeInterceptors) {
                interceptor.preHandle(requestContext);
                requestContext.push(interceptor);
            }
            // Start time is stamped after the interceptors run, so their time is excluded from
            // service execution time.
            requestTrace.setServiceExecuteStartTime(System.currentTimeMillis());
            Object result;
            if (logger.isDebugEnabled()) {
                logger.debug("Biz method of invocation start:" + invocation.getId() + ",index is " + requestContext.getIndex());
            }
            if (serviceObj instanceof DynamicService) {
                result = invokeDynamicServiceMethod(invocation, serviceObj, requestTrace);
            } else {
                result = invokeServiceObjMethod(invocation, serviceObj, requestTrace);
            }
            // Non-idempotent invocations are logged at info level even when debug is off.
            if (logger.isDebugEnabled() || !invocation.isIdempotent()) {
                logger.info("Biz method of invocation executed:" + invocation.getId() + ",index is " + requestContext.getIndex());
            }

            boolean isAsync = requestContext.isAsync();
            requestTrace.setIsAsync(isAsync);
            long now = System.currentTimeMillis();
            requestTrace.setServiceHoldThreadEndTime(now);
            // In async mode the service has taken over the reply, so neither the end time nor the
            // result is written here; the service answers later through ExecuteContext.
            if (!isAsync) {
                requestTrace.setServiceExecuteEndTime(now);
                requestContext.writeResult(result);
            }
        } catch (Throwable ex) {
            // Any failure is written back to the caller instead of propagating out of the worker
            // thread. This covers the ServiceException from the invoke helpers and errors thrown
            // by interceptors.
            requestContext.writeException(ex);
        } finally {
            Request.clearThreadLocal();
            ExecuteContextHolder.clear();
            Attachments.cleanAtS();
        }
    }

    /**
     * 执行DynamicService具体方法。
     *
     * @param invocation 请求信息
     * @param targetObject 业务实现对象
     * @return 执行结果
     * @throws Throwable 执行异常
     */
    protected Object invokeDynamicServiceMethod(Invocation invocation, Object targetObject, Request requestTrace) throws Throwable {
        ServiceKey serviceKey = invocation.getServiceKey();
        DynamicService dynamicService = (DynamicService) targetObject;
        try {
            return dynamicService.service(serviceKey.getContract(),
                    invocation.getMethodName(),
                    serviceKey.getImplCode(),
                    invocation.getArguments(),
                    invocation.makeParameterTypes());
        } catch (Throwable ex) {
            // Every throwable from DynamicService counts as a business failure. The end times are
            // stamped, the optional global converter may replace the exception, and the result is
            // wrapped in ServiceException carrying the converted message.
            long now = System.currentTimeMillis();
            requestTrace.setServiceHoldThreadEndTime(now);
            requestTrace.setServiceExecuteEndTime(now);

            ExceptionConverter exceptionConverter = ExceptionConverterConfig.getConverter();
            ex = exceptionConverter == null ? ex : exceptionConverter.convert(ex);
            throw new ServiceException(ex.getMessage(), ex);
        }
    }

    /**
     * 执行服务接口实现类的具体方法。
     *
     * @param invocation 请求信息
     * @param targetObject 业务实现对象
     * @return 执行结果
     * @throws Throwable 执行异常
     */
    protected Object invokeServiceObjMethod(Invocation invocation, Object targetObject, Request requestTrace) throws Throwable {
        try {
            return MethodUtils.invokeMethod(targetObject, invocation.getMethodName(),
                    invocation.getArguments(), invocation.makeParameterTypes());
        } catch (InvocationTargetException ex) {
            // InvocationTargetException means the business method itself threw; its target
            // exception is converted and wrapped just as on the dynamic path.
            long now = System.currentTimeMillis();
            requestTrace.setServiceHoldThreadEndTime(now);
            requestTrace.setServiceExecuteEndTime(now);
            ExceptionConverter exceptionConverter = ExceptionConverterConfig.getConverter();

            Throwable e = exceptionConverter == null ? ex.getTargetException()
                    : exceptionConverter.convert(ex.getTargetException());

            throw new ServiceException(e.getMessage(), e);
        } catch (Throwable ex) {
            // Other failures, such as the method not being found or accessible, mean business code
            // never ran. The start time is reset to 0 and the raw exception reaches the catch in
            // run unwrapped.
            requestTrace.setServiceExecuteStartTime(0);
            throw ex;
        }
    }

    /**
     * 恢复attachments数据到当前线程内。
     */
    private void restoreAttachments(Invocation invocation) {
        // Null attachments are skipped. Each entry is copied into the thread-local store that
        // Attachments.cleanAtS empties after the call.
        Map<String, String> attachments = invocation.getAttachments();
        if (attachments != null) {
            for (Map.Entry<String, String> entry : attachments.entrySet()) {
                Attachments.putAtS(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * ExecuteContext接口实现的内部类
     */
    private class ExecuteContextWrapper implements ExecuteContext {

        private InRequestContext requestContext;

        public ExecuteContextWrapper(InRequestContext requestContext) {
            this.requestContext = requestContext;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void async() {
            requestContext.async();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isAsync() {
            return requestContext.isAsync();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void writeResult(Object result) {
            // Used by asynchronous services to finish a request. It stamps only the execute end
            // time, since the hold-thread end time was already set when run returned.
            Request requestTrace = requestContext.getRequestTrace();
            requestTrace.setServiceExecuteEndTime(System.currentTimeMillis());

            requestContext.writeResult(result);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void writeException(Throwable ex) {
            Request requestTrace = requestContext.getRequestTrace();
            requestTrace.setServiceExecuteEndTime(System.currentTimeMillis());

            ExceptionConverter exceptionConverter = ExceptionConverterConfig.getConverter();
            ex = exceptionConverter == null ? ex : exceptionConverter.convert(ex);

            // Async failures get the same conversion and ServiceException wrapping as synchronous
            // business exceptions.
            requestContext.writeException(new ServiceException(ex.getMessage(), ex));
        }
    }

}
