/*
 * Drives the @Reference annotation and the rsf XML elements through GenericXmlApplicationContext.
 * One test publishes Greeter from publish.xml and waits for its Redis registration. It then builds
 * a consumer context from reference.xml plus a client bean and calls through both the injected
 * proxy and the ServiceAgent. Finally it closes the consumer, then the provider, waits for the
 * registration to disappear and destroys the consumer factory last. The other test registers
 * malformed client classes and expects the refresh to fail with an exact cause type and message.
 */
package com.mivaro.rsf.spring;

import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.consumer.ConsumerContextFactory;
import com.mivaro.rsf.consumer.ServiceAgent;
import com.mivaro.rsf.support.Providers;
import com.mivaro.rsf.support.TestHosts;
import example.Greeter;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.support.GenericXmlApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * J17 (rsf:servicesPublish) and J18 (rsf:servicesReference) through XML application contexts.
 */
public class SpringXmlTest {

    /**
     * Field injection names only implCode and takes the contract from the field type. The setter
     * takes an untyped ServiceAgent, so it must name the contract itself.
     */
    public static class Client {
        @Reference(implCode = "v1")
        Greeter greeter;

        ServiceAgent agent;

        @Reference(contract = Greeter.class, implCode = "v1")
        void setAgent(ServiceAgent agent) {
            this.agent = agent;
        }
    }

    /**
     * Counts setter calls, so the test can tell that the inherited annotated setter and its
     * override lead to a single injection.
     */
    public static class OverridingClient extends Client {
        int agentSets;

        @Override
        @Reference(contract = Greeter.class, implCode = "v1")
        void setAgent(ServiceAgent agent) {
            agentSets++;
            super.setAgent(agent);
        }
    }

    public static class BothSet {
        @Reference(contract = Greeter.class, contractName = "example.Greeter")
        Greeter greeter;
    }

    public static class AgentWithoutContract {
        @Reference
        ServiceAgent agent;
    }

    public static class WrongContract {
        @Reference(contract = Runnable.class)
        Greeter greeter;
    }

    public static class TwoArguments {
        @Reference
        void set(Greeter a, Greeter b) {
        }
    }

    /**
     * The client bean is registered after the XML is loaded and before refresh, so it is created
     * and injected during that single refresh.
     */
    private static GenericXmlApplicationContext referring(Class<?> beanClass) {
        GenericXmlApplicationContext ctx = new GenericXmlApplicationContext();
        ctx.load("classpath:spring/reference.xml");
        ctx.registerBean("client", beanClass);
        ctx.refresh();
        return ctx;
    }

    @Test
    public void publishOnRefreshInjectReferencesAndStopOnClose() throws Exception {
        TestHosts.centre();
        GenericXmlApplicationContext provider = new GenericXmlApplicationContext("classpath:spring/publish.xml");
        Providers.awaitRegistered(true);

        GenericXmlApplicationContext consumer = referring(OverridingClient.class);
        OverridingClient client = consumer.getBean(OverridingClient.class);
        assertEquals("Hello, RSF!", client.greeter.hello("RSF"));
        assertEquals("Hello, agent!", client.agent.invoke("hello", new Object[] {"agent"}));
        // the superclass's annotated setter is overridden: injected once, through the override
        assertEquals(1, client.agentSets);
        consumer.close();

        provider.close();
        // Confirms that closing the provider context removed its Redis registration.
        Providers.awaitRegistered(false);
        ConsumerContextFactory.destroy();
    }

    @Test
    public void badReferenceFailsTheRefresh() {
        assertRefreshFails(BothSet.class, RSFException.class, "Contract and contractName shouldn't be specified together.");
        assertRefreshFails(AgentWithoutContract.class, RSFException.class, "Either contract or contractName should be specified.");
        assertRefreshFails(WrongContract.class, IllegalStateException.class, "Illegal contract in @Reference annotation.");
        assertRefreshFails(TwoArguments.class, IllegalStateException.class, "The method set should have one parameter only.");
    }

    private static void assertRefreshFails(Class<?> beanClass, Class<?> error, String message) {
        try {
            // close is reached only when the refresh succeeded, which makes the case fail.
            referring(beanClass).close();
            fail(beanClass.getSimpleName() + " was accepted.");
        } catch (BeanCreationException e) {
            // Unwraps the nested bean-creation exceptions so the exception thrown inside is
            // compared. getClass must match exactly, so a subclass would not pass.
            Throwable cause = e.getMostSpecificCause();
            assertEquals(error, cause.getClass());
            assertEquals(message, cause.getMessage());
        }
    }
}
