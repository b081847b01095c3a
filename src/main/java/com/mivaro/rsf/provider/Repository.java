/*
 * Provider-side data source: service lookup by key, communications and concurrency threshold
 * groups keyed by name, app config text with change monitoring, per-method access tokens, and
 * shutdown.
 */
package com.mivaro.rsf.provider;

import com.mivaro.rsf.model.Communication;
import com.mivaro.rsf.model.ConcurrencyThresholdGroup;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.repo.AppConfigsListener;

import java.util.Map;

public interface Repository {
    Service getService(ServiceKey serviceKey);

    Map<String, Communication> getCommunications();

    String getAppConfigs();

    void monitorAppConfigs(String expect, AppConfigsListener listener);

    String getAccessToken(ServiceKey serviceKey, String methodId, String appCode);

    Map<String, ConcurrencyThresholdGroup> getConcurrencyThresholdGroups();

    void shutdown();
}
