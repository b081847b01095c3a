/*
 * Publishes ShopImpl in the PRD environment and builds a consumer context from /scm.properties. It
 * checks that an Item echoed through the proxy comes back equal. It also checks the same through
 * the agent with Options naming HESSIAN, KRYO or JSON.
 */
package com.mivaro.rsf.e2e;

import com.mivaro.rsf.consumer.ConsumerContext;
import com.mivaro.rsf.consumer.ConsumerContextFactory;
import com.mivaro.rsf.consumer.Options;
import com.mivaro.rsf.model.Serialization;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.provider.ServicePublisher;
import com.mivaro.rsf.support.TestHosts;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * J26 and J1 in PRD (plain ServiceAgentImpl): a context from ConsumerContextFactory calls with the
 * communication's serialization (HESSIAN, from rsf.provider.xml) and with each one an Options names.
 */
public class SerializationTest {

    private static final ServiceKey SHOP = new ServiceKey(Shop.class.getName(), "v1");

    /**
     * Item.equals compares count and name, so the decoded copy can be compared with this one.
     */
    private static final Shop.Item ITEM = new Shop.Item("pen", 3);

    private static ConsumerContext context;

    @BeforeClass
    public static void publish() {
        // Set before the centre, the publisher and the context are created, so they read it.
        System.setProperty("scm.environment", "PRD");
        TestHosts.centre();
        ServicePublisher.publish(new ShopImpl());
        ServicePublisher.startServer();
        context = ConsumerContextFactory.getConsumerContext("/scm.properties");
    }

    @AfterClass
    public static void destroy() {
        ServicePublisher.destroy();
        ConsumerContextFactory.destroy();
    }

    @Test
    public void proxyUsesTheCommunicationsSerialization() {
        Shop shop = context.getService(SHOP);
        assertEquals(ITEM, shop.echo(ITEM));
    }

    @Test
    public void everyCallSerializationAnswers() {
        for (Serialization serialization : new Serialization[]{Serialization.HESSIAN, Serialization.KRYO,
                Serialization.JSON}) {
            // The serialization's name is the assertion message, which tells which one failed.
            assertEquals(serialization.name(), ITEM, echo(serialization));
        }
    }

    private static Object echo(Serialization serialization) {
        Options options = new Options();
        options.serialization = serialization;
        // Parameter types are given explicitly so echo is matched by its Item parameter.
        return context.getServiceAgent(SHOP).invoke("echo", new Object[]{ITEM}, new Class[]{Shop.Item.class}, options);
    }
}
