/*
 * Runs a Busy provider in PRD and checks what it reports. Configuration uploads must get past
 * repositories that answer something other than ok. Span and minute statistics lines must be
 * logged. The centre must receive warnings, and an overloaded pool must produce one thread dump.
 * start builds the upload list led by a local server answering "busy", writes the app and
 * active-limit nodes, and attaches log captures. It then publishes Busy with the one-thread,
 * no-queue PROVIDER_XML served by the context class loader. The tests share that one provider and
 * the busy proxy.
 */
package com.mivaro.rsf.e2e;

import com.mivaro.framework.scm.client.SCMClientFactory;
import com.mivaro.framework.scm.client.SCMClientImpl;
import com.mivaro.framework.scm.client.SCMConfiguration;
import com.mivaro.rsf.consumer.ServiceLocator;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.model.ServiceImpl;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.repo.ZKModelRepository;
import com.mivaro.rsf.provider.ConfigurationImpl;
import com.mivaro.rsf.provider.ServicePublisher;
import com.mivaro.rsf.provider.annotation.Contract;
import com.mivaro.rsf.provider.annotation.Implement;
import com.mivaro.rsf.provider.annotation.Implements;
import com.mivaro.rsf.provider.annotation.Method;
import com.mivaro.rsf.support.Logs;
import com.mivaro.rsf.support.TestHosts;
import com.mivaro.rsf.util.MethodIdUtils;
import com.mivaro.rsf.util.ThreadDumper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * In PRD: J20 config upload, J22 statistics and spans, J23 warnings, J24 thread dumps. The provider's
 * rsf.provider.xml (served by the context class loader) sets a pool of one thread and no queue.
 */
public class OpsLogTest {

    /**
     * Three methods with the same body give each overload case its own method id: pool, the
     * service's concurrency threshold and the consumer's active limit.
     */
    @Contract(name = "Busy", description = "Holds the provider's thread")
    public interface Busy {
        @Method(idempotent = false, timeout = 5000L, description = "pool")
        String pool(long ms);

        @Method(idempotent = false, timeout = 5000L, description = "concurrency threshold")
        String threshold(long ms);

        @Method(idempotent = false, timeout = 5000L, description = "active limit")
        String active(long ms);
    }

    @Implements({@Implement(contract = Busy.class, implCode = "v1")})
    public static class BusyImpl implements Busy {
        // Counts entries into hold across all three methods; holdAndWait compares it before and
        // after a submit to know the provider's thread is taken.
        static final AtomicInteger entered = new AtomicInteger();

        @Override
        public String pool(long ms) {
            return hold(ms);
        }

        @Override
        public String threshold(long ms) {
            return hold(ms);
        }

        @Override
        public String active(long ms) {
            return hold(ms);
        }

        // Increments entered before sleeping, so the count rises as soon as the call is on the
        // provider thread; ms 0 returns at once.
        private static String hold(long ms) {
            entered.incrementAndGet();
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and still returns done, so an interrupted hold ends
                // early without an exception.
                Thread.currentThread().interrupt();
            }
            return "done";
        }
    }

    private static final String APP = "rsf-test";

    private static final ServiceKey BUSY = new ServiceKey(Busy.class.getName(), "v1");

    /**
     * tcpPort 28888, one pool thread and queue size 0; written to a temp file and served as
     * rsf.provider.xml only while the provider publishes and starts.
     */
    private static final String PROVIDER_XML = "<provider>\n    <repository connect=\"true\" upload=\"true\"/>\n"
            + "    <communications>\n        <communication name=\"tcp\" default=\"true\" serialization=\"HESSIAN\""
            + " loadBalance=\"ROUND_ROBIN\" tcpPort=\"28888\"/>\n    </communications>\n"
            + "    <executorPools>\n        <poolSize value=\"1\"/>\n        <poolQueueSize value=\"0\"/>\n"
            + "    </executorPools>\n</provider>\n";

    private static HttpServer otherRepository;

    /**
     * Counts requests answered by the busy repository; the upload test needs at least one.
     */
    private static final AtomicInteger otherReplies = new AtomicInteger();

    private static ListAppender<ILoggingEvent> uploadLog;

    private static ListAppender<ILoggingEvent> statistic;

    private static ListAppender<ILoggingEvent> spans;

    private static ListAppender<ILoggingEvent> dumps;

    private static Busy busy;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("scm.environment", "PRD");
        TestHosts.centre();
        // a repository that answers something other than "ok", listed nine times before the centre
        otherRepository = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        otherRepository.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                otherReplies.incrementAndGet();
                byte[] reply = "busy".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        otherRepository.start();
        // Builds a comma-separated list of ten entries: the busy server's /upload nine times, then
        // the centre's /repository/upload last.
        StringBuilder urls = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            urls.append("http://127.0.0.1:").append(otherRepository.getAddress().getPort()).append("/upload,");
        }
        urls.append("http://127.0.0.1:").append(TestHosts.centre().getHttpPort()).append("/repository/upload");
        // A report interval of 1000 ms lets minute statistics appear within the 25 s the
        // statistics test waits.
        TestHosts.setGlobalConfig("rsf.global", TestHosts.globalConfig("repository.upload.url=" + urls
                + "\nserviceMethodStats.reportInterval=1000\n"));
        // The app node sets threadDumpPermit; the active node for active(long) holds 1 and is
        // written before busy is looked up.
        TestHosts.writeNode(ZKModelRepository.getAppConfigsPath(APP), "threadDumpPermit=true\n");
        TestHosts.writeNode(ZKModelRepository.getActivePath(BUSY, methodId("active"), APP), "1");

        // Captures are attached before publishing, so upload results logged during startServer are
        // kept.
        uploadLog = Logs.capture(ConfigurationImpl.class.getName());
        statistic = Logs.capture("rsf.statistic");
        spans = Logs.capture("rsf.spanAndRequest");
        dumps = Logs.capture(ThreadDumper.class.getName());

        // Only the rsf.provider.xml resource is redirected to this temp file; every other name
        // goes to the parent loader.
        final File xml = File.createTempFile("rsf.provider", ".xml");
        xml.deleteOnExit();
        FileUtils.writeStringToFile(xml, PROVIDER_XML, "UTF-8");
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new ClassLoader(original) {
            @Override
            public URL getResource(String name) {
                try {
                    return "rsf.provider.xml".equals(name) ? xml.toURI().toURL() : super.getResource(name);
                } catch (MalformedURLException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        try {
            ServicePublisher.publish(new BusyImpl());
            ServicePublisher.startServer();
        } finally {
            // Restored in finally, so only publish and startServer see the override, even if they
            // throw.
            Thread.currentThread().setContextClassLoader(original);
        }
        busy = ServiceLocator.getService(Busy.class, "v1");
    }

    @AfterClass
    public static void stop() {
        ServiceLocator.destroy();
        ServicePublisher.destroy();
        otherRepository.stop(0);
    }

    /**
     * Every Busy method takes one long, so the name alone picks the method id.
     */
    private static String methodId(String name) {
        return MethodIdUtils.getMethodId(name, new Class[]{long.class});
    }

    @Test
    public void uploadsReachTheRepositoryCentrePastOtherReplies() throws Exception {
        // Each upload left its node: the tcp communication, the app configs carrying the pool
        // values of PROVIDER_XML, and the Busy service.
        assertNotNull(TestHosts.readNode(ZKModelRepository.getCommunicationsPath(APP) + "/tcp"));
        String configs = new String(TestHosts.readNode(ZKModelRepository.getAppConfigsPath(APP)), "UTF-8");
        assertTrue(configs, configs.contains("poolSize=1") && configs.contains("poolQueueSize=0"));
        assertNotNull(TestHosts.readNode(ZKModelRepository.getServicePath(BUSY)));
        // communications, executor pools, service: each went on past "busy" until the centre said ok
        assertEquals(3, Logs.messages(uploadLog, "success.").size());
        // At least one upload reached the busy server first, and its reply was logged as a failure
        // before the next URL was tried.
        assertTrue(otherReplies.get() > 0);
        assertFalse(Logs.messages(uploadLog, "fail,result is busy").isEmpty());
    }

    @Test
    public void statisticsAndSpansAreLogged() throws Exception {
        // One call yields all three span types; minute statistics take longer, hence the 25 s wait
        // for each.
        assertEquals("done", busy.pool(0));
        for (String type : new String[]{"span", "requestAtConsumer", "requestAtProvider"}) {
            TestHosts.await(type, 5000, Logs.logged(spans, "\"type\":\"" + type + "\""));
        }
        for (String type : new String[]{"consumerMinuteStat", "providerMinuteStat"}) {
            TestHosts.await(type, 25000, Logs.logged(statistic, "\"type\":\"" + type + "\""));
        }
    }

    @Test
    public void overloadSendsWarningsAndDumpsThreadsOncePerPool() throws Exception {
        // Three caller threads: one holds the provider's single thread while up to two more calls
        // are made.
        ExecutorService callers = Executors.newFixedThreadPool(3);
        try {
            // one call runs on the only thread; of the next two one is queued, the other turned away
            Future<String> running = holdAndWait(callers, "pool");
            Future<String> second = callers.submit(call("pool", 0));
            Future<String> third = callers.submit(call("pool", 0));
            assertEquals(1, failed(second) + failed(third));
            // Waits for the 1500 ms hold to end, so the next case starts with the provider's
            // thread free.
            running.get();

            // concurrency threshold 1 on threshold(long), set in the service's metadata
            setConcurrencyThresholdOne();
            running = holdAndWait(callers, "threshold");
            // While the first threshold call holds, the second is rejected: 1 failure out of 1.
            assertEquals(1, failed(callers.submit(call("threshold", 0))));
            running.get();

            // consumer active limit 1 on active(long) (node written before the first call)
            running = holdAndWait(callers, "active");
            assertEquals(1, failed(callers.submit(call("active", 0))));
            running.get();

            // a service the repository knows but nobody provides
            ServiceImpl spare = (ServiceImpl) service();
            spare.setImplCode("spare");
            TestHosts.writeNode(ZKModelRepository.getServicePath(new ServiceKey(BUSY.getContract(), "spare")),
                    ZKModelRepository.serialize(spare));
            try {
                ServiceLocator.getService(Busy.class, "spare").pool(0);
                fail("nobody provides Busy/spare");
            } catch (RuntimeException expected) {
                // no available provider
            }
        } finally {
            // Also interrupts any caller still waiting when an assertion has failed.
            callers.shutdownNow();
        }
        for (final String warning : new String[]{"因为服务线程池资源耗尽", "因为达到服务方并发流控阀值",
                "服务调用并发数已达到指定阀值", "请求的服务已无可用的提供者"}) {
            // Each of the four warning texts must appear in some warning body received by the
            // centre within 10 s.
            TestHosts.await("warning " + warning, 10000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    for (String body : TestHosts.centre().getWarnings()) {
                        if (body.contains(warning)) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        // the pool was overloaded twice (queue, threshold): one dump
        List<String> dumped = Logs.messages(dumps, "Threads(prefix is RequestTaskExecutor)");
        assertEquals(1, dumped.size());
        assertTrue(dumped.get(0).contains("RequestTaskExecutor"));
    }

    /**
     * Any method name other than pool or threshold calls active.
     */
    private static Callable<String> call(final String method, final long ms) {
        return new Callable<String>() {
            @Override
            public String call() {
                if ("pool".equals(method)) {
                    return busy.pool(ms);
                }
                return "threshold".equals(method) ? busy.threshold(ms) : busy.active(ms);
            }
        };
    }

    /**
     * Reads entered before submitting a 1500 ms call, then waits up to 5 s for it to rise, for
     * example from 4 to 5, so the returned call is inside hold.
     */
    private static Future<String> holdAndWait(ExecutorService callers, String method) throws Exception {
        final int entered = BusyImpl.entered.get();
        Future<String> future = callers.submit(call(method, 1500));
        TestHosts.await(method + " running", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BusyImpl.entered.get() > entered;
            }
        });
        return future;
    }

    /**
     * Returns 1 if the call ended with an exception and 0 if it returned; an interrupt of this
     * thread is thrown on.
     */
    private static int failed(Future<String> future) throws InterruptedException {
        try {
            future.get();
            return 0;
        } catch (ExecutionException e) {
            return 1;
        }
    }

    /**
     * Reads the current Busy service node and deserializes it into an object the caller can change
     * and write back.
     */
    private static Service service() throws Exception {
        return new ZKModelRepository.ObjectDeserializer<Service>().deserialize(
                TestHosts.readNode(ZKModelRepository.getServicePath(BUSY)));
    }

    /**
     * Sets concurrencyThreshold 1 on threshold(long) and writes the service back. It then polls
     * the ZKModelRepository for /scm.properties until it reports 1, so the next hold starts only
     * once the change shows there.
     */
    private static void setConcurrencyThresholdOne() throws Exception {
        ServiceImpl service = (ServiceImpl) service();
        service.getMethods().get(methodId("threshold")).concurrencyThreshold = 1;
        TestHosts.writeNode(ZKModelRepository.getServicePath(BUSY), ZKModelRepository.serialize(service));
        final ZKModelRepository repository = ZKModelRepository.getInstance(SCMConfiguration.getInstance("/scm.properties"),
                (SCMClientImpl) SCMClientFactory.getSCMClient("/scm.properties"));
        TestHosts.await("the provider to see the threshold", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return repository.getService(BUSY).get().getConcurrencyThreshold(methodId("threshold")) == 1;
            }
        });
    }
}
