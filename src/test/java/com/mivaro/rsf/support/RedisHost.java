/*
 * Provides the test Redis server. port() starts it lazily under the class lock, so concurrent
 * first callers share one process. start() picks a free port, launches redis-server with snapshots
 * off and output in a temp log, then pings until it answers or 10 s pass. Only then are port and
 * process published; after a failed start process stays null, and the next port() call tries
 * again.
 */
package com.mivaro.rsf.support;

import java.io.File;

import redis.clients.jedis.Jedis;

/**
 * One throwaway redis-server per test JVM on a free port of 127.0.0.1, started on first use and stopped
 * on JVM exit. Needs redis-server on the PATH.
 */
public final class RedisHost {

    private static int port;

    private static Process process;

    private RedisHost() {
    }

    public static synchronized int port() {
        // A null process means redis-server was never started or the last start failed.
        if (process == null) {
            start();
        }
        return port;
    }

    /** "127.0.0.1:port", as written in host lists. */
    public static String hostPort() {
        return "127.0.0.1:" + port();
    }

    private static void start() {
        try {
            int freePort = TestHosts.freePort();
            File log = new File(System.getProperty("java.io.tmpdir"), "rsf-test-redis-" + freePort + ".log");
            ProcessBuilder pb = new ProcessBuilder("redis-server", "--port", String.valueOf(freePort),
                    "--bind", "127.0.0.1", "--save", "");
            pb.redirectErrorStream(true);
            pb.redirectOutput(log);
            final Process p = pb.start();
            // The hook holds this process, so it is killed at JVM exit once it has started.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    p.destroy();
                }
            });
            long deadline = System.currentTimeMillis() + 10000L;
            while (true) {
                // Each ping attempt waits at most 500 ms.
                Jedis jedis = new Jedis("127.0.0.1", freePort, 500);
                try {
                    if ("PONG".equals(jedis.ping())) {
                        break;
                    }
                } catch (Exception ex) {
                    // Stops waiting early when the process has already exited, rather than polling
                    // until the deadline.
                    if (!p.isAlive() || System.currentTimeMillis() > deadline) {
                        p.destroy();
                        throw new IllegalStateException("redis-server did not start, see " + log, ex);
                    }
                    Thread.sleep(50);
                } finally {
                    jedis.close();
                }
            }
            // Set only after a PONG, so port() never hands out a server that has not answered.
            port = freePort;
            process = p;
        } catch (IllegalStateException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException("Can not start redis-server.", ex);
        }
    }
}
