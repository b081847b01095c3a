/*
 * Shared selection flow for load balancers. It gets or creates the per-app SubProvidersInfo, which
 * builds a ProviderAgentsForRequest from the candidate providers. The preferred group from
 * chooseBetter is then handed to the subclass's pickProviderAgent.
 */
package com.mivaro.rsf.consumer.balance;

import com.mivaro.rsf.consumer.ExecutionContext;
import com.mivaro.rsf.consumer.ProviderAgent;
import com.mivaro.rsf.consumer.Repository;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

public abstract class AbstractLoadBalancer implements LoadBalancer {
    /**
     * Map supplied by the creator; LoadBalancerFactory passes one map to both of its balancers, so
     * the per-app entries are shared.
     */
    private final ConcurrentMap<String, SubProvidersInfo> subProvidersInfo;
    private Repository repository;

    protected AbstractLoadBalancer(Repository repository,
                                ConcurrentMap<String, SubProvidersInfo> subProvidersInfo) {
        this.repository = repository;
        this.subProvidersInfo = subProvidersInfo;
    }

    @Override
    public ProviderAgent select(List<ProviderAgent> providers, ExecutionContext context) {
        if (providers == null || providers.isEmpty()) {
            return null;
        }

        // Providers are grouped by the app code of the service being called.
        String appCode = context.getService().getAppCode();
        SubProvidersInfo info = getSubProvidersInfo(appCode);

        ProviderAgentsForRequest agentsForRequest =
                info.getAgentsForRequest(providers, context);

        return pickProviderAgent(agentsForRequest.chooseBetter(), context);
    }

    protected SubProvidersInfo getSubProvidersInfo(String appCode) {
        SubProvidersInfo info = subProvidersInfo.get(appCode);
        if (info == null) {
            // Locking on the shared map with a second check ensures only one SubProvidersInfo is
            // created per app code. This holds even across balancers that share the map.
            synchronized (subProvidersInfo) {
                info = subProvidersInfo.get(appCode);
                if (info == null) {
                    info = new SubProvidersInfo(repository, appCode);
                    subProvidersInfo.put(appCode, info);
                }
            }
        }
        return info;
    }

    /**
     * 在给定的provider中选择一个provider
     * @param providerAgents Provider List
     * @return 选择出的provider
     */
    abstract ProviderAgent pickProviderAgent(List<ProviderAgent> providerAgents, ExecutionContext context);
}
