/*
 * Answers lookups from the single provider configured locally for each service key. Subscription,
 * unavailability reports and shutdown do nothing, so no change is ever pushed to listeners.
 */
package com.mivaro.rsf.discovery;

import com.mivaro.rsf.consumer.Configuration;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.ServiceKey;

import java.util.ArrayList;
import java.util.List;

public class LocalServiceDiscovery implements ServiceDiscovery {

    private Configuration configuration;

    public LocalServiceDiscovery(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public List<Provider> getProviders(ServiceKey serviceKey) {
        // A new list on each call, with at most one element. It is empty when the key has no local
        // provider configured.
        List<Provider> list = new ArrayList<Provider>();
        Provider pi = configuration.getLocalConfigProvider().get(serviceKey);
        if (pi != null) {
            list.add(pi);
        }
        return list;
    }

    @Override
    public void subscribe(ServiceKey serviceKey, List<Provider> expect, Listener listener) {
    }

    @Override
    public void setBusinessActivityManager(BusinessActivityManager businessActivityManager) {
    }

    @Override
    public void notifyUnavailable(Provider provider) {
    }

    @Override
    public void shutdown() {
    }
}
