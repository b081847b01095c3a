package com.mivaro.rsf.consumer.balance;

import com.mivaro.rsf.consumer.ExecutionContext;
import com.mivaro.rsf.consumer.ProviderAgent;
import com.mivaro.rsf.consumer.Repository;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentMap;

/**
 * Picks two distinct random providers and returns the one with the lower active-request count
 * relative to its weight.
 */
public class LeastActiveLoadBalancer extends AbstractLoadBalancer {

    /**
     * Used for any provider whose getWeight() returns null.
     */
    private static final int DEFAULT_WEIGHT = 5;
    private final Random random = new Random();

    protected LeastActiveLoadBalancer(Repository repository,
                                   ConcurrentMap<String, SubProvidersInfo> subProvidersInfo) {
        super(repository, subProvidersInfo);
    }

    @Override
    protected ProviderAgent pickProviderAgent(List<ProviderAgent> providerAgents, ExecutionContext context) {
        int length = providerAgents.size(); // 总个数
        if (length == 1) {
            return providerAgents.get(0);
        }

        // 随机选两个不同的ProviderAgent,选择活跃数/权重较低的一个
        int indexA = random.nextInt(length);
        // Drawing from length-1 and shifting values at or above indexA guarantees two distinct
        // indexes. For example, with length 3 and indexA=1, a draw of 0 stays 0 and a draw of 1
        // becomes 2.
        int indexB = random.nextInt(length - 1);
        if (indexB >= indexA) {
            indexB++;
        }

        ProviderAgent providerAgentA = providerAgents.get(indexA);
        ProviderAgent providerAgentB = providerAgents.get(indexB);

        // Active counts are taken per service method, so load on other methods of the same
        // provider is ignored.
        int serviceMethodIndex = context.getServiceMethodIndex();

        int activeA = providerAgentA.getActiveRequests(serviceMethodIndex);// 活跃数
        int activeB = providerAgentB.getActiveRequests(serviceMethodIndex);// 活跃数

        int weightA = null == providerAgentA.getWeight() ? DEFAULT_WEIGHT :
                                                providerAgentA.getWeight();    // 权重
        int weightB = null == providerAgentB.getWeight() ? DEFAULT_WEIGHT :
                                                providerAgentB.getWeight();    // 权重

        // 连接数 / 权重 哪个小选哪个
        return activeA * weightB < activeB * weightA ? providerAgentA : providerAgentB;
    }
}
