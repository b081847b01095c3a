package com.mivaro.rsf.mock;

import com.mivaro.rsf.provider.annotation.Contract;
import com.mivaro.rsf.provider.annotation.Method;

/**
 * Contract each stub implements: one generic invoke taking the mocked call's details, declared
 * non-idempotent with a 1000 ms timeout and 3 retries.
 */
@Contract(name = "StubService",	internal = false,  description = "StubService for test rsf mock" )
public interface StubService {

	@Method(idempotent = false, timeout = 1000L, retryTimes = 3, description = "stubService stub")
	Object invoke(String contract,
			String implCode,
			String methodName,
			Object[] args,
			Class[] argTypes,
			String stubImplCode);
}
