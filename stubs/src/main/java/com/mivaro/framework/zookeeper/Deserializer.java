// Stand-in for the maker's ZooKeeper wrapper library (not available); implemented over Apache ZooKeeper 3.8.4.
package com.mivaro.framework.zookeeper;

public interface Deserializer<T> {

    T deserialize(byte[] data);
}
