/*
 * Combines the execution context and the interceptor stack with per-request data: the attempt
 * index, invocation, service, trace and a string-keyed attribute store.
 */
package com.mivaro.rsf.provider;

import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.statistic.Request;

public interface InRequestContext extends ExecuteContext, InterceptorStack {

	/**
	 * DuplicateCheckInterceptor passes this value to DupInvokeChecker, which stores it in Redis
	 * under the invocation id.
	 */
	int getIndex();

	Invocation getInvocation();

	Service getService();

	Request getRequestTrace();

	void setAttribute(String key, Object val);

	Object getAttribute(String key);
}
