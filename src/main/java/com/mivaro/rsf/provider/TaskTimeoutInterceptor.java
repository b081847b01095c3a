/*
 * Rejects a request before it runs by throwing RSFException when more time has passed since it was
 * received than its total timeout allows. Completion does nothing.
 */
package com.mivaro.rsf.provider;

import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.statistic.Request;

/**
 * Description: 请求执行前拦截器，检测请求是否过期<br>
 * 
 */
public class TaskTimeoutInterceptor implements RequestInterceptor{

    @Override
    public void preHandle(InRequestContext requestContext) throws RSFException {
        Request requestTrace = requestContext.getRequestTrace();
        
        long totalTimeout = requestTrace.getTotalTimeout();
        
        // 请求接收时间
        long requestReceiveTime = requestTrace.getRequestReceiveTime();
        
        // 请求从接收到现在经过的时长
        long duration = System.currentTimeMillis() - requestReceiveTime;
        
        // The check is strict. With totalTimeout 3000 and a receive time exactly 3000 ms ago,
        // duration equals the limit and the task still runs, while at 3001 ms it is rejected.
        if (duration > totalTimeout) {
            throw new RSFException("Invocation " + requestContext.getInvocation().getId() + " index " + 
                    requestContext.getIndex() + " has timeout,request task is ignored.");
        }
        
    }

    @Override
    public void onCompletion(InRequestContext context, Object result,
            Throwable ex) throws Exception {
        //do nothing
        
    }

}
