// Stand-in for the maker's ZooKeeper wrapper library (not available); implemented over Apache ZooKeeper 3.8.4.
package com.mivaro.framework.zookeeper;

import java.util.Arrays;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;

/** The deserialised data of one node; null when the node is missing or its data empty. */
public class ZkNode<T> extends ZkData<T> {

    private final Deserializer<T> deserializer;

    // Bytes behind the current value; unchanged bytes keep the same object (no spurious notifications).
    private byte[] raw;

    public ZkNode(ZkClient client, String path, Deserializer<T> deserializer, boolean f1, boolean f2, boolean f3) {
        super(client, path);
        this.deserializer = deserializer;
    }

    @Override
    T read(ZooKeeper zk) throws KeeperException, InterruptedException {
        while (true) {
            byte[] bytes;
            try {
                bytes = zk.getData(path, this, null);
            } catch (KeeperException.NoNodeException e) {
                if (zk.exists(path, this) != null) {
                    continue; // created in between
                }
                bytes = null;
            }
            if (bytes == null || bytes.length == 0) {
                raw = null;
                return null;
            }
            if (raw != null && Arrays.equals(raw, bytes)) {
                return getData();
            }
            T value = deserializer.deserialize(bytes);
            raw = bytes;
            return value;
        }
    }
}
