/*
 * Timeout failure, an RSFException with an optional message and retryable flag. It also carries an
 * actualExecuted flag, which is false unless setActualExecuted changes it after construction.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.RSFException;

public class TimeoutException extends RSFException {
    private static final long serialVersionUID = 8107930586944099326L;
    private boolean actualExecuted = false;

    public TimeoutException() {
    }

    public TimeoutException(boolean retryable) {
        super(retryable);
    }

    public TimeoutException(String message, boolean retryable) {
        super(message, retryable);
    }

    public boolean isActualExecuted() {
        return actualExecuted;
    }

    public void setActualExecuted(boolean actualExecuted) {
        this.actualExecuted = actualExecuted;
    }
}
