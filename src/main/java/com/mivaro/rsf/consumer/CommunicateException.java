/*
 * Signals a failure to communicate with a provider; each constructor passes true as the final
 * RSFException argument, and the circuit breaker counts this type as a failure.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.RSFException;

/**
 * 通信调用异常
 */
public class CommunicateException extends RSFException {
    private static final long serialVersionUID = 4188634648318631054L;

    public CommunicateException() {
        super(true);
    }

    public CommunicateException(String msg) {
        super(msg, true);
    }

    public CommunicateException(String msg, Throwable nested) {
        super(msg, nested, true);
    }

    public CommunicateException(Throwable nested) {
        super(nested, true);
    }
}
