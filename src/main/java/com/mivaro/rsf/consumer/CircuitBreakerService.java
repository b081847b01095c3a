/*
 * Paired hooks around an execution; beforeExecution can refuse a call by throwing
 * CircuitBreakerException.
 */
package com.mivaro.rsf.consumer;

/**
 * 熔断机制服务.
 */
public interface CircuitBreakerService {

	/**
	 * 调用执行前检查熔断状态.
	 * 
	 * @param executionContext
	 * @throws CircuitBreakerException
	 */
	void beforeExecution(ExecutionContext executionContext) throws CircuitBreakerException;

	void afterExecution(ExecutionContext executionContext);
}
