// Stand-in for the maker's ZooKeeper wrapper library (not available); implemented over Apache ZooKeeper 3.8.4.
package com.mivaro.framework.zookeeper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;

/** Child name to deserialised child data; watches the child list and each child's data. Empty when the node is missing. */
public class ZkMap<T> extends ZkData<Map<String, T>> {

    private final Deserializer<T> deserializer;

    // Bytes behind each current child value; unchanged bytes keep the same object.
    private Map<String, byte[]> raws = new HashMap<String, byte[]>();

    public ZkMap(ZkClient client, String path, Deserializer<T> deserializer, boolean f1, boolean f2) {
        super(client, path);
        this.deserializer = deserializer;
    }

    @Override
    Map<String, T> read(ZooKeeper zk) throws KeeperException, InterruptedException {
        List<String> names;
        while (true) {
            try {
                names = zk.getChildren(path, this);
                break;
            } catch (KeeperException.NoNodeException e) {
                if (zk.exists(path, this) == null) {
                    raws = new HashMap<String, byte[]>();
                    return new HashMap<String, T>();
                }
            }
        }
        Map<String, T> old = getData();
        Map<String, T> map = new HashMap<String, T>();
        Map<String, byte[]> newRaws = new HashMap<String, byte[]>();
        for (String name : names) {
            byte[] bytes;
            try {
                bytes = zk.getData(path + "/" + name, this, null);
            } catch (KeeperException.NoNodeException e) {
                continue; // removed in between; the child watch fires
            }
            T value = null;
            if (old != null && raws.containsKey(name) && Arrays.equals(raws.get(name), bytes)) {
                value = old.get(name);
            } else if (bytes != null && bytes.length > 0) {
                value = deserializer.deserialize(bytes);
            }
            map.put(name, value);
            newRaws.put(name, bytes);
        }
        raws = newRaws;
        return map;
    }
}
