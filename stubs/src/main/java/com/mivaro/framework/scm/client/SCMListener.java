// Stand-in for the maker's SCM (configuration centre) client (not available); the store is a ZooKeeper, read through
// com.mivaro.framework.zookeeper. Keys and node layout: see SCMConfiguration.
package com.mivaro.framework.scm.client;

public interface SCMListener {

    void execute(String oldValue, String newValue);
}
