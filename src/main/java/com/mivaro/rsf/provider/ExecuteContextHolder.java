/*
 * Keeps the current ExecuteContext per thread. set and clear are protected, so only subclasses or
 * code in the same package can change it, while get is public and returns null on a thread where
 * nothing was set.
 */
package com.mivaro.rsf.provider;

public abstract class ExecuteContextHolder {

	private static final transient ThreadLocal<ExecuteContext> threadLocal = new ThreadLocal<ExecuteContext>();

	protected static void set(ExecuteContext context) {
		threadLocal.set(context);
	}

	public static ExecuteContext get() {
		return threadLocal.get();
	}

	protected static void clear() {
		threadLocal.remove();
	}

}
