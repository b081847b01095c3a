// Stand-in for the V2 registry (not available): keeps /rsfV2/services/<serviceKey>/providers, as
// discovery/V2ServiceDiscovery reads it, equal to the Redis registrations of discovery/V2ServiceRegister.
package stubs;

import com.mivaro.rsf.discovery.V2ServiceDiscovery;
import com.mivaro.rsf.util.CompressUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * Each run scans Redis for provider keys (Provider.toString(): "s=..&h=..&p=..&..."), whose values are the
 * compressed comma list of service keys, and writes each service's providers node as the compressed,
 * comma-joined, sorted provider strings. A service left without providers loses its node (read as none).
 */
public class V2Registry implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(V2Registry.class);

    private static final String PROVIDER_KEYS = "s=*&h=*&p=*";

    private final ZooKeeper zk;
    private final String redisHost;
    private final int redisPort;
    private Jedis jedis;
    // service key -> providers text last written
    private final Map<String, String> written = new HashMap<String, String>();

    public V2Registry(ZooKeeper zk, String redisHostPort) throws Exception {
        this.zk = zk;
        int i = redisHostPort.lastIndexOf(':');
        this.redisHost = redisHostPort.substring(0, i);
        this.redisPort = Integer.parseInt(redisHostPort.substring(i + 1));
        // nodes left by an earlier run are rewritten or removed by the first sync
        String root = V2ServiceDiscovery.SERVICES;
        if (zk.exists(root, false) != null) {
            for (String contract : zk.getChildren(root, false)) {
                for (String impl : zk.getChildren(root + "/" + contract, false)) {
                    if (zk.exists(path(contract + "/" + impl), false) != null) {
                        written.put(contract + "/" + impl, "");
                    }
                }
            }
        }
    }

    private static String path(String serviceKey) {
        return V2ServiceDiscovery.SERVICES + "/" + serviceKey + "/providers";
    }

    @Override
    public synchronized void run() {
        try {
            sync();
        } catch (Throwable ex) {
            logger.error("Exception when sync V2 registry.", ex);
            close();
        }
    }

    private void sync() throws Exception {
        if (jedis == null) {
            jedis = new Jedis(redisHost, redisPort, 5000);
        }
        Map<String, Set<String>> services = new TreeMap<String, Set<String>>();
        ScanParams params = new ScanParams().match(PROVIDER_KEYS).count(1000);
        String cursor = ScanParams.SCAN_POINTER_START;
        do {
            ScanResult<String> result = jedis.scan(cursor, params);
            for (String provider : result.getResult()) {
                byte[] value = jedis.get(provider.getBytes("UTF-8"));
                String keys = value == null ? null : CompressUtils.deserialize(value);
                if (keys == null) {
                    continue;
                }
                for (String key : keys.split(",")) {
                    if (key.length() == 0) {
                        continue;
                    }
                    Set<String> providers = services.get(key);
                    if (providers == null) {
                        providers = new TreeSet<String>();
                        services.put(key, providers);
                    }
                    providers.add(provider);
                }
            }
            cursor = result.getStringCursor();
        } while (!ScanParams.SCAN_POINTER_START.equals(cursor));

        for (Map.Entry<String, Set<String>> entry : services.entrySet()) {
            StringBuilder text = new StringBuilder();
            for (String provider : entry.getValue()) {
                text.append(text.length() == 0 ? "" : ",").append(provider);
            }
            if (!text.toString().equals(written.get(entry.getKey()))) {
                Centre.write(zk, path(entry.getKey()), CompressUtils.serialize(text.toString()));
                written.put(entry.getKey(), text.toString());
                logger.info("Providers (v2) of {} are now {}.", entry.getKey(), text);
            }
        }
        for (Iterator<String> it = written.keySet().iterator(); it.hasNext();) {
            String key = it.next();
            if (!services.containsKey(key)) {
                try {
                    zk.delete(path(key), -1);
                } catch (KeeperException.NoNodeException ignore) {
                }
                it.remove();
                logger.info("Providers (v2) of {} are now none.", key);
            }
        }
    }

    public synchronized void close() {
        if (jedis != null) {
            try {
                jedis.close();
            } catch (Throwable ignore) {
            }
            jedis = null;
        }
    }
}
