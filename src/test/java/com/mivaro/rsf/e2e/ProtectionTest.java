/*
 * End-to-end checks of three protections on one published Guarded service: an active-call limit on
 * hold(int), a circuit breaker on fail() that timeouts trip, and an access token required for
 * secret(). Setup publishes the implementation and starts the server. It then copies the
 * registered model of the service, edits and stores it, and writes the limit and token nodes, all
 * before the consumer proxy is created. The tests share the static guarded proxy and GuardedImpl's
 * static fields.
 */
package com.mivaro.rsf.e2e;

import com.mivaro.rsf.InvalidAccessException;
import com.mivaro.rsf.consumer.CircuitBreakerException;
import com.mivaro.rsf.consumer.ExceedActiveLimitException;
import com.mivaro.rsf.consumer.ExceedRetryLimitException;
import com.mivaro.rsf.consumer.Future;
import com.mivaro.rsf.consumer.ServiceAgent;
import com.mivaro.rsf.consumer.ServiceLocator;
import com.mivaro.rsf.consumer.TimeoutException;
import com.mivaro.rsf.model.CircuitBreakerConfig;
import com.mivaro.rsf.model.ServiceImpl;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.repo.ZKModelRepository;
import com.mivaro.rsf.provider.ServicePublisher;
import com.mivaro.rsf.provider.annotation.Contract;
import com.mivaro.rsf.provider.annotation.Implement;
import com.mivaro.rsf.provider.annotation.Implements;
import com.mivaro.rsf.support.Providers;
import com.mivaro.rsf.support.TestHosts;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * J11 (consumer active limit, service circuit breaker) and J12 (access tokens).
 */
public class ProtectionTest {

    /**
     * Contract under the name Guarded; each method serves one protection scenario below.
     */
    @Contract(name = "Guarded")
    public interface Guarded {
        /**
         * Sleeps the given milliseconds so a call stays active long enough to hold the active
         * limit of 1.
         */
        String hold(int ms);

        String fail();

        String secret();
    }

    @Implements({@Implement(contract = Guarded.class, implCode = "g")})
    public static class GuardedImpl implements Guarded {
        // Set by the breaker test; volatile so the server threads running fail() see the value
        // written on the test thread.
        static volatile boolean failing;
        // Counts executions that reach the provider, letting the breaker test prove an open
        // breaker stops calls before they get here.
        static final AtomicInteger failCalls = new AtomicInteger();

        public String hold(int ms) {
            TestHosts.sleep(ms);
            return "held";
        }

        public String fail() {
            failCalls.incrementAndGet();
            // beyond the 200 ms timeout while failing
            TestHosts.sleep(failing ? 600 : 0);
            return "ok";
        }

        public String secret() {
            return "secret";
        }
    }

    /**
     * Key of this service: contract class name plus implCode g, as declared on GuardedImpl.
     */
    private static final ServiceKey KEY = new ServiceKey(Guarded.class.getName(), "g");

    /**
     * Node path of the token for secret() under app rsf-test; start writes it and the token test
     * deletes and rewrites it.
     */
    private static final String TOKEN = ZKModelRepository.getAccessTokenPath(KEY, "secret()", "rsf-test");

    private static Guarded guarded;

    @BeforeClass
    public static void start() throws Exception {
        TestHosts.centre();
        ServicePublisher.publish(new GuardedImpl());
        ServicePublisher.startServer();

        ServiceImpl service = Providers.copyService(KEY);
        ServiceImpl.MethodInfo fail = Providers.method(service, "fail()");
        // A failing call sleeps 600 ms, so with a 200 ms timeout every failing call times out.
        fail.timeout = 200;
        // opens when both of 2 calls fail, half-open after 1 s, closes on 1 success
        fail.circuitBreakerConfig = new CircuitBreakerConfig(2, 50, 1000, 1, 50, 1);
        // Calls to secret() now need a token; the token node is written just below.
        Providers.method(service, "secret()").accessRestricted = true;
        Providers.putService(service);
        // Active limit of 1 for hold(int) under app rsf-test.
        TestHosts.writeNode(ZKModelRepository.getActivePath(KEY, "hold(int)", "rsf-test"), "1");
        TestHosts.writeNode(TOKEN, "tok");

        // The proxy is obtained last, after every model node above has been written.
        guarded = ServiceLocator.getService(Guarded.class, "g");
    }

    @AfterClass
    public static void stop() {
        ServicePublisher.destroy();
        ServiceLocator.destroy();
    }


    @Test
    public void activeLimitRejectsTheCallOverIt() throws Exception {
        ServiceAgent agent = ServiceLocator.getServiceAgent(Guarded.class.getName(), "g");
        // Holds the single permitted active call for 1000 ms.
        Future held = agent.asyncInvoke("hold", new Object[]{1000}, new Class[]{int.class});
        try {
            guarded.hold(0);
            fail("limit is 1");
        } catch (ExceedActiveLimitException expected) {
            // the held call is still active
        }
        // The held call has returned, but the permit may be freed a little later, so the release
        // is polled rather than checked once.
        assertEquals("held", held.get());
        // released when the held call completes
        TestHosts.await("released limit", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    return "held".equals(guarded.hold(0));
                } catch (ExceedActiveLimitException notYet) {
                    return false;
                }
            }
        });
    }

    @Test
    public void serviceBreakerOpensAndClosesAgain() throws Exception {
        // timing out calls open it
        GuardedImpl.failing = true;
        // Each try while the breaker is closed waits 200 ms and ends as ExceedRetryLimitException
        // wrapping a TimeoutException; the loop ends on the first CircuitBreakerException.
        TestHosts.await("open breaker", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    guarded.fail();
                    throw new AssertionError("times out");
                } catch (ExceedRetryLimitException timedOut) {
                    assertTrue(timedOut.getExceptions().get(0) instanceof TimeoutException);
                    return false;
                } catch (CircuitBreakerException open) {
                    return true;
                }
            }
        });
        // Snapshot of provider executions; an unchanged count after the next call shows the
        // consumer refused it without sending.
        int calls = GuardedImpl.failCalls.get();
        try {
            guarded.fail();
            fail("breaker is open");
        } catch (CircuitBreakerException expected) {
            assertEquals(calls, GuardedImpl.failCalls.get());
        }

        // after its wait a succeeding call closes it
        GuardedImpl.failing = false;
        // Three successes in a row are required, and any rejection resets the run to zero.
        final AtomicInteger inRow = new AtomicInteger();
        TestHosts.await("closed breaker", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    assertEquals("ok", guarded.fail());
                    return inRow.incrementAndGet() == 3;
                } catch (CircuitBreakerException notYet) {
                    inRow.set(0);
                    return false;
                }
            }
        });
    }

    @Test
    public void accessRestrictedMethodNeedsTheToken() throws Exception {
        assertEquals("secret", guarded.secret());

        // Removing the node does not take effect at once, so the test waits until the repository
        // reports no token before calling.
        TestHosts.deleteNode(TOKEN);
        TestHosts.await("token gone", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Providers.repository().getAccessToken(KEY, "secret()", "rsf-test").get() == null;
            }
        });
        try {
            guarded.secret();
            fail("no token");
        } catch (InvalidAccessException expected) {
            // The message names the service key and the method signature.
            assertEquals("Access token of " + KEY + "/secret() is empty.", expected.getMessage());
        }
        // Puts back the token written in start so later calls to secret() in this class succeed.
        TestHosts.writeNode(TOKEN, "tok");
    }
}
