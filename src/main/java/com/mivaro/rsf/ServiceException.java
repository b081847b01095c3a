/*
 * Extends RuntimeException directly rather than RSFException, which lets callers and
 * AbstractServiceAgent.invoke tell it apart from framework failures.
 */
package com.mivaro.rsf;

/**
 * 业务异常封装类. Provider抛出的异常都被封装成ServiceException来传输到Consumer端，
 * Consumer端如果使用的是同步调用并且使用接口方式引用Invoker，该异常会直接抛出，
 * 而不会封装成ServiceException。
 */
public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = -6232280248046587584L;

    public ServiceException() {
        super();
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The cause is inserted through string concatenation, so a null cause yields the text null
     * inside the quotes.
     */
    @Override
    public String toString() {
        // JSON form with type and cause
        return "{\"@type\":\"" + ServiceException.class.getName() + "\",\"cause\":\"" + getCause() + "\"}";
    }
}
