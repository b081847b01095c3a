package com.mivaro.rsf.support;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

import stubs.Centre;

/**
 * One in-process ZooKeeper server per test JVM on a free port of 127.0.0.1 (temp data dir), started on
 * first use and stopped on JVM exit. Starting it sets the system property scm.zkServers, which overrides
 * the value in the test scm.properties (see SCMConfiguration). SCM global config "name" lives in node
 * /scm/global/name.
 */
public final class TestHosts {

    private static String zkConnect;

    private static ZooKeeper zk;

    private static Centre centre;

    private TestHosts() {
    }

    /** "127.0.0.1:port" of the test ZooKeeper. */
    public static synchronized String zkConnect() {
        if (zkConnect == null) {
            start();
        }
        return zkConnect;
    }

    private static void start() {
        try {
            final File dir = Files.createTempDirectory("rsf-test-zk").toFile();
            ZooKeeperServer server = new ZooKeeperServer(dir, dir, 2000);
            final ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 0);
            factory.startup(server);
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    factory.shutdown();
                    FileUtils.deleteQuietly(dir);
                }
            });
            zkConnect = "127.0.0.1:" + factory.getLocalPort();
            new File(System.getProperty("user.home")).mkdirs();
            System.setProperty("scm.zkServers", zkConnect);

            final CountDownLatch connected = new CountDownLatch(1);
            zk = new ZooKeeper(zkConnect, 30000, new Watcher() {
                @Override
                public void process(WatchedEvent event) {
                    if (event.getState() == Event.KeeperState.SyncConnected) {
                        connected.countDown();
                    }
                }
            });
            if (!connected.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Test ZooKeeper at " + zkConnect + " did not answer.");
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can not start the test ZooKeeper.", e);
        }
    }

    /** Sets a node's data, creating it and its parents (persistent) as needed. */
    public static synchronized void writeNode(String path, byte[] data) {
        zkConnect();
        try {
            if (zk.exists(path, false) != null) {
                zk.setData(path, data, -1);
                return;
            }
            String parent = path.substring(0, path.lastIndexOf('/'));
            if (!parent.isEmpty()) {
                writeParent(parent);
            }
            zk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (Exception e) {
            throw new IllegalStateException("Can not write " + path, e);
        }
    }

    public static void writeNode(String path, String text) {
        writeNode(path, text == null ? null : text.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeParent(String path) throws Exception {
        if (zk.exists(path, false) != null) {
            return;
        }
        String parent = path.substring(0, path.lastIndexOf('/'));
        if (!parent.isEmpty()) {
            writeParent(parent);
        }
        try {
            zk.create(path, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
            // created meanwhile
        }
    }

    /** Data of a node, null when it is missing. */
    public static synchronized byte[] readNode(String path) throws Exception {
        zkConnect();
        try {
            return zk.getData(path, false, null);
        } catch (KeeperException.NoNodeException e) {
            return null;
        }
    }

    public static synchronized List<String> children(String path) throws Exception {
        zkConnect();
        return zk.getChildren(path, false);
    }

    /** Sets SCM global config "name" (properties text, e.g. for rsf.global or ldc.config). */
    public static void setGlobalConfig(String name, String text) {
        writeNode("/scm/global/" + name, text);
    }

    /** Deletes a node (it must have no children); a missing node is fine. */
    public static synchronized void deleteNode(String path) {
        zkConnect();
        try {
            zk.delete(path, -1);
        } catch (KeeperException.NoNodeException e) {
            // already gone
        } catch (Exception e) {
            throw new IllegalStateException("Can not delete " + path, e);
        }
    }

    /**
     * Starts Redis and the centre stand-ins (repository centre, V2 registry, warning service) once, and
     * writes rsf.global pointing the registers, discovery, uploads and warnings at them.
     */
    public static synchronized Centre centre() {
        if (centre == null) {
            try {
                Properties settings = new Properties();
                settings.setProperty("zk", zkConnect());
                settings.setProperty("redis", RedisHost.hostPort());
                settings.setProperty("secret.rsf-test", "rsf-test-secret");
                centre = new Centre(settings);
                centre.start();
            } catch (Exception e) {
                throw new IllegalStateException("Can not start the centre stand-ins.", e);
            }
            setGlobalConfig("rsf.global", globalConfig(""));
        }
        return centre;
    }

    /** The rsf.global text of centre() followed by the extra lines. */
    public static String globalConfig(String extra) {
        String http = "http://127.0.0.1:" + centre.getHttpPort();
        return "register.zkList=" + zkConnect() + "\ndiscovery.zkList.ldc1=" + zkConnect()
                + "\nregister.redisList.ldc1=" + RedisHost.hostPort()
                + "\nrepository.upload.url=" + http + "/repository/upload"
                + "\nwarning.service.url=" + http + "/warning\nwarning.service.secretKey=rsf-test"
                + "\nprovider.shutdownWaitTime=0\n" + extra;
    }

    /** Polls the condition every 50 ms until it holds; fails after millis. */
    public static void await(String what, long millis, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out after " + millis + " ms waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** A port nothing listens on. */
    public static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** Thread.sleep that keeps the interrupt flag instead of throwing (for service implementations). */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
