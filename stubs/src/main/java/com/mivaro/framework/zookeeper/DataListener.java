// Stand-in for the maker's ZooKeeper wrapper library (not available); implemented over Apache ZooKeeper 3.8.4.
package com.mivaro.framework.zookeeper;

public interface DataListener<T> {

    void dataChanged(T oldData, T newData);
}
