// Stand-in for the maker's SCM (configuration centre) client (not available); the store is a ZooKeeper, read through
// com.mivaro.framework.zookeeper. Keys and node layout: see SCMConfiguration.
package com.mivaro.framework.scm.client;

import com.mivaro.framework.zookeeper.DataListener;
import com.mivaro.framework.zookeeper.StringDeserializer;
import com.mivaro.framework.zookeeper.ZkClient;
import com.mivaro.framework.zookeeper.ZkNode;
import com.mivaro.framework.zookeeper.exception.DataException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One SCM value (UTF-8 text of a ZooKeeper node), kept current by a watch. */
public class SCMNode {
    private static Logger logger = LoggerFactory.getLogger(SCMNode.class);

    private final ZkNode<String> node;

    SCMNode(ZkClient zkClient, String path) {
        this.node = new ZkNode<String>(zkClient, path, StringDeserializer.INSTANCE, true, false, true);
    }

    /** Blocking (bounded) load; on failure the value stays as it was. */
    public void sync() {
        try {
            node.sync(false);
        } catch (DataException e) {
            logger.warn("SCM sync failed.", e);
        }
    }

    public String getValue() {
        return node.getData();
    }

    /** Calls listener.execute(expect, current) at once if they differ, then on every change. */
    public void monitor(String expect, final SCMListener listener) {
        node.monitor(expect, new DataListener<String>() {
            @Override
            public void dataChanged(String oldData, String newData) {
                listener.execute(oldData, newData);
            }
        });
    }
}
