// Stand-in for the outside servers RSF talks to (not available): starts the repository centre, the V2 registry
// and the warning service stand-ins, over the JDK's HttpServer, Apache ZooKeeper 3.8.4 and Jedis 2.10.2.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings: zk (connect string, required), redis (host:port, optional: no V2 registry without it),
 * http.port (0 or absent = a free port), secret.&lt;appCode&gt; (secret key per app).
 * HTTP on 127.0.0.1: /repository/upload (repository.upload.url) and /warning (warning.service.url).
 * Run: java stubs.Centre centre.properties
 */
public class Centre {

    private static Logger logger = LoggerFactory.getLogger(Centre.class);

    private final Properties settings;
    private ZooKeeper zk;
    private HttpServer server;
    private WarningReceiver warnings;
    private V2Registry registry;
    private ScheduledExecutorService scheduler;

    public Centre(Properties settings) {
        this.settings = settings;
    }

    public synchronized void start() throws Exception {
        zk = connect(settings.getProperty("zk"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("http.port", "0"))), 0);
        server.createContext("/repository/upload", new RepositoryCentre(zk, settings));
        warnings = new WarningReceiver();
        server.createContext("/warning", warnings);
        server.start();
        String redis = settings.getProperty("redis");
        if (redis != null && redis.trim().length() > 0) {
            registry = new V2Registry(zk, redis.trim());
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleWithFixedDelay(registry, 0, 1, TimeUnit.SECONDS);
        }
        logger.info("Centre started: http://127.0.0.1:{}/repository/upload, http://127.0.0.1:{}/warning, redis {}.",
                getHttpPort(), getHttpPort(), redis);
    }

    public synchronized void stop() throws Exception {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler.awaitTermination(5, TimeUnit.SECONDS);
            registry.close();
            scheduler = null;
        }
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (zk != null) {
            zk.close();
            zk = null;
        }
    }

    public int getHttpPort() {
        return server.getAddress().getPort();
    }

    /**
     * Bodies of the warnings received so far.
     */
    public List<String> getWarnings() {
        return warnings.getWarnings();
    }

    static ZooKeeper connect(String connectString) throws Exception {
        final CountDownLatch connected = new CountDownLatch(1);
        ZooKeeper zk = new ZooKeeper(connectString, 30000, new Watcher() {
            @Override
            public void process(WatchedEvent event) {
                if (event.getState() == Event.KeeperState.SyncConnected) {
                    connected.countDown();
                }
            }
        });
        if (!connected.await(30, TimeUnit.SECONDS)) {
            zk.close();
            throw new IOException("Can not connect to ZooKeeper " + connectString);
        }
        return zk;
    }

    /**
     * Writes the node, creating it and its parents when missing.
     */
    static void write(ZooKeeper zk, String path, byte[] data) throws KeeperException, InterruptedException {
        for (int i = path.indexOf('/', 1); i > 0; i = path.indexOf('/', i + 1)) {
            try {
                zk.create(path.substring(0, i), null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException ignore) {
            }
        }
        try {
            zk.setData(path, data, -1);
        } catch (KeeperException.NoNodeException ex) {
            zk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        }
    }

    /**
     * Data of the node, null when it is missing.
     */
    static byte[] read(ZooKeeper zk, String path) throws KeeperException, InterruptedException {
        try {
            return zk.getData(path, false, null);
        } catch (KeeperException.NoNodeException ex) {
            return null;
        }
    }

    static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), "UTF-8");
    }

    static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java stubs.Centre <settings.properties>");
            System.exit(2);
        }
        Properties settings = new Properties();
        FileInputStream in = new FileInputStream(args[0]);
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        final Centre centre = new Centre(settings);
        centre.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    centre.stop();
                } catch (Exception ex) {
                    logger.error("Exception when stop.", ex);
                }
            }
        });
    }
}
