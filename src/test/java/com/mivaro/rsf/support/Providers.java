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
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mivaro.framework.scm.client.SCMClientFactory;
import com.mivaro.framework.scm.client.SCMClientImpl;
import com.mivaro.framework.scm.client.SCMConfiguration;
import com.mivaro.rsf.model.ServiceImpl;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.repo.ZKModelRepository;
import com.mivaro.rsf.provider.ProviderServer;
import com.mivaro.rsf.provider.ProviderServerImpl;
import com.mivaro.rsf.util.CompressUtils;
import com.mivaro.rsf.util.Environment;
import com.mivaro.rsf.util.NetUtils;
import example.Greeter;
import redis.clients.jedis.Jedis;

/**
 * Providers as the end-to-end tests handle them: their registrations in Redis (V2 registry) and ZooKeeper
 * (2.1 layout), a second provider in the same JVM, per-method settings written into the Service node,
 * and a TCP+UDP relay in front of a provider that can go down, come back up or stop answering.
 */
public final class Providers {

    private Providers() {
    }

    private static Jedis redis() {
        return new Jedis("127.0.0.1", RedisHost.port());
    }

    /** Provider registrations in Redis (keys "s=..&h=..&p=.."). */
    public static Set<String> registrations() {
        Jedis jedis = redis();
        try {
            return jedis.keys("s=*");
        } finally {
            jedis.close();
        }
    }

    /** Waits up to 20 s until some provider is registered (true) or none is (false). */
    public static void awaitRegistered(final boolean registered) throws Exception {
        TestHosts.await(registered ? "a provider registered" : "no provider registered", 20000,
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return registrations().isEmpty() != registered;
                    }
                });
    }

    /**
     * Starts a second provider of impl (its own ProviderServerImpl on the next free port), once the first one
     * has registered, and moves its V2 registration (the Redis key V2ServiceRegister writes) to host and ldc,
     * as if it had been started there; keep provider.renewInterval long so it is not written back.
     */
    public static ProviderServer startProvider(Object impl, String host, String ldc) throws Exception {
        awaitRegistered(true);
        final Set<String> before = registrations();
        ProviderServerImpl server = new ProviderServerImpl("/scm.properties");
        server.register(impl);
        server.start();
        final String[] key = new String[1];
        TestHosts.await("the second provider's registration", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String k : registrations()) {
                    if (!before.contains(k)) {
                        key[0] = k;
                    }
                }
                return key[0] != null;
            }
        });
        Jedis jedis = redis();
        try {
            jedis.rename(key[0], key[0].replace("&h=" + NetUtils.getLocalHost() + "&", "&h=" + host + "&")
                    .replace("&ldc=" + Environment.getLDC() + "&", "&ldc=" + ldc + "&"));
        } finally {
            jedis.close();
        }
        return server;
    }

    /** Registers a provider string (Provider.toString()) for the service keys as V2ServiceRegister does. */
    public static void register(final String provider, final String serviceKeys) throws Exception {
        Jedis jedis = redis();
        try {
            jedis.setex(provider.getBytes("UTF-8"), 3600, CompressUtils.serialize(serviceKeys));
        } finally {
            jedis.close();
        }
        TestHosts.await(provider + " in the V2 registry", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return v2Providers(ServiceKey.fromString(serviceKeys.split(",")[0])).contains(provider);
            }
        });
    }

    /**
     * Withdraws the provider on the port from the service's registrations: its Redis key (V2) and its
     * 2.1 ZooKeeper node. (Tests set provider.renewInterval high so the provider does not renew.)
     */
    public static void unregister(final ServiceKey key, final int port) throws Exception {
        Jedis jedis = redis();
        try {
            for (String provider : jedis.keys("s=*&p=" + port + "&*")) {
                jedis.del(provider);
            }
        } finally {
            jedis.close();
        }
        String path = "/rsfV1/services/" + key.getContract() + "/impls/" + key.getImplCode() + "/providers";
        for (String child : TestHosts.children(path)) {
            if (child.endsWith("&p=" + port)) {
                TestHosts.deleteNode(path + "/" + child);
            }
        }
        TestHosts.await("provider on port " + port + " to leave " + key, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !v2Providers(key).contains("&p=" + port + "&");
            }
        });
    }

    /** Provider strings of the service in the V2 node (/rsfV2/services/key/providers), "" when none. */
    public static String v2Providers(ServiceKey key) throws Exception {
        byte[] data = TestHosts.readNode("/rsfV2/services/" + key + "/providers");
        return data == null ? "" : CompressUtils.deserialize(data);
    }

    /** Port of the (single) provider the V2 registry lists for the service, once it is listed. */
    public static int providerPort(final ServiceKey key) throws Exception {
        TestHosts.await("a provider of " + key + " in the V2 registry", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return v2Providers(key).contains("&p=");
            }
        });
        Matcher m = Pattern.compile("&p=(\\d+)&").matcher(v2Providers(key));
        m.find();
        return Integer.parseInt(m.group(1));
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

    /** The model repository the provider and the consumer of /scm.properties share. */
    public static ZKModelRepository repository() {
        return ZKModelRepository.getInstance(SCMConfiguration.getInstance("/scm.properties"),
                (SCMClientImpl) SCMClientFactory.getSCMClient());
    }

    /** A copy of the Service the repository holds, to edit and pass to putService. */
    public static ServiceImpl copyService(ServiceKey key) {
        byte[] bytes = ZKModelRepository.serialize(repository().getService(key).get());
        return new ZKModelRepository.ObjectDeserializer<ServiceImpl>().deserialize(bytes);
    }

    /** The settings of a method of the service, created when the contract gave none. */
    public static ServiceImpl.MethodInfo method(ServiceImpl service, String methodId) {
        ServiceImpl.MethodInfo info = service.getMethods().get(methodId);
        if (info == null) {
            info = new ServiceImpl.MethodInfo();
            service.getMethods().put(methodId, info);
        }
        return info;
    }

    /** Overwrites the service node and waits until the repository holds the new value. */
    public static void putService(final ServiceImpl service) throws Exception {
        final ServiceKey key = new ServiceKey(service.getContractStr(), service.getImplCode());
        TestHosts.writeNode(ZKModelRepository.getServicePath(key), ZKModelRepository.serialize(service));
        TestHosts.await("service " + key, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.equals(repository().getService(key).get());
            }
        });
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
            this.port = TestHosts.freePort();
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
            Thread thread = new Thread(task, "test-relay");
            thread.setDaemon(true);
            thread.start();
        }
    }
}
