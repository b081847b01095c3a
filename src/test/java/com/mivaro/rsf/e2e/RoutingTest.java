package com.mivaro.rsf.e2e;

import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.consumer.ExecutionContext;
import com.mivaro.rsf.consumer.Future;
import com.mivaro.rsf.consumer.LDCRegionGroupQualification;
import com.mivaro.rsf.consumer.Options;
import com.mivaro.rsf.consumer.ProviderAgent;
import com.mivaro.rsf.consumer.ProviderQualification;
import com.mivaro.rsf.consumer.ProviderQualifier;
import com.mivaro.rsf.consumer.Qualification;
import com.mivaro.rsf.consumer.QualifyContext;
import com.mivaro.rsf.consumer.ServiceAgent;
import com.mivaro.rsf.consumer.ServiceLocator;
import com.mivaro.rsf.consumer.balance.CustomLoadBalancer;
import com.mivaro.rsf.model.CommunicationImpl;
import com.mivaro.rsf.model.HostWeights;
import com.mivaro.rsf.model.LoadBalance;
import com.mivaro.rsf.model.LoadBalanceImpl;
import com.mivaro.rsf.model.ProviderQualifierConfig;
import com.mivaro.rsf.model.ServiceImpl;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.repo.ZKModelRepository;
import com.mivaro.rsf.provider.ProviderServer;
import com.mivaro.rsf.provider.ServicePublisher;
import com.mivaro.rsf.provider.annotation.Contract;
import com.mivaro.rsf.provider.annotation.Implement;
import com.mivaro.rsf.provider.annotation.Implements;
import com.mivaro.rsf.provider.annotation.Method;
import com.mivaro.rsf.support.Providers;
import com.mivaro.rsf.support.TestHosts;
import com.mivaro.rsf.util.NetUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * J9, J10 and the per-provider breaker of J11, over two providers: A (ServicePublisher, host ip, ldc1) and
 * B (a second ProviderServerImpl whose registration is moved to host 127.0.0.1, ldc2).
 */
public class RoutingTest {

    @Contract(name = "Where")
    public interface Where {
        @Method(idempotent = true)
        String name();

        String slowName(int ms);

        String sameLdc();

        String master();

        String yg(Map<String, Object> order);

        String yfb(String buyer);

        String script();

        /**
         * The 300 ms timeout is shorter than A's 1000 ms sleep in flaky(), and the single retry
         * then lands on the other provider, so the proxy still answers B.
         */
        @Method(idempotent = true, timeout = 300L, retryTimes = 1)
        String flaky();
    }

    /**
     * The implCode "r" is the one that KEY, the proxy and the agent all look up.
     */
    @Implements({@Implement(contract = Where.class, implCode = "r")})
    public static class WhereImpl implements Where {
        private final String name;
        // Counts every call that reached this instance, including calls whose caller has already
        // timed out; the breaker test reads it on A.
        final AtomicInteger flakyCalls = new AtomicInteger();

        public WhereImpl(String name) {
            this.name = name;
        }

        public String name() {
            return name;
        }

        public String slowName(int ms) {
            TestHosts.sleep(ms);
            return name;
        }

        public String sameLdc() {
            return name;
        }

        public String master() {
            return name;
        }

        public String yg(Map<String, Object> order) {
            return name;
        }

        public String yfb(String buyer) {
            return name;
        }

        public String script() {
            return name;
        }

        public String flaky() {
            flakyCalls.incrementAndGet();
            // A keeps timing out
            TestHosts.sleep("A".equals(name) ? 1000 : 0);
            return name;
        }
    }

    /**
     * Qualifier source given as the SCRIPT config of script(); it asks for ldc2 whatever the
     * invocation, so script() must answer B.
     */
    private static final String SCRIPT = "package t5;\n"
            + "import com.mivaro.rsf.Invocation;\n"
            + "import com.mivaro.rsf.consumer.*;\n"
            + "public class ToLdc2 implements ProviderQualifier {\n"
            + "    public ProviderQualification qualify(Invocation invocation, QualifyContext context) {\n"
            + "        return new LDCRegionGroupQualification(new Qualification(\"ldc2\"));\n"
            + "    }\n"
            + "}\n";

    private static final ServiceKey KEY = new ServiceKey(Where.class.getName(), "r");

    /**
     * Kept in a field so the breaker test can read how many flaky() calls reached A.
     */
    private static final WhereImpl A = new WhereImpl("A");

    private static ProviderServer second;

    private static Where where;

    private static ServiceAgent agent;

    @BeforeClass
    public static void start() throws Exception {
        TestHosts.centre();
        // V2 registrations only (so B keeps the host and ldc it is moved to), never renewed during the test
        TestHosts.setGlobalConfig("rsf.global", TestHosts.globalConfig(
                "compatible.21x=false\nprovider.renewInterval=3600000\nprovider.renewExpireTime=3600\n"));
        // master() names org1, whose master is ldc2; yg() cells 0-99 belong to ldc1 and 100-255 to
        // ldc2; the buyer "vip" is whitelisted in ldc2 for yfb().
        TestHosts.setGlobalConfig("ldc.config", "ldc.master.org1=ldc2\nldc.ygCellRange.ldc1=0-99\n"
                + "ldc.ygCellRange.ldc2=100-255\nldc.yfbWhiteList.ldc2=vip\n");
        TestHosts.setGlobalConfig("rsf.paCircuitBreaker", "failureThresholdInClose=2,50\nduration=60000\n");
        ServicePublisher.publish(A);
        ServicePublisher.startServer();
        second = Providers.startProvider(new WhereImpl("B"), "127.0.0.1", "ldc2");

        // The service model is copied, each qualified method is given its config, and then the
        // whole model is written back with putService.
        ServiceImpl service = Providers.copyService(KEY);
        qualifier(service, "sameLdc()", "SAME_LDC");
        qualifier(service, "master()", "MASTER_LDC").setOrganizationName("org1");
        // The expression picks the "buyer" entry of the Map argument as the buyer for
        // YG_BUYER_HASH.
        qualifier(service, "yg(java.util.Map)", "YG_BUYER_HASH").setExpression("['buyer']");
        qualifier(service, "yfb(java.lang.String)", "YFB_BUYER_HASH");
        qualifier(service, "script()", "SCRIPT").setScript(SCRIPT);
        Providers.putService(service);

        where = ServiceLocator.getService(Where.class, "r");
        // The agent is used wherever a call needs Options.
        agent = ServiceLocator.getServiceAgent(Where.class.getName(), "r");
        // B is routable in ldc2 once its moved registration is discovered
        TestHosts.await("provider B in ldc2", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    // Only B is in ldc2, the master LDC of org1, so an answer of B proves that B's
                    // moved registration has been discovered.
                    return "B".equals(where.master());
                } catch (RuntimeException ex) {
                    return false; // not discovered yet
                }
            }
        });
        // and connected to A too
        assertEquals("A", where.sameLdc());
    }

    @AfterClass
    public static void stop() {
        ServiceLocator.destroy();
        second.stop();
        ServicePublisher.destroy();
    }

    /**
     * Attaches a new qualifier config of the given type to the method whose id is its name plus
     * parameter types, for example "yg(java.util.Map)". It returns the config so callers can set
     * the organization, expression or script.
     */
    private static ProviderQualifierConfig qualifier(ServiceImpl service, String methodId, String type) {
        ProviderQualifierConfig config = new ProviderQualifierConfig();
        config.setDefaultConfigType(type);
        Providers.method(service, methodId).providerQualifierConfig = config;
        return config;
    }


    @Test
    public void qualifiersRouteToTheProvidersTheyName() {
        Map<String, Object> buyer1000 = new HashMap<String, Object>();
        buyer1000.put("buyer", 1000L); // cell 232: ldc2
        Map<String, Object> buyer50 = new HashMap<String, Object>();
        buyer50.put("buyer", 50L); // cell 50: ldc1
        // Three rounds show that each answer is fixed by the qualifier, while with round robin
        // alone name() alternates between A and B.
        for (int i = 0; i < 3; i++) {
            assertEquals("A", where.sameLdc());
            assertEquals("B", where.master());
            assertEquals("B", where.yg(buyer1000));
            assertEquals("A", where.yg(buyer50));
            assertEquals("B", where.yfb("vip"));
            assertEquals("B", where.script());
        }
        // a qualifier given in Options wins over the method's config
        Options options = new Options();
        // Its ldc1 holds only A, so master(), which the method's config sends to B, answers A.
        options.providerQualifier = new ProviderQualifier() {
            @Override
            public ProviderQualification qualify(Invocation invocation, QualifyContext context) {
                return new LDCRegionGroupQualification(new Qualification("ldc1"));
            }
        };
        for (int i = 0; i < 3; i++) {
            assertEquals("A", agent.invoke("master", new Object[0], options));
        }
    }

    @Test
    public void balancersPickTheProviders() throws Exception {
        // ROUND_ROBIN (rsf.provider.xml): in turn
        String last = where.name();
        for (int i = 0; i < 4; i++) {
            String now = where.name();
            assertNotEquals(last, now);
            last = now;
        }

        // a custom balancer in Options is used, after being handed the configured one
        Options options = new Options();
        options.loadBalancer = new CustomLoadBalancer() {
            @Override
            public ProviderAgent select(List<ProviderAgent> providers, ExecutionContext context) {
                assertNotNull(original);
                return pick(providers, "127.0.0.1");
            }
        };
        for (int i = 0; i < 3; i++) {
            assertEquals("B", agent.invoke("name", new Object[0], options));
        }

        // RANDOM is least active: while A holds calls of the method, B gets the others
        final ZKModelRepository repository = Providers.repository();
        // The current tcp communication of app rsf-test is kept so it can be written back in
        // finally.
        final CommunicationImpl tcp = (CommunicationImpl) repository.getCommunications("rsf-test").get().get("tcp");
        // The copy is built from the serialized form, so setting RANDOM on it leaves tcp as it was
        // for the restore.
        CommunicationImpl random = copy(tcp);
        random.setLoadBalance(new LoadBalanceImpl(LoadBalance.Type.RANDOM));
        writeCommunication(random);
        try {
            Options toA = new Options();
            toA.loadBalancer = new CustomLoadBalancer() {
                @Override
                public ProviderAgent select(List<ProviderAgent> providers, ExecutionContext context) {
                    return pick(providers, NetUtils.getLocalHost());
                }
            };
            // two held on A: the active count of B may still hold the previous call, released after it returns
            Future held = agent.asyncInvoke("slowName", new Object[]{1500}, new Class[]{int.class}, toA);
            Future heldToo = agent.asyncInvoke("slowName", new Object[]{1500}, new Class[]{int.class}, toA);
            // These calls pass no balancer in Options, so the configured RANDOM one sees A busy
            // with both held calls and B with at most one, and picks B.
            for (int i = 0; i < 4; i++) {
                assertEquals("B", where.slowName(0));
            }
            // get() waits out the 1500 ms sleeps; both held calls come back from A, as their
            // balancer chose.
            assertEquals("A", held.get());
            assertEquals("A", heldToo.get());

            // host weight 0 leaves the host out
            writeWeights(NetUtils.getLocalHost());
            awaitOnly("B");
            writeWeights("127.0.0.1");
            awaitOnly("A");
        } finally {
            // Removes the weights node and restores tcp even if an assertion failed, so the other
            // tests see both hosts with round robin.
            TestHosts.deleteNode(ZKModelRepository.getHostWeightsPath("rsf-test"));
            writeCommunication(tcp);
        }
    }

    @Test
    public void failingProviderIsMovedBack() throws Exception {
        // flaky() times out on A and is retried on B. Round robin would send every other call to A; once A's
        // breaker (2 calls, 50%) opens, calls stop reaching A.
        final AtomicInteger clean = new AtomicInteger();
        // A call counts as clean when A's counter did not move during it. Six clean calls in a row
        // mean A's breaker has opened, and any call that reaches A resets the run to zero.
        TestHosts.await("calls kept off A", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int calls = A.flakyCalls.get();
                // Every call must answer B, because on A it times out and is retried on B.
                assertEquals("B", where.flaky());
                clean.set(A.flakyCalls.get() == calls ? clean.get() + 1 : 0);
                return clean.get() == 6;
            }
        });
        // A must have been tried at least twice, the breaker's call count, before calls were kept
        // off it.
        assertTrue(A.flakyCalls.get() >= 2);
    }

    /**
     * Returns the first provider whose host equals the given one; if none matches, the test fails
     * with the list it searched.
     */
    private static ProviderAgent pick(List<ProviderAgent> providers, String host) {
        for (ProviderAgent p : providers) {
            if (host.equals(p.getProvider().getHost())) {
                return p;
            }
        }
        throw new AssertionError("No provider on " + host + " among " + providers);
    }

    private static CommunicationImpl copy(CommunicationImpl commu) {
        return new ZKModelRepository.ObjectDeserializer<CommunicationImpl>().deserialize(ZKModelRepository.serialize(commu));
    }

    /**
     * Writes the node, then polls until the repository's own copy equals commu, so the next calls
     * run with the new balancer.
     */
    private static void writeCommunication(final CommunicationImpl commu) throws Exception {
        TestHosts.writeNode(ZKModelRepository.getCommunicationsPath("rsf-test") + "/tcp", ZKModelRepository.serialize(commu));
        TestHosts.await("communication " + commu, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return commu.equals(Providers.repository().getCommunications("rsf-test").get().get("tcp"));
            }
        });
    }

    /**
     * The node holds a single entry, the given host at weight 0, and leaves every other host
     * unlisted.
     */
    private static void writeWeights(String zeroHost) {
        Map<String, Integer> weights = new HashMap<String, Integer>();
        weights.put(zeroHost, 0);
        TestHosts.writeNode(ZKModelRepository.getHostWeightsPath("rsf-test"), ZKModelRepository.serialize(new HostWeights(weights)));
    }

    /** Waits until five calls in a row are answered by name. */
    private static void awaitOnly(final String name) throws Exception {
        // Counts the answers from name in a row; any other answer resets the count, so stale
        // routing right after a weight change cannot end the wait.
        final AtomicInteger inRow = new AtomicInteger();
        TestHosts.await("only " + name, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                inRow.set(name.equals(where.name()) ? inRow.get() + 1 : 0);
                return inRow.get() == 5;
            }
        });
    }
}
