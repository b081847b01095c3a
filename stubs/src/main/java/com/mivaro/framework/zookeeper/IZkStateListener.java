// Stand-in for the maker's ZooKeeper wrapper library (not available); implemented over Apache ZooKeeper 3.8.4.
package com.mivaro.framework.zookeeper;

import org.apache.zookeeper.Watcher;

public interface IZkStateListener {

    void handleStateChanged(Watcher.Event.KeeperState state) throws Exception;

    /** Called (off the ZooKeeper event thread) once a new session replaces an expired one. */
    void handleNewSession() throws Exception;

    void handleSessionEstablishmentError(Throwable error) throws Exception;
}
