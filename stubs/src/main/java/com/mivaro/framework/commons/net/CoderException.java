// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net;

/**
 * An encode failure; reported through the write future, the connection stays open.
 */
public class CoderException extends NetException {

    public CoderException(String message) {
        super(message);
    }

    public CoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
