// Stand-in for the maker's SCM (configuration centre) client (not available); the store is a ZooKeeper.
//
// The SCM properties file is a classpath resource (e.g. "/scm.properties") with these keys; a system property
// of the same name overrides the file's value (tests set -Dscm.zkServers to their in-process ZooKeeper):
//   scm.zkServers    ZooKeeper connect string of the SCM store (also what getScmServer() returns)
//   scm.appCode      application code (also the ZooKeeper digest user)
//   scm.secretKey    secret key (HTTP mac salt, ZooKeeper digest password)
//   scm.environment  SCMClient.Environment name: DEV, TEST or PRD; missing or empty means DEV
// Global config "<name>" (rsf.global, ldc.config, rsf.paCircuitBreaker, ...) is the UTF-8 properties text of the
// ZooKeeper node /scm/global/<name>; a missing node reads as null.
package com.mivaro.framework.scm.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class SCMConfiguration {

    private static final Map<String, SCMConfiguration> INSTANCES = new ConcurrentHashMap<String, SCMConfiguration>();

    private final String scmServer;

    private final String appCode;

    private final String secretKey;

    private final SCMClient.Environment environment;

    private SCMConfiguration(Properties properties) {
        this.scmServer = get(properties, "scm.zkServers");
        this.appCode = get(properties, "scm.appCode");
        this.secretKey = get(properties, "scm.secretKey");
        String env = get(properties, "scm.environment");
        this.environment = env == null || env.trim().isEmpty() ? SCMClient.Environment.DEV
                : SCMClient.Environment.valueOf(env.trim().toUpperCase());
    }

    private static String get(Properties properties, String key) {
        return System.getProperty(key, properties.getProperty(key));
    }

    public static synchronized SCMConfiguration getInstance(String scmPropertiesFile) {
        SCMConfiguration configuration = INSTANCES.get(scmPropertiesFile);
        if (configuration == null) {
            String resource = scmPropertiesFile.startsWith("/") ? scmPropertiesFile : "/" + scmPropertiesFile;
            Properties properties = new Properties();
            try {
                InputStream in = SCMConfiguration.class.getResourceAsStream(resource);
                if (in == null) {
                    throw new IllegalArgumentException("SCM properties " + resource + " not found on the classpath.");
                }
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("Can not read " + resource, e);
            }
            configuration = new SCMConfiguration(properties);
            INSTANCES.put(scmPropertiesFile, configuration);
        }
        return configuration;
    }

    public String getScmServer() {
        return scmServer;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public SCMClient.Environment getEnvironment() {
        return environment;
    }
}
