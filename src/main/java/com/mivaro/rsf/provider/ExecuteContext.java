/*
 * Lets a provider method switch to asynchronous mode and later deliver its result or exception.
 */
package com.mivaro.rsf.provider;

/**
 * Provider端方法执行上下文
 */
public interface ExecuteContext {

	// 异步返回
	void async();

	boolean isAsync();

	// 异步写返回值
	void writeResult(Object result);

	// 异步写异常
	void writeException(Throwable exception);
}
