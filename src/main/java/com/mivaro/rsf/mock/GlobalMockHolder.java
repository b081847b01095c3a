/*
 * Process-wide mock requests, kept in a volatile static field;
 * MockContext.getAllRequestsWithGlobalAtS appends them after each thread's own serving-side
 * entries.
 */
package com.mivaro.rsf.mock;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于持有全局mock的调用请求
 * 有了它, 则: 其中的调用在所有请求中都将被Mock
 * 没有它, 则: 只有MockContext.getAllRequestsAtS()里面的调用才会mock
 */
public abstract class GlobalMockHolder {

	private static volatile List<MockContext.Request> globalMockRequests = new ArrayList<>();

	public static void setGlobalMock(List<MockContext.Request> requests) {
		globalMockRequests = requests;
	}

	public static void clearGlobalMock() {
		// After this, getGlobalMock returns null, which callers must check.
		globalMockRequests = null;
	}

	public static List<MockContext.Request> getGlobalMock() {
		return globalMockRequests;
	}

}
