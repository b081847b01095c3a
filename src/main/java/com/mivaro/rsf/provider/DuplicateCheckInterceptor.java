/*
 * Runs the duplicate-invocation check before a request is handled and records how long it took on
 * the request trace; onCompletion does nothing.
 */
package com.mivaro.rsf.provider;

import com.mivaro.rsf.statistic.Request;

public class DuplicateCheckInterceptor implements RequestInterceptor {

	private DupInvokeChecker dupInvokeChecker;

	public DuplicateCheckInterceptor(DupInvokeChecker dupInvokeChecker) {
		this.dupInvokeChecker = dupInvokeChecker;
	}

	@Override
	public void preHandle(InRequestContext context) throws Exception {
		long startTime = System.currentTimeMillis();
		dupInvokeChecker.check(context.getInvocation(), context.getIndex());
		Request requestTrace = context.getRequestTrace();
		// The cost is recorded only when check returns normally; if check throws, this line never
		// runs.
		requestTrace.setDupCheckCost(System.currentTimeMillis() - startTime);
	}

	@Override
	public void onCompletion(InRequestContext context, Object result, Throwable ex) throws Exception {

	}
}
