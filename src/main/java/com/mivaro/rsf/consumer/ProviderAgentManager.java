/*
 * Declares initializing and fetching ProviderAgents per ServiceKey, plus a no-argument shutdown.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.model.ServiceKey;

/**
 * ProviderAgent管理
 */
public interface ProviderAgentManager {


    void initProviderAgents(ServiceKey serviceKey);

    ProviderAgents getProviderAgents(ServiceKey serviceKey);

    void shutdown();


}
