/*
 * Holds the state of one incoming invocation on the provider side and produces its single reply.
 * The constructor copies the invocation and its index from the received message and starts a
 * Request trace with the receive time and timeouts, and getService resolves the target lazily from
 * the Repository. Handlers push RequestInterceptors while processing, and the first writeResult or
 * writeException runs them in reverse order. It then builds a ResultImpl with timing attachments,
 * wraps it in the serialization the caller used and writes it on the connection. The write
 * listener completes the trace, reports statistics and closes the connection on write failures
 * other than encoding errors.
 */
package com.mivaro.rsf.provider;

import com.mivaro.framework.commons.net.CoderException;
import com.mivaro.framework.commons.net.tcp.TcpConnection;
import com.mivaro.framework.commons.net.tcp.TcpConnectionFuture;
import com.mivaro.framework.commons.net.tcp.TcpConnectionListener;
import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.Result;
import com.mivaro.rsf.ResultImpl;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.ServiceNotFoundException;
import com.mivaro.rsf.protocol.tcp.FastJsonResult;
import com.mivaro.rsf.protocol.tcp.HessianResult;
import com.mivaro.rsf.protocol.tcp.InvocationMsg;
import com.mivaro.rsf.protocol.tcp.KryoResult;
import com.mivaro.rsf.statistic.ProviderStatisticService;
import com.mivaro.rsf.statistic.Request;
import com.mivaro.rsf.util.NetUtils;
import com.mivaro.rsf.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InRequestContext默认实现
 *
 */
public class InRequestContextImpl implements InRequestContext {

    protected static Logger logger = LoggerFactory.getLogger(InRequestContextImpl.class);

    /**
     * Per-message index taken from the InvocationMsg, copied into the response and passed with the
     * invocation id to log and statistics calls.
     */
    private int index;

    private Invocation invocation;

    /**
     * Cached result of getService, which stays null until a lookup succeeds.
     */
    private volatile Service service;

    private Request requestTrace;

    private volatile boolean async = false;

    /**
     * Guards _handle so only the first writeResult or writeException produces a response.
     */
    private AtomicBoolean complete = new AtomicBoolean(false);

    private Map<String, Object> attributes = new HashMap<String, Object>();

    /**
     * Interceptors pushed while handling, popped last-in-first-out when the result is written.
     */
    private Stack<RequestInterceptor> interceptorStack = new Stack<RequestInterceptor>();

    private TcpConnection connection;

    private Repository repository;

    private ProviderStatisticService providerStatisticService;

    public InRequestContextImpl(Repository repository,
            ProviderStatisticService providerStatisticService, InvocationMsg invocationMsg,
            TcpConnection connection) {
        this.repository = repository;
        this.providerStatisticService = providerStatisticService;
        this.invocation = invocationMsg.invocation;
        this.index = invocationMsg.index;
        this.requestTrace = new Request();
        requestTrace.setRequestTimeout(invocation.getRequestTimeout());
        // The total timeout covers the first attempt plus every retry: a 500 ms request timeout
        // with 2 retries gives 500 * 3 = 1500 ms.
        requestTrace.setTotalTimeout(
                invocation.getRequestTimeout() * (invocation.getRetryTimes() + 1));
        requestTrace.setRequestReceiver(NetUtils.getLocalHost());
        // The receive time is always set here, so later subtractions from it never unbox null.
        requestTrace.setRequestReceiveTime(System.currentTimeMillis());
        this.connection = connection;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public Invocation getInvocation() {
        return invocation;
    }

    @Override
    public Service getService() {
        // The lookup repeats on each call until a service is found, because a miss throws without
        // caching anything.
        if (service != null) {
            return service;
        }
        ServiceKey key = invocation.getServiceKey();
        service = repository.getService(key);
        if (service == null) {
            throw new ServiceNotFoundException("No service [" + key + "].");
        }
        return service;
    }

    @Override
    public Request getRequestTrace() {
        return requestTrace;
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void push(RequestInterceptor interceptor) {
        interceptorStack.push(interceptor);
    }

    @Override
    public void async() {
        this.async = true;
    }

    @Override
    public boolean isAsync() {
        return async;
    }

    @Override
    public void writeResult(Object result) {
        _handle(result, null);
    }

    @Override
    public void writeException(Throwable ex) {
        _handle(null, ex);
    }

    protected void _handle(Object result, final Throwable ex) {

        // A second call, such as writeException after writeResult, only logs a warning and
        // returns, so each context sends at most one response.
        if (!complete.compareAndSet(false, true)) {
            logger.warn(
                    "Invalid status,requestContext has complete already,invocationId is {},index is {}",
                    invocation.getId(), this.getIndex());
            return;
        }

        // Each interceptor's onCompletion sees the same result and exception; a failing
        // interceptor is logged and the remaining ones still run.
        while (!interceptorStack.empty()) {
            RequestInterceptor interceptor = interceptorStack.pop();
            try {
                interceptor.onCompletion(this, result, ex);
            } catch (Exception e) {
                logger.error("Exception occur.", e);
            }
        }

        ResultImpl response = new ResultImpl(invocation.getId(), result, ex);
        response.setIndex(index);

        // Timing attachments are added only for values the trace actually recorded, and missing
        // ones are left out rather than sent as null.
        response.setAttachment("execute_host",
                NetUtils.getLocalHost());

        Long requestReceiveTime = requestTrace.getRequestReceiveTime(); //收到请求时间
        if (requestReceiveTime != null) {
            response.setAttachment("provider_received_time",
                    String.valueOf(requestReceiveTime));
        }

        Long waitJobCost = requestTrace.getWaitJobExecuteCost(); //等待业务线程池执行时间
        if (waitJobCost != null) {
            response.setAttachment("execute_wait_time",
                    String.valueOf(waitJobCost));
        }

        Long bizExecCost = requestTrace.getBizExecCost(); // 业务执行时间
        if (bizExecCost != null) {
            response.setAttachment("execute_cost_time",
                    String.valueOf(bizExecCost));
        }

        // Picks the result wrapper that matches the caller's message code; an exception thrown
        // here leaves _handle before anything is written.
        Object responseMsg = getResponseMsg(response);
        connection.write(responseMsg, new TcpConnectionListener() {
            @Override
            public void complete(TcpConnectionFuture future) {
                Throwable cause = future.cause();
                logger.debug(
                        "Response write complete,isSuccess is {},cause is {},invocation id is {},index is {}",
                        future.isSuccess(), cause, invocation.getId(), getIndex());
                // Covers the case where the listener runs before write() returns and the send time
                // below is recorded.
                if (requestTrace.getResponseSendTime() == null) {  //设置write方法返回的时间
                    requestTrace.setResponseSendTime(System.currentTimeMillis());
                }

                if (future.isSuccess()) {
                    requestTrace.setResponseFlushTime(System.currentTimeMillis());
                }

                String flag = invocation.getAttachment("rsf_sample_flag");
                boolean sample = StringUtils.isEmpty(flag) ? false : Boolean.valueOf(flag);
                // The order of the checks matters: the subtraction is reached only when the write
                // succeeded, so the flush time is set. Example: with a 1000 ms timeout and a flush
                // 1200 ms after receipt, 1200 > 1000, so the request is logged.
                boolean logRequest = !future.isSuccess() ||
                        ex != null ||
                        sample ||
                        requestTrace.getResponseFlushTime() - requestTrace.getRequestReceiveTime()
                                > invocation.getRequestTimeout();

                // A business exception takes precedence over the write failure cause as the
                // exception recorded in the trace.
                if (ex != null) {
                    requestTrace.setException(ex);
                } else if (!future.isSuccess() && cause != null) {
                    requestTrace.setException(cause);
                }

                // Statistics failures are logged and kept from escaping the listener.
                try {
                    providerStatisticService.statRequest(invocation, requestTrace);
                    if (logRequest) { //判断是否需要打印请求日志
                        providerStatisticService.logRequestAtProvider(invocation.getId(), index,
                                requestTrace);
                    }
                } catch (Throwable ex) {
                    logger.error("Exception", ex);
                }

                // An encoding failure only logs and keeps the connection open; any other write
                // failure closes the connection.
                if (!future.isSuccess()) {
                    if (cause != null && cause instanceof CoderException) {
                        logger.error("Response encode fail.", cause);
                    } else {
                        TcpConnection conn = future.connection();
                        logger.error(
                                "Response write fail,channel " + conn + " will be closed", cause);
                        conn.close();
                    }
                }
            }
        });
        // Records when write returned, overwriting any value the listener already set.
        requestTrace.setResponseSendTime(System.currentTimeMillis());  //设置write方法返回的时间
    }

    /**
     * 按调用的消息编码构造返回消息
     */
    private Object getResponseMsg(Result result) {
        // Byte.parseByte throws NumberFormatException when the RSF_MSG_CODE attachment is missing
        // or not a number.
        byte invocationMsgCode = Byte.parseByte(
                invocation.getAttachment("RSF_MSG_CODE"));
        Object msg;
        // Codes 8, 10 and 12 select the Hessian, Kryo and FastJson result wrappers; any other code
        // raises RSFException.
        switch (invocationMsgCode) {
            case 8:
                msg = new HessianResult(result);
                break;
            case 10:
                msg = new KryoResult(result);
                break;
            case 12:
                msg = new FastJsonResult(result);
                break;
            default:
                throw new RSFException("Invalid msgCode:" + invocationMsgCode);
        }
        return msg;
    }
}
