/*
 * Unchecked exception that adds a retryable flag to RuntimeException. Each constructor mirrors a
 * RuntimeException constructor, and every overload without a boolean argument sets the flag to
 * false, so retryable() returns true only when a caller passes true explicitly.
 */
package com.mivaro.rsf;

/**
 * 远程调用异常，该异常抛出一般意味着网络出现了故障。 Consumer应该根据情况来决定是否重试，Provider抛出的业务异常不需要重试。
 */
public class RSFException extends RuntimeException {

	private static final long serialVersionUID = 2617523950309939510L;

	/**
	 * Defaults to false; the assignments in the no-flag constructors repeat this default rather
	 * than change it.
	 */
	private boolean retryable = false;

	/**
	 * 构造一个retriable为false的RSFException.
	 */
	public RSFException() {
		super();
		retryable = false;
	}

	/**
	 * 构造一个retriable为参数retriable的RSFException.
	 * 
	 * @param retriable
	 */
	public RSFException(boolean retriable) {
		super();
		this.retryable = retriable;
	}

	public RSFException(String message) {
		super(message);
		retryable = false;
	}

	public RSFException(String message, boolean retriable) {
		super(message);
		this.retryable = retriable;
	}

	public RSFException(String message, Throwable cause) {
		super(message, cause);
		retryable = false;
	}

	public RSFException(String message, Throwable cause, boolean retriable) {
		super(message, cause);
		this.retryable = retriable;
	}

	public RSFException(Throwable cause) {
		super(cause);
		retryable = false;
	}

	public RSFException(Throwable cause, boolean retriable) {
		super(cause);
		this.retryable = retriable;
	}

	public boolean retryable() {
		return retryable;
	}
}
