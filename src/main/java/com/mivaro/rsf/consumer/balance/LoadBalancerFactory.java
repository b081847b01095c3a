/*
 * Creates one least-active and one round-robin balancer over a shared per-app SubProvidersInfo map
 * and returns one of them according to the LoadBalance type.
 */
package com.mivaro.rsf.consumer.balance;

import com.mivaro.rsf.consumer.Repository;
import com.mivaro.rsf.model.LoadBalance;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class LoadBalancerFactory {

    private LeastActiveLoadBalancer leastActiveLoadBalancer;
    private RoundRobinLoadBalancer roundRobinLoadBalancer;

    public LoadBalancerFactory(Repository repository) {
        ConcurrentMap<String, SubProvidersInfo> subProvidersInfo = new ConcurrentHashMap<>();

        this.leastActiveLoadBalancer = new LeastActiveLoadBalancer(repository, subProvidersInfo);
        this.roundRobinLoadBalancer = new RoundRobinLoadBalancer(repository, subProvidersInfo);
    }

    public LoadBalancer getLoadBalancer(LoadBalance loadBalance) {

        if (LoadBalance.Type.RANDOM.equals(loadBalance.getType())) {
            // The RANDOM type is served by the least-active balancer, whose random choice is
            // limited to two candidates.
            return this.leastActiveLoadBalancer;
        } else if (LoadBalance.Type.ROUND_ROBIN.equals(loadBalance.getType())) {
            return this.roundRobinLoadBalancer;
        } else {   // default
            // Any type other than RANDOM, including ROUND_ROBIN, gets the round-robin balancer.
            return this.roundRobinLoadBalancer;
        }
    }
}
