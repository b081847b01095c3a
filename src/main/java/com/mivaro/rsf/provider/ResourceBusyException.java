/*
 * Signals that the provider has no capacity for a request; RequestTaskExecutorImpl.execute throws
 * it when the task queue is over its limit. Every constructor passes true to RSFException.
 */
package com.mivaro.rsf.provider;

import com.mivaro.rsf.RSFException;

/**
 * 内部资源短缺时抛出此异常。
 * 比如线程池因创建线程过多或队列已满而无法接受新提交的任务时抛出。
 * 
 * 
 */
public class ResourceBusyException extends RSFException {

    private static final long serialVersionUID = -443823649372249021L;
    
    public ResourceBusyException() {
        super(true);
    }
    public ResourceBusyException(String message) {
        super(message, true);
    }
    public ResourceBusyException(String message, Throwable cause) {
        super(message, cause, true);
    }
    public ResourceBusyException(Throwable cause) {
        super(cause, true);
    }

}
