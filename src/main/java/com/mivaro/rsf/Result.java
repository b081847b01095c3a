/*
 * The outcome of one remote call, matched to its Invocation by id: a value or an exception, plus
 * string attachments.
 */
package com.mivaro.rsf;

/**
 * 一次请求的返回结果。
 */
public interface Result {

    /**
     * 对应的Invocation id
     */
    String getId();

    /**
     * 第几次请求(重试时递增)
     */
    int getIndex();

    Object getValue();

    Throwable getException();

    String getAttachment(String key);

    /**
     * 返回值，或抛出结果中的异常。
     */
    Object recreate() throws Throwable;
}
