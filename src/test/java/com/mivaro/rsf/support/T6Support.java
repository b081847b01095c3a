package com.mivaro.rsf.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.util.CompressUtils;
import example.Greeter;
import redis.clients.jedis.Jedis;

/**
 * Helpers of the ops tests (t6): polling, log capture, provider registrations in Redis / ZooKeeper
 * as the V2 registry and the 2.1 layout hold them, and a TCP+UDP relay that can go down, come back
 * up or stop answering.
 */
public final class T6Support {

    private static ZooKeeper zk;

    private T6Support() {
    }

    /** Polls every 100 ms until the condition holds; fails after timeoutMs. */
    public static void await(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for: " + what);
            }
            Thread.sleep(100);
        }
    }

    /** Attaches a list appender to the named logback logger. */
    public static ListAppender<ILoggingEvent> capture(String loggerName) {
        ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
        appender.start();
        ((Logger) LoggerFactory.getLogger(loggerName)).addAppender(appender);
        return appender;
    }

    /** Formatted messages of the appender that contain part. */
    public static List<String> messages(ListAppender<ILoggingEvent> appender, String part) {
        List<ILoggingEvent> events;
        synchronized (appender) {
            events = new ArrayList<ILoggingEvent>(appender.list);
        }
        List<String> result = new ArrayList<String>();
        for (ILoggingEvent event : events) {
            if (event.getFormattedMessage().contains(part)) {
                result.add(event.getFormattedMessage());
            }
        }
        return result;
    }

    public static Callable<Boolean> logged(final ListAppender<ILoggingEvent> appender, final String part) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !messages(appender, part).isEmpty();
            }
        };
    }

    /** True once a call answers "Hello, B!". */
    public static Callable<Boolean> answers(final Greeter greeter) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    return "Hello, B!".equals(greeter.hello("B"));
                } catch (RuntimeException e) {
                    return false;
                }
            }
        };
    }

    /** True once a call fails. */
    public static Callable<Boolean> fails(final Greeter greeter) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    greeter.hello("C");
                    return false;
                } catch (RuntimeException e) {
                    return true;
                }
            }
        };
    }

    private static synchronized ZooKeeper zk() throws Exception {
        if (zk == null) {
            final CountDownLatch connected = new CountDownLatch(1);
            zk = new ZooKeeper(TestHosts.zkConnect(), 30000, new Watcher() {
                @Override
                public void process(WatchedEvent event) {
                    if (event.getState() == Event.KeeperState.SyncConnected) {
                        connected.countDown();
                    }
                }
            });
            connected.await(10, TimeUnit.SECONDS);
        }
        return zk;
    }

    /** Data of a ZooKeeper node, null when it is missing. */
    public static byte[] readNode(String path) throws Exception {
        try {
            return zk().getData(path, false, null);
        } catch (KeeperException.NoNodeException e) {
            return null;
        }
    }

    /** Provider strings of the service in the V2 node (/rsfV2/services/key/providers), "" when none. */
    public static String v2Providers(ServiceKey key) throws Exception {
        byte[] data = readNode("/rsfV2/services/" + key + "/providers");
        return data == null ? "" : CompressUtils.deserialize(data);
    }

    /** Port of the (single) provider the V2 registry lists for the service, once it is listed. */
    public static int providerPort(final ServiceKey key) throws Exception {
        await("a provider of " + key + " in the V2 registry", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return v2Providers(key).contains("&p=");
            }
        });
        Matcher m = Pattern.compile("&p=(\\d+)&").matcher(v2Providers(key));
        m.find();
        return Integer.parseInt(m.group(1));
    }

    /**
     * Withdraws the provider on the port from the service's registrations: its Redis key (V2) and its
     * 2.1 ZooKeeper node. (Tests set provider.renewInterval high so the provider does not renew.)
     */
    public static void unregister(final ServiceKey key, final int port) throws Exception {
        Jedis jedis = new Jedis("127.0.0.1", RedisHost.port());
        try {
            for (String provider : jedis.keys("s=*&p=" + port + "&*")) {
                jedis.del(provider);
            }
        } finally {
            jedis.close();
        }
        String path = "/rsfV1/services/" + key.getContract() + "/impls/" + key.getImplCode() + "/providers";
        for (String child : zk().getChildren(path, false)) {
            if (child.endsWith("&p=" + port)) {
                TestHosts.deleteNode(path + "/" + child);
            }
        }
        await("provider on port " + port + " to leave " + key, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !v2Providers(key).contains("&p=" + port + "&");
            }
        });
    }

    /** Registers a provider string (Provider.toString()) for the service keys as V2ServiceRegister does. */
    public static void register(final String provider, final String serviceKeys) throws Exception {
        Jedis jedis = new Jedis("127.0.0.1", RedisHost.port());
        try {
            jedis.setex(provider.getBytes("UTF-8"), 3600, CompressUtils.serialize(serviceKeys));
        } finally {
            jedis.close();
        }
        await(provider + " in the V2 registry", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return v2Providers(ServiceKey.fromString(serviceKeys.split(",")[0])).contains(provider);
            }
        });
    }

    /** A port nothing listens on. */
    public static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /**
     * Relays TCP connections and UDP datagrams from 127.0.0.1:port() to 127.0.0.1:target. down() closes
     * everything (connections refused, datagrams unanswered), up() binds the same port again, mute(true)
     * drops whatever the target sends back over TCP.
     */
    public static class Relay {

        private final int target;
        private final int port;
        private volatile ServerSocket server;
        private volatile DatagramSocket udp;
        private volatile DatagramSocket udpOut;
        private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
        private volatile boolean mute;
        /** Datagrams relayed to the target. */
        public final AtomicInteger datagrams = new AtomicInteger();
        /** Bytes relayed from clients over TCP. */
        public final AtomicLong clientBytes = new AtomicLong();
        /** TCP connections accepted. */
        public final AtomicInteger connections = new AtomicInteger();

        public Relay(int target) throws IOException {
            this.target = target;
            this.port = freePort();
            up();
        }

        public int port() {
            return port;
        }

        public void mute(boolean mute) {
            this.mute = mute;
        }

        public synchronized void up() throws IOException {
            final ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress("127.0.0.1", port));
            server = s;
            final DatagramSocket in = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
            final DatagramSocket out = new DatagramSocket();
            udp = in;
            udpOut = out;
            final SocketAddress targetAddress = new InetSocketAddress("127.0.0.1", target);
            final SocketAddress[] client = new SocketAddress[1];
            daemon(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            final Socket c = s.accept();
                            final Socket t = new Socket("127.0.0.1", target);
                            connections.incrementAndGet();
                            sockets.add(c);
                            sockets.add(t);
                            pump(c, t, false);
                            pump(t, c, true);
                        }
                    } catch (IOException e) {
                        // closed by down()
                    }
                }
            });
            daemon(new Runnable() {
                @Override
                public void run() {
                    byte[] buf = new byte[2048];
                    try {
                        while (true) {
                            DatagramPacket p = new DatagramPacket(buf, buf.length);
                            in.receive(p);
                            client[0] = p.getSocketAddress();
                            datagrams.incrementAndGet();
                            out.send(new DatagramPacket(p.getData(), p.getLength(), targetAddress));
                        }
                    } catch (IOException e) {
                        // closed by down()
                    }
                }
            });
            daemon(new Runnable() {
                @Override
                public void run() {
                    byte[] buf = new byte[2048];
                    try {
                        while (true) {
                            DatagramPacket p = new DatagramPacket(buf, buf.length);
                            out.receive(p);
                            in.send(new DatagramPacket(p.getData(), p.getLength(), client[0]));
                        }
                    } catch (IOException e) {
                        // closed by down()
                    }
                }
            });
        }

        public synchronized void down() throws IOException {
            server.close();
            udp.close();
            udpOut.close();
            for (Socket s : sockets) {
                s.close();
            }
            sockets.clear();
        }

        private void pump(final Socket from, final Socket to, final boolean fromTarget) {
            daemon(new Runnable() {
                @Override
                public void run() {
                    byte[] buf = new byte[8192];
                    try {
                        InputStream in = from.getInputStream();
                        OutputStream out = to.getOutputStream();
                        for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                            if (!fromTarget) {
                                clientBytes.addAndGet(n);
                            }
                            if (!(fromTarget && mute)) {
                                out.write(buf, 0, n);
                                out.flush();
                            }
                        }
                    } catch (IOException e) {
                        // either side closed
                    } finally {
                        try {
                            from.close();
                            to.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
            });
        }

        private static void daemon(Runnable task) {
            Thread thread = new Thread(task, "t6-relay");
            thread.setDaemon(true);
            thread.start();
        }
    }
}
