/*
 * An RSFException subtype with no state of its own; both constructors leave retryable() false.
 */
package com.mivaro.rsf;

public class IgnoredReqException extends RSFException {

    private static final long serialVersionUID = 466585713390049937L;

    public IgnoredReqException() {
        super();
    }

    public IgnoredReqException(String msg) {
        super(msg);
    }
}
