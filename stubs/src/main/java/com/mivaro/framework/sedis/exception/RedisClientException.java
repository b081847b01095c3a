// Stand-in for the maker's sharded-Redis client library (not available); implemented over Jedis 2.10.2.
package com.mivaro.framework.sedis.exception;

public class RedisClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public RedisClientException(String message) {
        super(message);
    }

    public RedisClientException(Throwable cause) {
        super(cause);
    }
}
