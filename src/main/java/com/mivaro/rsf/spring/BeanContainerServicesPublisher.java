/*
 * Publishes beans as RSF services when its own Spring context is refreshed, and tears them down
 * when that context closes. On refresh it collects every bean by name and resolves the class
 * behind any AOP proxy. Each bean goes to ServicePublisher.publish, and the server is started once
 * after the loop. A bean for which publish throws AnnotationNotFoundException is skipped, while
 * any other failure aborts with an RSFException. On close it calls ServicePublisher.destroy and
 * waits briefly for Netty's thread death watcher to go idle.
 */
package com.mivaro.rsf.spring;

import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.provider.AnnotationNotFoundException;
import com.mivaro.rsf.provider.ServicePublisher;

import io.netty.util.ThreadDeathWatcher;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.support.AbstractApplicationContext;

public class BeanContainerServicesPublisher implements ApplicationContextAware, ApplicationListener<ApplicationContextEvent> {

    private static Logger logger = LoggerFactory.getLogger(BeanContainerServicesPublisher.class);

    /**
     * Injected by Spring through setApplicationContext and used only to recognise events that
     * belong to this listener's own context.
     */
    private ApplicationContext context;

    public void setApplicationContext(ApplicationContext appContext) {
        context = appContext;
    }

    public void onApplicationEvent(ApplicationContextEvent event) {
        // This is a reference comparison, so events from any other context are dropped, such as a
        // child context's events that Spring also delivers to parent listeners.
        if (event.getApplicationContext() != context) {
            logger.debug("Received a context refreshed event from another " + "application context {}, ignoring it",
                    event.getApplicationContext());
            logger.trace("Leaving onApplicationEvent");
            return;
        }
        if (event instanceof ContextRefreshedEvent) {
            Map<String, Object> allBeans = getAllBeans(event.getApplicationContext());
            for (Map.Entry<String, Object> entry : allBeans.entrySet()) {
                String beanName = entry.getKey();
                Object bean = entry.getValue();
                try {
                    @SuppressWarnings("rawtypes")
                    Class targetClass = AopProxyUtils.ultimateTargetClass(bean);
                    if (targetClass == null) {
                        logger.warn("Can not get targetClass of bean " + beanName);
                        continue;
                    }
                    ServicePublisher.publish(bean, targetClass);
                } catch (AnnotationNotFoundException ex) {
                    // Beans that are not services land here and are skipped without logging.
                    continue;
                } catch (RSFException ex) {
                    logger.error("can not publish service " + beanName);
                    // Rethrowing out of the listener makes the context refresh itself fail, so a
                    // partly published set of services never reaches startServer.
                    throw ex;
                } catch (Exception e) {
                    logger.error("can not publish service " + beanName);
                    throw new RSFException(e);
                }
            }
            // This runs only after every bean has been offered to publish, so the server starts
            // with the full set of services registered.
            ServicePublisher.startServer();
        } else if (event instanceof ContextClosedEvent) {
            ServicePublisher.destroy();
            try {
                // Wait up to 5 seconds for Netty's watcher thread to finish
                ThreadDeathWatcher.awaitInactivity(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                // Ignore it
            }
        }
    }

    /**
     * The map keeps the order of the bean definition names. Any bean whose getBean call throws
     * BeansException is left out without a message. The cast means a context that is not an
     * AbstractApplicationContext fails with ClassCastException.
     */
    public static Map<String, Object> getAllBeans(ApplicationContext ctx) {
        Map<String, Object> beans = new LinkedHashMap<String, Object>();
        String[] all = ctx.getBeanDefinitionNames();
        ConfigurableListableBeanFactory beanFactory = ((AbstractApplicationContext) ctx).getBeanFactory();
        for (String name : all) {
            try {
                Object bean = beanFactory.getBean(name);
                if (null != bean) {
                    beans.put(name, bean);
                }
            } catch (BeansException ignored) {
            }
        }
        return beans;
    }

}
