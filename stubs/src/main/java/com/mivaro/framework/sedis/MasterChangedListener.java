// Stand-in for the maker's sharded-Redis client library (not available); implemented over Jedis 2.10.2.
package com.mivaro.framework.sedis;

import redis.clients.jedis.HostAndPort;

/**
 * Told when a shard's host changes in the shard list (a null side means the shard was added or removed).
 */
public interface MasterChangedListener {

    void onMasterChanged(HostAndPort oldHostPort, HostAndPort newHostPort);
}
