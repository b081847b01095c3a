// Stand-in for the maker's SCM (configuration centre) client (not available); the store is a ZooKeeper, read through
// com.mivaro.framework.zookeeper. Keys and node layout: see SCMConfiguration.
package com.mivaro.framework.scm.client;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * One cached client per properties file, reference-counted: each getSCMClient(file) takes a reference and
 * each destroy drops one, so a provider and a consumer in one JVM can share a client.
 */
public class SCMClientFactory {

    private static final String DEFAULT_FILE = "/scm.properties";

    private static final Map<String, SCMClientImpl> CLIENTS = new HashMap<String, SCMClientImpl>();

    private static final Map<SCMClient, Integer> REFS = new IdentityHashMap<SCMClient, Integer>();

    public static synchronized SCMClient getSCMClient(String scmPropertiesFile) {
        SCMClientImpl client = CLIENTS.get(scmPropertiesFile);
        if (client == null) {
            client = new SCMClientImpl(SCMConfiguration.getInstance(scmPropertiesFile));
            CLIENTS.put(scmPropertiesFile, client);
            REFS.put(client, 0);
        }
        REFS.put(client, REFS.get(client) + 1);
        return client;
    }

    /** The client of "/scm.properties"; takes a reference only when it has to create it. */
    public static synchronized SCMClient getSCMClient() {
        SCMClientImpl client = CLIENTS.get(DEFAULT_FILE);
        return client != null ? client : getSCMClient(DEFAULT_FILE);
    }

    /** Drops one reference; the last one closes the client's ZooKeeper session and forgets it. */
    public static synchronized void destroy(SCMClient client) {
        Integer refs = REFS.get(client);
        if (refs == null) {
            return;
        }
        if (refs > 1) {
            REFS.put(client, refs - 1);
            return;
        }
        REFS.remove(client);
        CLIENTS.values().remove(client);
        ((SCMClientImpl) client).close();
    }
}
