// Stand-in for the maker's networking library (not available); implemented over Netty 4.1.
package com.mivaro.framework.commons.net;

/**
 * Unchecked network failure.
 */
public class NetException extends RuntimeException {

    public NetException(String message) {
        super(message);
    }

    public NetException(String message, Throwable cause) {
        super(message, cause);
    }
}
