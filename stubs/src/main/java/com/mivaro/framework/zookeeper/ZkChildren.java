// Stand-in for the maker's ZooKeeper wrapper library (not available); implemented over Apache ZooKeeper 3.8.4.
package com.mivaro.framework.zookeeper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;

/** The sorted child names of one node; null when the node is missing. */
public class ZkChildren extends ZkData<List<String>> {

    public ZkChildren(ZkClient client, String path) {
        super(client, path);
    }

    @Override
    List<String> read(ZooKeeper zk) throws KeeperException, InterruptedException {
        while (true) {
            try {
                List<String> children = new ArrayList<String>(zk.getChildren(path, this));
                Collections.sort(children);
                return children;
            } catch (KeeperException.NoNodeException e) {
                if (zk.exists(path, this) == null) {
                    return null;
                }
            }
        }
    }
}
