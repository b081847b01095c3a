/*
 * An RSFException subtype for rejected access; both constructors delegate to RSFException
 * constructors that leave retryable() false.
 */
package com.mivaro.rsf;

/**
 * 非法调用异常.
 * 使用不在白名单内的provider或者使用了没有权限访问的provider时抛出.
 */
public class InvalidAccessException extends RSFException {

    private static final long serialVersionUID = 2906777111460405238L;

    public InvalidAccessException() {
        super();
    }

    public InvalidAccessException(String msg) {
        super(msg);
    }
}
