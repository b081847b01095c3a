/*
 * Runs each test against an embedded Jetty server, built from a servlet context that carries the
 * piece under test, and checks the effect of stopping it. The consumer test takes a proxy before
 * the stop and expects a call afterwards to fail with the destroyed message. The provider test
 * publishes a GreeterImpl, starts the provider server and waits on Providers for its registration
 * to appear and then vanish after the stop. The mock test sends a JSON mock list in a request
 * header and reads back a two-line body: what the servlet saw during the request, and what an
 * outer filter saw afterwards.
 */
package com.mivaro.rsf.web;

import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.consumer.ConsumerContextFactory;
import com.mivaro.rsf.consumer.ConsumerContextListener;
import com.mivaro.rsf.mock.MockContext;
import com.mivaro.rsf.mock.MockRequestFilter;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.provider.ProviderContextListener;
import com.mivaro.rsf.provider.ServicePublisher;
import com.mivaro.rsf.support.Providers;
import com.mivaro.rsf.support.TestHosts;
import example.Greeter;
import example.GreeterImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * J5, J19 and J21 in a Jetty web context: the listeners shut the consumer and provider down when it
 * stops; MockRequestFilter holds the RSF_MOCK header's requests for the request's thread.
 */
public class WebContainerTest {

    /**
     * Port 0 binds a free loopback port, which the mock test reads back from the first connector.
     * The server is already running on return, so each test stops it itself.
     */
    private static Server start(ServletContextHandler web) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(web);
        server.start();
        return server;
    }

    @Test
    public void consumerListenerDestroysConsumersWhenContextStops() throws Exception {
        TestHosts.centre();
        ServletContextHandler web = new ServletContextHandler();
        web.addEventListener(new ConsumerContextListener());
        Server server = start(web);
        // a key nobody publishes: the consumer's view of it never meets the provider test's
        Greeter greeter = ConsumerContextFactory.getConsumerContext("/scm.properties")
                .getService(new ServiceKey("example.Greeter", "unpublished"));

        // Stopping the server stops the context, and with it ConsumerContextListener; the proxy
        // taken before the stop must reject calls from then on.
        server.stop();
        try {
            greeter.hello("RSF");
            fail("Consumer still serves calls.");
        } catch (RSFException e) {
            assertEquals("Consumer has been destroyed.", e.getMessage());
        }
    }

    @Test
    public void providerListenerStopsProviderWhenContextStops() throws Exception {
        TestHosts.centre();
        ServletContextHandler web = new ServletContextHandler();
        web.addEventListener(new ProviderContextListener());
        Server server = start(web);
        // Publishing alone is not enough; the provider server is also started, and
        // awaitRegistered(true) blocks so the stop below begins from a registered state.
        ServicePublisher.publish(new GreeterImpl());
        ServicePublisher.startServer();
        Providers.awaitRegistered(true);

        server.stop();
        // The test passes only if this wait for the registration to go away returns after the
        // context has stopped.
        Providers.awaitRegistered(false);
    }

    @Test
    public void mockFilterHoldsHeaderRequestsDuringTheRequestOnly() throws Exception {
        TestHosts.zkConnect();
        ServletContextHandler web = new ServletContextHandler();
        // outside MockRequestFilter: tells what the thread holds once the filter is done
        web.addFilter(new FilterHolder(new Filter() {
            public void init(FilterConfig config) {
            }

            public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
                    throws IOException, ServletException {
                // The chain runs first, so the check below sees the thread after MockRequestFilter
                // and the servlet have finished; its verdict becomes the second line of the body.
                chain.doFilter(req, resp);
                List<MockContext.Request> left = MockContext.getAllRequestsAtS();
                // Null and an empty list both print clean; anything else prints left.
                resp.getWriter().print("\n" + (left == null || left.isEmpty() ? "clean" : "left"));
            }

            public void destroy() {
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        // Registered after the anonymous filter, so for REQUEST dispatch it runs inside that
        // filter and outside the servlet.
        web.addFilter(MockRequestFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        web.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // Writes the requests MockContext holds on this thread while MockRequestFilter is
                // active, turned back into text, as the first line of the body.
                resp.getWriter().print(MockContext.to(MockContext.getAllRequestsAtS()));
            }
        }), "/*");
        Server server = start(web);

        // Nothing is called with this entry; the test only compares its parsed form with what the
        // servlet echoes, so the fields need not match a running service.
        String mock = "[{\"contract\":\"example.Greeter\",\"implCode\":\"v1\",\"methodId\":\"hello\","
                + "\"stubImplCode\":\"stub\",\"pSchema\":\"tcp\",\"pHost\":\"127.0.0.1\",\"pPort\":9}]";
        HttpURLConnection http = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/").openConnection();
        http.setRequestProperty(MockContext.MOCK_ATTR_NAME, mock);
        // getInputStream sends the GET and throws on an error status, so a failing request fails
        // the test here.
        InputStream in = http.getInputStream();
        // Index 0 is the servlet's echo and index 1 the outer filter's verdict; this relies on
        // MockContext.to writing no newline of its own, or the indices would shift.
        String[] body = IOUtils.toString(in, StandardCharsets.UTF_8).split("\n");
        in.close();
        // Stopped before the asserts, so a failing assert leaves no server running.
        server.stop();

        // Both sides go through MockContext.from, so the check is on the parsed requests and their
        // equality, not on the exact JSON text.
        assertEquals(MockContext.from(mock), MockContext.from(body[0]));
        assertEquals("clean", body[1]);
    }
}
