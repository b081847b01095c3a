/*
 * Read and watch access to the registry data the consumer uses: service definitions, per-app
 * communications, app configs and host weights. Each monitor method takes the value the caller
 * already holds together with a listener.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.model.Communication;
import com.mivaro.rsf.model.HostWeights;
import com.mivaro.rsf.model.MICOptions;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.repo.AppConfigsListener;
import com.mivaro.rsf.model.repo.HostWeightsListener;
import com.mivaro.rsf.model.repo.ServiceListener;

import java.util.Map;

public interface Repository {

    /**
     * Data bundled for one service method and fetched in one call through getServiceMethodHotData.
     */
    interface ServiceMethodHotData {
        Service getService();

        Map<String, Communication> getCommunications();

        int getActiveLimit(int defaultValue);

        String getAccessToken();

        MICOptions getMICOptions();
    }

    ServiceMethodHotData getServiceMethodHotData(ServiceKey key,
                                                 String methodId);

    Service getService(ServiceKey key);

    void monitorService(ServiceKey key, Service previous,
                        ServiceListener listener);

    Map<String, Communication> getCommunications(String appCode);

    String getAppConfigs();

    String getAppConfigs(String scopeAppCode);

    void monitorAppConfigs(String expect, AppConfigsListener listener);

    void monitorAppConfigs(String appCode, String expect,
                           AppConfigsListener listener);

    HostWeights getHostWeights(String appCode);

    void monitorHostWeights(String appCode, HostWeights original,
                            HostWeightsListener listener);

    void shutdown();
}
