/*
 * Starts a stub centre on the test ZooKeeper with a secret for app rsf-test and points the global
 * upload URL at its HTTP port. It then registers an Echo service whose model is parsed from the
 * annotations below. The test passes when registerService reports success and ZKModelRepository
 * then returns a service equal to the one registered.
 */
package com.mivaro.rsf.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivaro.framework.scm.client.SCMClientFactory;
import com.mivaro.framework.scm.client.SCMClientImpl;
import com.mivaro.framework.scm.client.SCMConfiguration;
import com.mivaro.rsf.model.ServiceImpl;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.repo.ZKModelRepository;
import com.mivaro.rsf.provider.annotation.AnnotationParser;
import com.mivaro.rsf.provider.annotation.Contract;
import com.mivaro.rsf.provider.annotation.Method;
import com.mivaro.rsf.support.TestHosts;
import com.mivaro.rsf.util.GlobalConfig;

import java.util.Properties;

import org.junit.Test;

import stubs.Centre;

public class ConfigurationImplTest {

    @Contract(name = "echo", description = "Echoes its argument.")
    public interface Echo {
        @Method(idempotent = true, timeout = 500L, retryTimes = 2)
        String echo(String text);
    }

    @Test
    public void uploadedServiceIsReturnedByRepository() throws Exception {
        Properties settings = new Properties();
        // The stub centre works against the same ZooKeeper as the tests.
        settings.setProperty("zk", TestHosts.zkConnect());
        settings.setProperty("secret.rsf-test", "rsf-test-secret");
        Centre centre = new Centre(settings);
        centre.start();
        try {
            // Set after the centre starts, since its HTTP port is known only then.
            TestHosts.setGlobalConfig("rsf.global",
                    "repository.upload.url=http://127.0.0.1:" + centre.getHttpPort() + "/repository/upload\n");
            SCMClientImpl scmClient = (SCMClientImpl) SCMClientFactory.getSCMClient("/scm.properties");
            SCMConfiguration scmConfiguration = SCMConfiguration.getInstance("/scm.properties");
            ConfigurationImpl configuration = new ConfigurationImpl(scmClient,
                    new GlobalConfig(scmConfiguration, scmClient));

            // built as ServiceRegistryImpl.parseAnnotation builds it
            ServiceKey key = new ServiceKey(Echo.class.getName(), "default");
            ServiceImpl service = new ServiceImpl(key.getContract(), key.getImplCode());
            service.setAppCode(scmClient.getAppCode());
            // The default communication comes from the local configuration.
            service.setDefaultCommunication(configuration.getLocalConfigServiceDefaultCommu());
            service.setContractInfo(AnnotationParser.parseContract(Echo.class));
            service.setMethodsInfo(AnnotationParser.parseMethods(Echo.class));
            assertTrue(configuration.registerService(service));

            // The registered service must be readable back from ZooKeeper, equal to what was sent.
            assertEquals(service, ZKModelRepository.getInstance(scmConfiguration, scmClient).getService(key).get());
        } finally {
            // Stops the centre even when an assertion fails.
            centre.stop();
        }
    }
}
