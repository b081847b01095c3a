// Stand-in for the maker's SCM (configuration centre) client (not available); the store is a ZooKeeper, read through
// com.mivaro.framework.zookeeper. Keys and node layout: see SCMConfiguration.
package com.mivaro.framework.scm.client;

public interface SCMClient {

    enum Environment {
        DEV, TEST, PRD
    }

    String getAppCode();

    Environment getEnvironment();

    /** The global configuration "name": properties text, null when absent. */
    SCMNode getGlobalConfig(String name);
}
