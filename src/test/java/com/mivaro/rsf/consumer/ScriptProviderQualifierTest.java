package com.mivaro.rsf.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mivaro.framework.scm.client.SCMClientFactory;
import com.mivaro.framework.scm.client.SCMConfiguration;
import com.mivaro.rsf.InvocationImpl;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.model.Consumer;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.ProviderQualifierConfig;
import com.mivaro.rsf.model.ServiceImpl;
import com.mivaro.rsf.support.TestHosts;
import com.mivaro.rsf.util.GlobalConfig;
import com.mivaro.rsf.util.InvocationIdUtils;
import com.mivaro.rsf.util.LDCHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Issue 7: a SCRIPT qualifier (Java source compiled at first use) decides which providers the executor
 * may pick, and a script that does not compile makes qualify throw the compile error.
 */
public class ScriptProviderQualifierTest {

    // keeps the providers of the LDC named by the call's first argument
    private static final String SCRIPT = "package scripts;\n"
            + "import com.mivaro.rsf.Invocation;\n"
            + "import com.mivaro.rsf.consumer.*;\n"
            + "public class ArgLdcQualifier implements ProviderQualifier {\n"
            + "    public ProviderQualification qualify(Invocation invocation, QualifyContext context) {\n"
            + "        return new LDCRegionGroupQualification(new Qualification((String) invocation.getArguments()[0]));\n"
            + "    }\n"
            + "}\n";

    @Test
    public void scriptKeepsOnlyAcceptedProvidersAndBrokenScriptThrows() throws Exception {
        TestHosts.zkConnect();
        SCMConfiguration scmConfiguration = SCMConfiguration.getInstance("/scm.properties");
        LDCHelper ldcHelper = new LDCHelper(new GlobalConfig(scmConfiguration,
                SCMClientFactory.getSCMClient("/scm.properties"), "ldc.config"));
        DynamicProviderQualifierRepository scripts = new DynamicProviderQualifierRepositoryImpl();
        ProviderQualifierAggregator aggregator = new ProviderQualifierAggregator(null, scripts);

        InvocationImpl invocation = new InvocationImpl(InvocationIdUtils.nextId(), "example.Greeter", "v1",
                "hello", new Class[]{String.class}, new Object[]{"ldc2"});
        ServiceImpl service = scriptedService(invocation, SCRIPT);
        scripts.register(invocation.getServiceKey(), service);

        // as ExecutorImpl.evalProviderQualification builds the context
        QualifyContext context = new QualifyContext();
        context.setLDCHelper(ldcHelper);
        context.setMe(new Consumer("1", "127.0.0.1", "rsf-test", "ldc1", null, null, "2.3.0"));
        context.setQualifierConfig(service.getProviderQualifierConfig(invocation.getMethodId()));
        ProviderQualification qualification = aggregator.qualify(invocation, context);

        // as ExecutorImpl.selectProviderAgent narrows the service's agents
        Provider[] providers = {
                new Provider("tcp", "127.0.0.1", 9001, "ldc1", "r1", "g1", "2.3.0", 1L),
                new Provider("tcp", "127.0.0.1", 9002, "ldc2", "r1", "g1", "2.3.0", 1L),
                new Provider("tcp", "127.0.0.1", 9003, "ldc2", "r2", "g2", "2.3.0", 1L)};
        List<ProviderAgent> agents = new ArrayList<ProviderAgent>();
        for (Provider provider : providers) {
            agents.add(new ProviderAgentImpl(provider, null, 0L, null, null));
        }
        List<Integer> kept = new ArrayList<Integer>();
        for (ProviderAgent agent : new ProviderAgentsImpl(agents).match(qualification)) {
            kept.add(agent.getProvider().getPort());
        }
        Collections.sort(kept);
        assertEquals("[9002, 9003]", kept.toString());

        // a changed script is compiled again; one that does not compile fails every qualify
        ServiceImpl broken = scriptedService(invocation, SCRIPT.replace("return new", "return newer"));
        scripts.register(invocation.getServiceKey(), broken);
        context.setQualifierConfig(broken.getProviderQualifierConfig(invocation.getMethodId()));
        try {
            aggregator.qualify(invocation, context);
            fail("A script that does not compile qualified providers.");
        } catch (RSFException ex) {
            String error = ex.getCause().getMessage();
            assertTrue(error, error.startsWith("Compile error:") && error.contains("return newer"));
        }
    }

    private static ServiceImpl scriptedService(InvocationImpl invocation, String script) {
        ProviderQualifierConfig config = new ProviderQualifierConfig();
        config.setDefaultConfigType("SCRIPT");
        config.setScript(script);
        ServiceImpl.MethodInfo method = new ServiceImpl.MethodInfo();
        method.providerQualifierConfig = config;
        ServiceImpl service = new ServiceImpl(invocation.getContract(), invocation.getImplCode());
        service.setMethods(Collections.singletonMap(invocation.getMethodId(), method));
        return service;
    }
}
