/*
 * End-to-end checks of the provider pipeline on one Pipeline service: per-call attachments, method
 * and group concurrency thresholds, the qualify check, the thread pool queue, the Redis duplicate
 * guard for retries, asynchronous results, exception conversion and a dynamic service. Setup
 * publishes PipelineImpl with a provider configuration served from memory, adds a dynamic service
 * and starts the server. It then edits the stored service model and the concurrency group node
 * before creating the proxy and agent. IMPL's counters are shared by the tests and the helpers,
 * which wait until the provider has actually started a call before racing a second one against it.
 */
package com.mivaro.rsf.e2e;

import com.mivaro.rsf.Attachments;
import com.mivaro.rsf.IgnoredReqException;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.consumer.ExceedRetryLimitException;
import com.mivaro.rsf.consumer.Future;
import com.mivaro.rsf.consumer.Options;
import com.mivaro.rsf.consumer.ServiceAgent;
import com.mivaro.rsf.consumer.ServiceLocator;
import com.mivaro.rsf.consumer.TimeoutException;
import com.mivaro.rsf.model.ConcurrencyThresholdGroup;
import com.mivaro.rsf.model.ConcurrencyThresholdGroups;
import com.mivaro.rsf.model.ServiceImpl;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.repo.ZKModelRepository;
import com.mivaro.rsf.provider.DynamicService;
import com.mivaro.rsf.provider.ExceptionConverter;
import com.mivaro.rsf.provider.ExceptionConverterConfig;
import com.mivaro.rsf.provider.ExecuteContext;
import com.mivaro.rsf.provider.ExecuteContextHolder;
import com.mivaro.rsf.provider.ResourceBusyException;
import com.mivaro.rsf.provider.ServicePublisher;
import com.mivaro.rsf.provider.annotation.Contract;
import com.mivaro.rsf.provider.annotation.Implement;
import com.mivaro.rsf.provider.annotation.Implements;
import com.mivaro.rsf.provider.annotation.Method;
import com.mivaro.rsf.support.Providers;
import com.mivaro.rsf.support.RedisHost;
import com.mivaro.rsf.support.TestHosts;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * J3 (attachments), J14 (provider limits), J15 (duplicate guard) and J16 (provider hooks).
 */
public class ProviderPipelineTest {

    /** rsf.provider.xml of the tests plus the sedis config of the duplicate guard. */
    private static final String PROVIDER_XML = "<provider><repository connect=\"true\" upload=\"true\"/>"
            + "<dupInvokeCheckerSedisScmPath value=\"rsf.dupRedis\"/><communications>"
            + "<communication name=\"tcp\" default=\"true\" serialization=\"HESSIAN\" loadBalance=\"ROUND_ROBIN\" tcpPort=\"28888\"/>"
            + "</communications></provider>";

    @Contract(name = "Pipeline")
    public interface Pipeline {
        String attachment(String key);

        String busy(int ms);

        String grouped(int ms);

        String groupedToo();

        String pause(int ms);

        int count();

        /**
         * One second timeout with one retry; with a 1500 ms sleep the first try times out and the
         * retry is sent while the first execution still runs.
         */
        @Method(timeout = 1000L, retryTimes = 1)
        String once(int ms);

        /**
         * Same timeout and retry as once, so the retry arrives after the method has already
         * changed the sedis hosts.
         */
        @Method(timeout = 1000L, retryTimes = 1)
        String switchRedis(int ms);

        String later();

        String boom();
    }

    @Implements({@Implement(contract = Pipeline.class, implCode = "p")})
    public static class PipelineImpl implements Pipeline {
        // Counts starts of both busy and grouped, since assertBusy waits on this one counter for
        // either method.
        final AtomicInteger holds = new AtomicInteger();
        final AtomicInteger pauses = new AtomicInteger();
        final AtomicInteger counts = new AtomicInteger();
        final AtomicInteger onces = new AtomicInteger();

        public String attachment(String key) {
            // Returns the attachment the consumer sent with this call, or null when none was sent.
            return Attachments.getAtS(key);
        }

        public String busy(int ms) {
            holds.incrementAndGet();
            TestHosts.sleep(ms);
            return "busy";
        }

        public String grouped(int ms) {
            holds.incrementAndGet();
            TestHosts.sleep(ms);
            return "grouped";
        }

        public String groupedToo() {
            return "groupedToo";
        }

        // Holds a pool thread for ms; the counter lets the test wait until each pause has really
        // started.
        public String pause(int ms) {
            pauses.incrementAndGet();
            TestHosts.sleep(ms);
            return "paused";
        }

        public int count() {
            // Returns the running count, so the value seen tells how many count calls actually
            // executed.
            return counts.incrementAndGet();
        }

        public String once(int ms) {
            onces.incrementAndGet();
            TestHosts.sleep(ms);
            return "once";
        }

        public String switchRedis(int ms) {
            // a changed sedis host list counts as a Redis master switch
            TestHosts.setGlobalConfig("rsf.dupRedis", "hosts=" + RedisHost.hostPort() + "," + RedisHost.hostPort());
            // The 1500 ms sleep outlasts the 1 s timeout, so the retry comes after the host list
            // change.
            TestHosts.sleep(ms);
            return "switched";
        }

        public String later() {
            // The context is read on the executing thread; after async() the null return value is
            // not the answer, and the worker thread writes the result 100 ms later.
            final ExecuteContext context = ExecuteContextHolder.get();
            context.async();
            new Thread() {
                @Override
                public void run() {
                    TestHosts.sleep(100);
                    context.writeResult("later");
                }
            }.start();
            return null;
        }

        public String boom() {
            // Thrown so providerHooks can see it pass through the exception converter.
            throw new IllegalStateException("boom");
        }

    }

    private static final ServiceKey KEY = new ServiceKey(Pipeline.class.getName(), "p");

    /**
     * One instance kept so the tests can read its counters.
     */
    private static final PipelineImpl IMPL = new PipelineImpl();

    private static Pipeline pipeline;

    private static ServiceAgent agent;

    @BeforeClass
    public static void start() throws Exception {
        TestHosts.centre();
        // Turns on the qualify check that providerLimitsRejectRequests depends on.
        TestHosts.setGlobalConfig("rsf.global", TestHosts.globalConfig("provider.qualifyCheck.enable=true\n"));
        // Host list for the duplicate guard, which PROVIDER_XML points to as rsf.dupRedis;
        // switchRedis replaces it later.
        TestHosts.setGlobalConfig("rsf.dupRedis", "hosts=" + RedisHost.hostPort());
        // the provider reads rsf.provider.xml through the context class loader
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The wrapping loader serves rsf.provider.xml from memory and passes every other name to
        // the original loader.
        Thread.currentThread().setContextClassLoader(new ClassLoader(loader) {
            @Override
            public InputStream getResourceAsStream(String name) {
                return "rsf.provider.xml".equals(name)
                        ? new ByteArrayInputStream(PROVIDER_XML.getBytes(StandardCharsets.UTF_8)) : super.getResourceAsStream(name);
            }
        });
        // The original loader is restored in finally, so even a failing publish leaves no wrapper
        // installed.
        try {
            ServicePublisher.publish(IMPL);
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
        // Answers any method by joining interface, method, version and the first argument;
        // providerHooks checks that string.
        ServicePublisher.publishService("t5.Dynamic", "d", new DynamicService() {
            @Override
            public Object service(String interfaceName, String targetMethod, String version, Object[] args, Class<?>[] forms) {
                return interfaceName + "#" + targetMethod + "@" + version + ":" + args[0];
            }
        });
        ServicePublisher.startServer();

        ServiceImpl service = Providers.copyService(KEY);
        // busy gets its own threshold of 1, while grouped and groupedToo share group g1, whose
        // limit of 1 is written as the group node for app rsf-test.
        Providers.method(service, "busy(int)").concurrencyThreshold = 1;
        Providers.method(service, "grouped(int)").concurrencyThresholdGroup = "g1";
        Providers.method(service, "groupedToo()").concurrencyThresholdGroup = "g1";
        Providers.putService(service);
        ConcurrencyThresholdGroups groups = new ConcurrencyThresholdGroups();
        groups.add(new ConcurrencyThresholdGroup("g1", "group one", 1));
        TestHosts.writeNode(ZKModelRepository.getCTGPath("rsf-test"), ZKModelRepository.serialize(groups));

        pipeline = ServiceLocator.getService(Pipeline.class, "p");
        agent = ServiceLocator.getServiceAgent(Pipeline.class.getName(), "p");
    }

    @AfterClass
    public static void stop() {
        ServicePublisher.destroy();
        ServiceLocator.destroy();
    }

    @Test
    public void attachmentsReachTheProviderForOneCall() {
        // The attachment rides with the next call only, so the second call sends none and reads
        // null.
        Attachments.putAtC("k", "v");
        assertEquals("v", pipeline.attachment("k"));
        assertNull(pipeline.attachment("k"));
        try {
            // consumer is a reserved key and is refused at put time.
            Attachments.putAtC("consumer", "me");
            fail("reserved key");
        } catch (RSFException expected) {
            assertEquals("Attachment key consumer is preserved.", expected.getMessage());
        }
    }

    @Test
    public void providerLimitsRejectRequests() throws Exception {
        // concurrency threshold of the method, then of a group
        assertBusy("busy");
        assertBusy("grouped");

        // a stale ldc config digest fails the qualify check
        Attachments.putAtC("ldcConfigMd5", "stale");
        try {
            pipeline.count();
            fail("qualify check");
        } catch (RSFException expected) {
            assertEquals("Provider qualify check failed,request is rejected.", expected.getMessage());
        }

        // two pool threads, both paused, and no queue: a queued task outlives its timeout, the next request
        // finds the queue full (the pool is not grown back: on Java 9+ the app config listener can only shrink it)
        setPool("poolSize=2\npoolQueueSize=0\n");
        // Each pause holds one of the two pool threads for 1500 ms; waiting on the counter makes
        // sure both are busy before count is sent.
        Future paused = agent.asyncInvoke("pause", new Object[]{1500}, new Class[]{int.class});
        awaitCount("paused", IMPL.pauses, 1);
        Future pausedToo = agent.asyncInvoke("pause", new Object[]{1500}, new Class[]{int.class});
        awaitCount("both paused", IMPL.pauses, 2);
        Options quick = new Options();
        quick.timeout = 200;
        // With both threads busy and no queue, this count cannot start within its 200 ms timeout.
        Future late = agent.asyncInvoke("count", new Object[0], quick);
        try {
            late.get();
            fail("queued past its timeout");
        } catch (ExceedRetryLimitException expected) {
            assertTrue(expected.getExceptions().get(0) instanceof TimeoutException);
        }
        try {
            pipeline.count();
            fail("queue full");
        } catch (ExceedRetryLimitException expected) {
            assertEquals("ThreadPool task queue is full,request is rejected.", expected.getExceptions().get(0).getMessage());
        }
        // Both pauses still complete normally despite the rejected requests.
        assertEquals("paused", paused.get());
        assertEquals("paused", pausedToo.get());
        // Gives the pool a queue again but keeps two threads.
        setPool("poolSize=2\npoolQueueSize=400\n");
        // the timed-out task was ignored
        assertEquals(1, pipeline.count());
    }

    @Test
    public void nonIdempotentRetryRunsOnce() throws Exception {
        // the retry after 1 s meets the Redis claim of the first request (ReqExecutedException) and waits for it
        assertEquals("once", pipeline.once(1500));
        // A count of exactly one shows the retry did not run the method a second time.
        assertEquals(1, IMPL.onces.get());

        // a request created before a Redis master switch is ignored
        try {
            // The method itself changes the sedis hosts, so the retry sent after 1 s predates the
            // switch and is rejected.
            pipeline.switchRedis(1500);
            fail("retry predates the switch");
        } catch (IgnoredReqException expected) {
            assertEquals("Redis master changed recently,lock data may lost,so reject this request.", expected.getMessage());
        }
    }

    @Test
    public void providerHooks() {
        // later() returns null on the provider thread, yet the consumer receives the value written
        // asynchronously.
        assertEquals("later", pipeline.later());

        // The converter is global; the finally block clears it so it does not touch calls in other
        // tests.
        ExceptionConverterConfig.setConverter(new ExceptionConverter() {
            @Override
            public Throwable convert(Throwable t) {
                return new UnsupportedOperationException("converted " + t.getMessage());
            }
        });
        try {
            pipeline.boom();
            fail("boom");
        } catch (UnsupportedOperationException expected) {
            assertEquals("converted boom", expected.getMessage());
        } finally {
            ExceptionConverterConfig.setConverter(null);
        }

        ServiceAgent dynamic = ServiceLocator.getServiceAgent("t5.Dynamic", "d");
        // The answer is built from the call: interface t5.Dynamic, method echo, the implCode d as
        // version and the argument x.
        assertEquals("t5.Dynamic#echo@d:x", dynamic.invoke("echo", new Object[]{"x"}));
    }

    /** With the method (or its group) holding its one permitted call, a second one is refused. */
    private static void assertBusy(String method) throws Exception {
        // Snapshot taken first; waiting for holds to reach it plus one ensures the first call is
        // running on the provider, not just sent.
        final int holds = IMPL.holds.get();
        Future held = agent.asyncInvoke(method, new Object[]{1000}, new Class[]{int.class});
        awaitCount("held " + method, IMPL.holds, holds + 1);
        try {
            // busy is limited by itself; for grouped the second call goes to groupedToo, which
            // shares g1, showing that one group permit covers both methods.
            if ("busy".equals(method)) {
                pipeline.busy(0);
            } else {
                pipeline.groupedToo();
            }
            fail("threshold is 1");
        } catch (ExceedRetryLimitException expected) {
            Throwable busy = expected.getExceptions().get(0);
            assertTrue(busy instanceof ResourceBusyException);
            assertEquals("Exceed concurrency threshold,request is rejected.", busy.getMessage());
        }
        // Waits for the held call to finish so its permit is free for the next step.
        held.get();
    }

    /**
     * Polls for up to 10 s until the counter equals value exactly.
     */
    private static void awaitCount(String what, final AtomicInteger counter, final int value) throws Exception {
        TestHosts.await(what, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return counter.get() == value;
            }
        });
    }

    /**
     * Writes app configs for rsf-test, then waits until the repository returns exactly this text
     * before the test goes on.
     */
    private static void setPool(final String configs) throws Exception {
        TestHosts.writeNode(ZKModelRepository.getAppConfigsPath("rsf-test"), configs);
        TestHosts.await("app configs", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return configs.equals(Providers.repository().getAppConfigs("rsf-test").get());
            }
        });
    }
}
