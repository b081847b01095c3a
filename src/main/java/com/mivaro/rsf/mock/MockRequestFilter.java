/*
 * Servlet filter that, outside the PRD environment, reads the RSF_MOCK header, parses it into mock
 * requests and holds them in the thread's serving-side MockContext while the rest of the chain
 * runs.
 */
package com.mivaro.rsf.mock;

import com.mivaro.framework.scm.client.SCMClient;
import com.mivaro.framework.scm.client.SCMClientFactory;
import com.mivaro.rsf.util.StringUtils;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class MockRequestFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void doFilter(ServletRequest req,
						 ServletResponse resp,
						 FilterChain chain) throws IOException, ServletException {
		// PRD环境下不拦截
		if (SCMClient.Environment.PRD.equals(SCMClientFactory.getSCMClient().getEnvironment())) {
			chain.doFilter(req, resp);
			return;
		}

		// 如果请求携带了RSF_MOCK头, 则把请求里的信息放到ThreadLocal中，以供MockContext来判断是否使用Stub服务
		HttpServletRequest httpServletRequest = (HttpServletRequest) req;
		// Without the header the chain runs untouched and needs no cleanup, since nothing was
		// added.
		String mockRequestsStr = httpServletRequest.getHeader(MockContext.MOCK_ATTR_NAME);
		if (StringUtils.isEmpty(mockRequestsStr)) {
			chain.doFilter(req, resp);
			return;
		}

		List<MockContext.Request> requests = MockContext.from(mockRequestsStr);
		MockContext.addMockRequestsAtS(requests);
		try {
			chain.doFilter(req, resp);
		} finally {
			MockContext.cleanRequestsAtS();
		}
	}

	@Override
	public void destroy() {

	}
}
