// Stand-in for the maker's SCM (configuration centre) client (not available); the store is a ZooKeeper, read through
// com.mivaro.framework.zookeeper. Keys and node layout: see SCMConfiguration.
package com.mivaro.framework.scm.client;

import com.mivaro.framework.zookeeper.ZkClient;
import com.mivaro.framework.zookeeper.ZkConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SCMClientImpl implements SCMClient {

    static final String GLOBAL_CONFIG_ROOT = "/scm/global/";

    private final SCMConfiguration configuration;

    private final ZkClient zkClient;

    private final Map<String, SCMNode> globalConfigs = new ConcurrentHashMap<String, SCMNode>();

    SCMClientImpl(SCMConfiguration configuration) {
        this.configuration = configuration;
        if (configuration.getScmServer() == null) {
            throw new IllegalArgumentException("scm.zkServers is not set.");
        }
        this.zkClient = new ZkClient(configuration.getScmServer(), configuration.getSecretKey() == null ? null
                : ZkConnection.digestCredentials(configuration.getAppCode(), configuration.getSecretKey()));
    }

    @Override
    public String getAppCode() {
        return configuration.getAppCode();
    }

    public String getSecretKey() {
        return configuration.getSecretKey();
    }

    @Override
    public Environment getEnvironment() {
        return configuration.getEnvironment();
    }

    /** One SCMNode per name, shared by all callers. */
    @Override
    public synchronized SCMNode getGlobalConfig(String name) {
        SCMNode node = globalConfigs.get(name);
        if (node == null) {
            node = new SCMNode(zkClient, GLOBAL_CONFIG_ROOT + name);
            globalConfigs.put(name, node);
        }
        return node;
    }

    /** The SCM's own ZooKeeper client; closed by SCMClientFactory.destroy. */
    public ZkClient getInternalZkClient() {
        return zkClient;
    }

    void close() {
        zkClient.close();
    }
}
