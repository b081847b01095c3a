/*
 * Checks that mock requests send Greeter.hello to a stub Greeter published under STUB, while calls
 * without one reach GreeterImpl. In the first test, requests are added through MockContext before
 * Front is called. FrontImpl then makes the Greeter call inside the provider, so the routing must
 * hold for that inner call. One request leaves the address unset; the other names a Relay that
 * forwards to the provider's port. The second test sets a global mock and calls greeter directly.
 * start publishes the stub, both implementations and the proxies the tests share.
 */
package com.mivaro.rsf.e2e;

import com.mivaro.rsf.consumer.ServiceLocator;
import com.mivaro.rsf.mock.GlobalMockHolder;
import com.mivaro.rsf.mock.MockContext;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.provider.ServicePublisher;
import com.mivaro.rsf.provider.annotation.Contract;
import com.mivaro.rsf.provider.annotation.Implement;
import com.mivaro.rsf.provider.annotation.Implements;
import com.mivaro.rsf.provider.annotation.Method;
import com.mivaro.rsf.support.Providers;
import com.mivaro.rsf.support.Providers.Relay;
import com.mivaro.rsf.support.TestHosts;
import com.mivaro.rsf.util.MethodIdUtils;
import example.Greeter;
import example.GreeterImpl;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;

/**
 * J21 (DEV): calls named in RSF_MOCK go to the StubService of the stub server stand-in, through discovery
 * or direct to pHost:pPort; other calls reach the real provider.
 */
public class MockRoutingTest {

    /**
     * Gives the test a call whose Greeter lookup and call happen inside the provider, not on the
     * test's thread.
     */
    @Contract(name = "Front", description = "Calls Greeter from the provider side")
    public interface Front {
        @Method(idempotent = true, timeout = 3000L, description = "Greets through Greeter")
        String relay(String name);
    }

    @Implements({@Implement(contract = Front.class, implCode = "v1")})
    public static class FrontImpl implements Front {
        @Override
        public String relay(String name) {
            return ServiceLocator.getService(Greeter.class, "v1").hello(name);
        }
    }

    /**
     * Implementation code under which the stub Greeter is published and which every mock request
     * names.
     */
    private static final String STUB = "greeterStub";

    private static int port;

    private static Front front;

    private static Greeter greeter;

    @BeforeClass
    public static void start() throws Exception {
        TestHosts.centre();
        // The stub answers with a text unlike GreeterImpl's, so each assertion shows which one
        // served the call.
        StubServer.publish(Collections.<String, Object>singletonMap(STUB, new Greeter() {
            @Override
            public String hello(String name) {
                return "Stub hello " + name;
            }
        }));
        ServicePublisher.publish(new GreeterImpl());
        ServicePublisher.publish(new FrontImpl());
        ServicePublisher.startServer();
        // The port the first test's Relay forwards to.
        port = Providers.providerPort(new ServiceKey(Greeter.class.getName(), "v1"));
        front = ServiceLocator.getService(Front.class, "v1");
        greeter = ServiceLocator.getService(Greeter.class, "v1");
    }

    @AfterClass
    public static void stop() {
        ServiceLocator.destroy();
        ServicePublisher.destroy();
    }

    @Test
    public void mockRequestsRideAlongAndRouteTheProvidersCallToTheStub() throws Exception {
        assertEquals("Hello, Ann!", front.relay("Ann"));

        // through the consumer context: StubService/greeterStub found by discovery
        MockContext.addMockRequest(Greeter.class.getName(), "v1", "hello", new Class[]{String.class}, STUB,
                null, null, 0, null);
        // The mock request was added on this thread before front.relay, yet it changes the Greeter
        // call FrontImpl makes inside the provider.
        assertEquals("Stub hello Ann", front.relay("Ann"));

        // direct to pHost:pPort (a relay in front of the stub server, to see the connection)
        Relay relay = new Relay(port);
        try {
            MockContext.addMockRequest(Greeter.class.getName(), "v1", "hello", new Class[]{String.class}, STUB,
                    "tcp", "127.0.0.1", relay.port(), "2.3.0");
            assertEquals("Stub hello Bo", front.relay("Bo"));
            // One connection through the relay shows the call went to the given address instead of
            // through discovery.
            assertEquals(1, relay.connections.get());
        } finally {
            relay.down();
        }
        // No mock request is added before this call, so it reaches GreeterImpl again.
        assertEquals("Hello, Bo!", front.relay("Bo"));
    }

    @Test
    public void globalMockRoutesTheCallToTheStub() {
        MockContext.Request request = new MockContext.Request();
        request.contract = Greeter.class.getName();
        request.implCode = "v1";
        request.methodId = MethodIdUtils.getMethodId("hello", new Class[]{String.class});
        request.stubImplCode = STUB;
        // Only contract, implCode, methodId and stubImplCode are set, so no address is given; the
        // mock applies until it is cleared in finally.
        GlobalMockHolder.setGlobalMock(Collections.singletonList(request));
        try {
            assertEquals("Stub hello Cy", greeter.hello("Cy"));
        } finally {
            GlobalMockHolder.clearGlobalMock();
        }
        assertEquals("Hello, Cy!", greeter.hello("Cy"));
    }
}
