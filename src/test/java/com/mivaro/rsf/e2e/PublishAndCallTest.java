/*
 * End-to-end checks of publishing and calling through ServiceLocator. Setup publishes GreeterImpl
 * with its own annotations, a JDK proxy of Shop whose metadata comes from ShopImpl.class, and an
 * anonymous Greeter under implCode v2, then starts the server. The tests call these through typed
 * proxies and through ServiceAgent in sync, Future and callback forms. They also check business
 * exceptions, timeouts, retries and a service whose app code was cleared from its model node.
 */
package com.mivaro.rsf.e2e;

import com.mivaro.framework.scm.client.SCMClientFactory;
import com.mivaro.framework.scm.client.SCMClientImpl;
import com.mivaro.framework.scm.client.SCMConfiguration;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.ServiceException;
import com.mivaro.rsf.consumer.Callback;
import com.mivaro.rsf.consumer.ExceedRetryLimitException;
import com.mivaro.rsf.consumer.Options;
import com.mivaro.rsf.consumer.ServiceAgent;
import com.mivaro.rsf.consumer.ServiceLocator;
import com.mivaro.rsf.consumer.TimeoutException;
import com.mivaro.rsf.model.CommuNotFoundException;
import com.mivaro.rsf.model.ServiceImpl;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.repo.ZKModelRepository;
import com.mivaro.rsf.provider.ServicePublisher;
import com.mivaro.rsf.support.TestHosts;
import com.mivaro.rsf.util.StringUtils;
import example.Greeter;
import example.GreeterImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * J13 publish (all three forms) and J1/J2 calls through ServiceLocator: proxy, ServiceAgent sync, Future and
 * callback, business exception, timeout and retry.
 */
public class PublishAndCallTest {

    /**
     * Parameter types for the sleepOnce call made through ServiceAgent.
     */
    private static final Class[] LONG = {long.class};

    @BeforeClass
    public static void publish() {
        TestHosts.centre();
        ServicePublisher.publish(new GreeterImpl());
        // a proxy (as Spring AOP makes) carries no annotations: the metadata comes from the class given
        final Shop shop = new ShopImpl();
        // The handler unwraps InvocationTargetException so Shop's own exceptions, such as
        // OutOfStock, leave the proxy as thrown and not wrapped.
        ServicePublisher.publish(Proxy.newProxyInstance(Shop.class.getClassLoader(), new Class[]{Shop.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        try {
                            return method.invoke(shop, args);
                        } catch (InvocationTargetException ex) {
                            throw ex.getCause();
                        }
                    }
                }), ShopImpl.class);
        // Same Greeter contract under implCode v2, published from an instance with the name and
        // code given explicitly.
        ServicePublisher.publishService(Greeter.class.getName(), "v2", new Greeter() {
            @Override
            public String hello(String name) {
                return "Hi, " + name;
            }
        });
        ServicePublisher.startServer();
    }

    @AfterClass
    public static void destroy() {
        ServicePublisher.destroy();
        ServiceLocator.destroy();
    }

    @Test
    public void proxiesReachEachPublishedService() throws Exception {
        // v1 reaches GreeterImpl and v2 the anonymous instance, told apart by their greetings.
        assertEquals("Hello, RSF!", ServiceLocator.getService(Greeter.class, "v1").hello("RSF"));
        assertEquals("Hi, RSF", ServiceLocator.getService(Greeter.class, "v2").hello("RSF"));
        Shop shop = ServiceLocator.getService(Shop.class, "v1");
        // The Item makes a round trip through serialization and must come back equal.
        assertEquals(new Shop.Item("pen", 3), shop.echo(new Shop.Item("pen", 3)));
    }

    @Test
    public void serviceAgentInvokesSyncAsyncAndWithCallback() throws Exception {
        ServiceAgent agent = ServiceLocator.getServiceAgent(Greeter.class.getName(), "v1");
        Object[] args = {"agent"};
        Class[] types = {String.class};
        assertEquals("Hello, agent!", agent.invoke("hello", args, types));
        assertEquals("Hello, agent!", agent.asyncInvoke("hello", args, types).get());

        // Capacity one fits the single outcome one call should produce; whichever handler runs
        // puts it here.
        final BlockingQueue<Object> outcome = new ArrayBlockingQueue<Object>(1);
        agent.invokeWithCallback("hello", args, types, new Callback<String>() {
            public void handlerResult(String result) {
                outcome.add(result);
            }

            public void handlerServiceException(ServiceException ex) {
                outcome.add(ex);
            }

            public void handlerRSFException(RSFException ex) {
                outcome.add(ex);
            }
        });
        // Waits up to 10 s; an exception placed in the queue would also fail this equality.
        assertEquals("Hello, agent!", outcome.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void businessExceptionComesBackAsThrown() {
        try {
            ServiceLocator.getService(Shop.class, "v1").fail("no pens");
            fail();
        } catch (Shop.OutOfStock ex) {
            assertEquals("no pens", ex.getMessage());
        }
    }

    @Test
    public void serviceThatLostItsAppCodeHasNoCommunication() throws Exception {
        // The model is written twice: first with app code rsf-test so the agent can be created,
        // then with an empty app code, after which the call finds no communication.
        final ServiceKey key = new ServiceKey(Greeter.class.getName(), "noApp");
        String path = ZKModelRepository.getServicePath(key);
        ServiceImpl service = new ServiceImpl(key.getContract(), key.getImplCode());
        service.setAppCode("rsf-test");
        TestHosts.writeNode(path, ZKModelRepository.serialize(service));
        ServiceAgent agent = ServiceLocator.getServiceAgent(key.getContract(), key.getImplCode());
        service.setAppCode("");
        TestHosts.writeNode(path, ZKModelRepository.serialize(service));
        // A separate repository instance built from /scm.properties shows when the node change has
        // arrived.
        final ZKModelRepository repository = ZKModelRepository.getInstance(SCMConfiguration.getInstance("/scm.properties"),
                (SCMClientImpl) SCMClientFactory.getSCMClient("/scm.properties"));
        TestHosts.await("the service without app code", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return StringUtils.isEmpty(repository.getService(key).get().getAppCode());
            }
        });
        try {
            agent.invoke("hello", new Object[]{"x"}, new Class[]{String.class});
            fail();
        } catch (CommuNotFoundException ex) {
            // With the app code empty, the message ends with two spaces before not found.
            assertTrue(ex.getMessage(), ex.getMessage().endsWith(" in app  not found."));
        } finally {
            // the consumer's provider refresh fails while a service has no app code
            TestHosts.deleteNode(path);
            // Waits until the node is gone so later tests do not meet the service without app
            // code.
            TestHosts.await("the service gone", 10000, new Callable<Boolean>() {
                public Boolean call() {
                    return repository.getService(key).get() == null;
                }
            });
        }
    }

    @Test
    public void slowProviderGivesTimeout() {
        // the 300 ms timeout comes from ShopImpl's @Method, given to publish as implClass
        try {
            ServiceLocator.getService(Shop.class, "v1").sleep(1000L);
            fail();
        } catch (ExceedRetryLimitException ex) {
            // The first recorded try failed by timeout; the assertion message lists every try if
            // it does not hold.
            assertTrue(String.valueOf(ex.getExceptions()), ex.getExceptions().get(0) instanceof TimeoutException);
        }
    }

    @Test
    public void timedOutTryIsRetried() {
        Options options = new Options();
        // The 500 ms timeout is shorter than the 1500 ms sleep of the first try, and retryTimes of
        // 1 allows exactly one more try.
        options.timeout = 500;
        options.retryTimes = 1;
        ServiceAgent agent = ServiceLocator.getServiceAgent(Shop.class.getName(), "v1");
        // the first try sleeps past its timeout, the second one answers
        assertEquals(2, agent.invoke("sleepOnce", new Object[]{1500L}, LONG, options));
    }
}
