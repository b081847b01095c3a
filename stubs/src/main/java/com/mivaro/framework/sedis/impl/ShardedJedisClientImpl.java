// Stand-in for the maker's sharded-Redis client library (not available); implemented over Jedis 2.10.2.
package com.mivaro.framework.sedis.impl;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mivaro.framework.scm.client.SCMClientFactory;
import com.mivaro.framework.scm.client.SCMListener;
import com.mivaro.framework.scm.client.SCMNode;
import com.mivaro.framework.sedis.MasterChangedListener;
import com.mivaro.framework.sedis.ShardedJedisAction;
import com.mivaro.framework.sedis.exception.RedisClientException;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.jedis.exceptions.JedisException;

/**
 * A ShardedJedisPool over the shards listed in the SCM global config named by scmPath: properties text with
 * {@code hosts=host:port,host:port}. The list is watched; when a shard's host:port changes the pool is rebuilt
 * and the MasterChangedListener is told. The flag is accepted and ignored.
 */
public class ShardedJedisClientImpl {

    private static Logger logger = LoggerFactory.getLogger(ShardedJedisClientImpl.class);

    public static final String HOSTS_KEY = "hosts";

    private final String scmPath;

    private List<HostAndPort> hosts = new ArrayList<HostAndPort>();

    private volatile ShardedJedisPool pool;

    private volatile MasterChangedListener masterChangedListener;

    private boolean destroyed = false;

    public ShardedJedisClientImpl(String scmPath, boolean flag) {
        this.scmPath = scmPath;
        SCMNode node = SCMClientFactory.getSCMClient().getGlobalConfig(scmPath);
        node.sync();
        String value = node.getValue();
        reload(value);
        node.monitor(value, new SCMListener() {
            @Override
            public void execute(String oldValue, String newValue) {
                reload(newValue);
            }
        });
    }

    public void setMasterChangedListener(MasterChangedListener masterChangedListener) {
        this.masterChangedListener = masterChangedListener;
    }

    public <T> T execute(ShardedJedisAction<T> action) throws RedisClientException {
        ShardedJedisPool current = pool;
        if (current == null) {
            throw new RedisClientException("No redis hosts configured in scm " + scmPath);
        }
        ShardedJedis shardedJedis = null;
        try {
            shardedJedis = current.getResource();
            return action.doAction(shardedJedis);
        } catch (JedisException ex) {
            throw new RedisClientException(ex);
        } finally {
            if (shardedJedis != null) {
                // Returns it to the pool, or drops it if a shard's connection broke.
                shardedJedis.close();
            }
        }
    }

    public synchronized void destroy() {
        destroyed = true;
        if (pool != null) {
            pool.destroy();
            pool = null;
        }
    }

    private synchronized void reload(String value) {
        if (destroyed) {
            return;
        }
        List<HostAndPort> newHosts;
        try {
            newHosts = parseHosts(value);
        } catch (Exception ex) {
            logger.error("Invalid sedis config in scm " + scmPath + ": " + value, ex);
            return;
        }
        if (newHosts.equals(hosts)) {
            return;
        }
        List<HostAndPort> oldHosts = hosts;
        ShardedJedisPool oldPool = pool;
        if (newHosts.isEmpty()) {
            pool = null;
        } else {
            List<JedisShardInfo> shards = new ArrayList<JedisShardInfo>();
            for (HostAndPort hp : newHosts) {
                shards.add(new JedisShardInfo(hp.getHost(), hp.getPort()));
            }
            pool = new ShardedJedisPool(new JedisPoolConfig(), shards);
        }
        hosts = newHosts;
        logger.info("Sedis {} shards: {}", scmPath, newHosts);
        if (oldPool != null) {
            oldPool.destroy();
        }
        // Only a change of a list already in use counts as a master change.
        MasterChangedListener listener = masterChangedListener;
        if (listener == null || oldHosts.isEmpty()) {
            return;
        }
        for (int i = 0; i < Math.max(oldHosts.size(), newHosts.size()); i++) {
            HostAndPort oldHp = i < oldHosts.size() ? oldHosts.get(i) : null;
            HostAndPort newHp = i < newHosts.size() ? newHosts.get(i) : null;
            if (oldHp == null || !oldHp.equals(newHp)) {
                try {
                    listener.onMasterChanged(oldHp, newHp);
                } catch (Throwable ex) {
                    logger.error("MasterChangedListener failed.", ex);
                }
            }
        }
    }

    private static List<HostAndPort> parseHosts(String value) throws Exception {
        List<HostAndPort> list = new ArrayList<HostAndPort>();
        if (value == null) {
            return list;
        }
        Properties properties = new Properties();
        properties.load(new StringReader(value));
        String str = properties.getProperty(HOSTS_KEY);
        if (str == null) {
            return list;
        }
        for (String hp : str.split(",")) {
            hp = hp.trim();
            if (hp.length() > 0) {
                // Not HostAndPort.parseString: it rewrites 127.0.0.1 to the machine's address.
                int i = hp.lastIndexOf(':');
                list.add(new HostAndPort(hp.substring(0, i).trim(), Integer.parseInt(hp.substring(i + 1).trim())));
            }
        }
        return list;
    }
}
