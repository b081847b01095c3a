/*
 * On servlet context shutdown, calls ServicePublisher.destroy() and then waits up to five seconds
 * for Netty's ThreadDeathWatcher to become inactive, ignoring any error; startup does nothing.
 */
package com.mivaro.rsf.provider;

import io.netty.util.ThreadDeathWatcher;

import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 服务发布上下文监听器
 *
 */
public class ProviderContextListener implements ServletContextListener {

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        ServicePublisher.destroy();

        try {
            ThreadDeathWatcher.awaitInactivity(5, TimeUnit.SECONDS);
        } catch (Exception ex) {
        }
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
    }
}
