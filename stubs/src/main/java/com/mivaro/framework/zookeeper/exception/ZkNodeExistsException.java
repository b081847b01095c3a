// Stand-in for the maker's ZooKeeper wrapper library (not available); implemented over Apache ZooKeeper 3.8.4.
package com.mivaro.framework.zookeeper.exception;

public class ZkNodeExistsException extends RuntimeException {

    public ZkNodeExistsException(String message, Throwable cause) {
        super(message, cause);
    }
}
