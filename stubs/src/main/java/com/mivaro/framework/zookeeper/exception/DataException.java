// Stand-in for the maker's ZooKeeper wrapper library (not available); implemented over Apache ZooKeeper 3.8.4.
package com.mivaro.framework.zookeeper.exception;

/** A sync could not read the data: ZooKeeper unavailable or timed out, or the data did not deserialize. */
public class DataException extends Exception {

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
