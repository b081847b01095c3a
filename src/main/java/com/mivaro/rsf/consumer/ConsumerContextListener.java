/*
 * Servlet listener that does nothing on startup. On shutdown it destroys the consumer context
 * through ConsumerContextFactory, then waits up to five seconds for Netty's thread-death watcher
 * to go idle, ignoring any failure while waiting.
 */
package com.mivaro.rsf.consumer;

import io.netty.util.ThreadDeathWatcher;

import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ConsumerContextListener implements ServletContextListener {

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        ConsumerContextFactory.destroy();
        try {
            ThreadDeathWatcher.awaitInactivity(5, TimeUnit.SECONDS);
        }
        catch (Exception e) {
        }
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {

    }

}
