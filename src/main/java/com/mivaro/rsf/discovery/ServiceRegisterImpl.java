/*
 * Registers a provider through two delegates, but only when the configuration reports a repository
 * connection: the V2 register takes the whole key set, then CompatibleZKDiscovery gets one
 * addProvider call per service key. shutdown stops them in the reverse order. Without that
 * connection neither delegate is built, and register and shutdown do nothing.
 */
package com.mivaro.rsf.discovery;

import com.mivaro.framework.scm.client.SCMClientImpl;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.provider.Configuration;
import com.mivaro.rsf.util.GlobalConfig;

import java.util.Set;

public class ServiceRegisterImpl implements ServiceRegister {
    private Configuration configuration;

    private V2ServiceRegister v2ServiceRegister;
    private CompatibleZKDiscovery compatibleZKDiscovery;

    public ServiceRegisterImpl(Configuration configuration, SCMClientImpl scmClient, GlobalConfig globalConfig) {
        this.configuration = configuration;
        // Both delegates stay null unless this check passes, and register and shutdown repeat the
        // same check before they use them.
        if (configuration.connectWithRepository()) {
            this.v2ServiceRegister = new V2ServiceRegister(globalConfig);
            this.compatibleZKDiscovery = CompatibleZKDiscovery.getInstance(scmClient, globalConfig);
        }
    }

    @Override
    public void register(Provider provider, Set<ServiceKey> serviceKeys) {
        if (configuration.connectWithRepository()) {
            this.v2ServiceRegister.register(provider, serviceKeys);
            for (ServiceKey serviceKey : serviceKeys) {
                this.compatibleZKDiscovery.addProvider(serviceKey, provider);
            }
        }
    }

    @Override
    public void shutdown() {
        if (configuration.connectWithRepository()) {
            this.compatibleZKDiscovery.shutdown();
            this.v2ServiceRegister.shutdown();
        }
    }
}
