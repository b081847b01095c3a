package com.mivaro.rsf.support;

import redis.clients.jedis.Jedis;

/**
 * Polls the test Redis (Redis-reg) for provider registrations (keys "s=..&h=..&p=..").
 */
public final class T4Support {

    private T4Support() {
    }

    /** Waits up to 20 s until some provider is registered (true) or none is (false); fails otherwise. */
    public static void awaitRegistered(boolean registered) throws InterruptedException {
        Jedis jedis = new Jedis("127.0.0.1", RedisHost.port());
        try {
            long end = System.currentTimeMillis() + 20000;
            while (jedis.keys("s=*").isEmpty() == registered) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError(registered ? "No provider registered." : "Provider still registered.");
                }
                Thread.sleep(100);
            }
        } finally {
            jedis.close();
        }
    }
}
