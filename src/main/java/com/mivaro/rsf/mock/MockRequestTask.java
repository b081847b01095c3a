/*
 * Provider task that loads mock requests from the invocation's RSF_MOCK attachment into the
 * serving-side MockContext before the normal task runs, so MockServiceAgent calls made while
 * handling it see them.
 */
package com.mivaro.rsf.mock;

import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.provider.InRequestContext;
import com.mivaro.rsf.provider.RequestInterceptor;
import com.mivaro.rsf.provider.RequestTaskImpl;
import com.mivaro.rsf.provider.ServiceRegistry;
import com.mivaro.rsf.util.StringUtils;

import java.util.List;

public class MockRequestTask extends RequestTaskImpl {

	public MockRequestTask(InRequestContext requestContext,
			List<RequestInterceptor> executeInterceptors,
			ServiceRegistry serviceRegistry) {
		super(requestContext, executeInterceptors, serviceRegistry);
	}

	@Override
	public void run() {
		InRequestContext requestContext = getRequestContext();
		Invocation invocation = requestContext.getInvocation();
		// 从Attachment里面获取MockRequests信息
		String mockRequestsStr = invocation.getAttachment(MockContext.MOCK_ATTR_NAME);
		if (StringUtils.isNotEmpty(mockRequestsStr)) {
			List<MockContext.Request> requests = MockContext.from(mockRequestsStr);
			// 将MockRequests信息放入当前线程的MockContext
			MockContext.addMockRequestsAtS(requests);
		}
		try {
			super.run();
		} finally {
			// Cleanup runs whether or not an attachment was present, so the thread starts its next
			// task without entries from an earlier one.
			MockContext.cleanRequestsAtS();
		}
	}
}
