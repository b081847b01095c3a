// Stand-in for the maker's sharded-Redis client library (not available); implemented over Jedis 2.10.2.
package com.mivaro.framework.sedis;

import redis.clients.jedis.ShardedJedis;

public interface ShardedJedisAction<T> {

    T doAction(ShardedJedis shardedJedis);
}
