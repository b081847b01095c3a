package com.mivaro.rsf.consumer.balance;

import com.mivaro.rsf.consumer.ExecutionContext;
import com.mivaro.rsf.consumer.ProviderAgent;

import java.util.List;

/**
 * Picks one provider from the list for the call described by the execution context.
 */
public interface LoadBalancer {

    /**
     * 根据要调用的方法在给定的provider中选择一个provider
     * @param providers 一组ProviderAgent
     * @param context
     * @return 选择出的provider
     */
    ProviderAgent select(List<ProviderAgent> providers, ExecutionContext context);
}
