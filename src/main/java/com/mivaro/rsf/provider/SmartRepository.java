/*
 * Serves service definitions, communication settings, application configuration, access tokens and
 * concurrency threshold groups from one of two sources, chosen by
 * configuration.connectWithRepository(). The two sources are a shared ZKModelRepository and the
 * local ConfigurationImpl. The constructor fetches the repository only when that flag is true, and
 * each method checks the flag again before touching it. Repository lookups come back wrapped in a
 * ValueHolder, and a missing holder yields null.
 */
package com.mivaro.rsf.provider;

import com.mivaro.framework.scm.client.SCMClientImpl;
import com.mivaro.framework.scm.client.SCMConfiguration;
import com.mivaro.rsf.model.Communication;
import com.mivaro.rsf.model.ConcurrencyThresholdGroup;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.repo.AppConfigsListener;
import com.mivaro.rsf.model.repo.ValueHolder;
import com.mivaro.rsf.model.repo.ZKModelRepository;
import com.mivaro.rsf.util.PropertiesUtils;

import java.util.Map;
import java.util.Properties;

public class SmartRepository implements Repository {
    
    private SCMClientImpl scmClient;
    
    private ConfigurationImpl configuration;
    
    private ZKModelRepository zkModelRepository;
    
    protected SmartRepository(SCMConfiguration scmConfiguration, SCMClientImpl scmClient,
            ConfigurationImpl configuration) {
        this.scmClient = scmClient;
        this.configuration = configuration;
        
        // zkModelRepository stays null unless this is true. Every method below dereferences it
        // only under the same check, so the flag must give the same answer for the whole life of
        // this object.
        if (configuration.connectWithRepository()) {
            this.zkModelRepository = ZKModelRepository.getInstance(scmConfiguration, scmClient);
        }
    }
    
    /**
     * 获取服务配置
     */
    @Override
    public Service getService(ServiceKey key) {
        if (this.configuration.connectWithRepository()) {
            ValueHolder<Service> vh = zkModelRepository.getService(key);
            // A null holder means the repository has no entry for the key, so the caller gets null
            // rather than an exception.
            return vh == null ? null : vh.get();
        } 
        // In local mode the key is looked up among the locally registered services.
        return configuration.getLocalRegisterServices().get(key);
    }

    /**
     * 获取通讯配置
     */
    @Override
    public Map<String, Communication> getCommunications() {
        if (configuration.connectWithRepository()) {
            // Communications, app configs and threshold groups are keyed by the SCM client's app
            // code, not by any argument from the caller.
            ValueHolder<Map<String, Communication>> vh = zkModelRepository.getCommunications(scmClient.getAppCode());
            return vh == null ? null : vh.get();
        }
        
        return configuration.getLocalCommuConfig();
    }

    /**
     * 获取应用配置信息
     */
    @Override
    public String getAppConfigs() {
        if (configuration.connectWithRepository()) {
            ValueHolder<String> vh = zkModelRepository.getAppConfigs(scmClient.getAppCode());
            return vh == null ? null : vh.get();
        }
        
        // 返回新的对象
        Properties properties = new Properties();
        // Copies the local settings into a fresh Properties before converting, so the string is
        // rebuilt on each call and the local config object itself is not handed out.
        properties.putAll(configuration.getLocalAppConfig());
        return PropertiesUtils.toString(properties);
    }

    /**
     * 监听应用配置信息的变化
     */
    @Override
    public void monitorAppConfigs(String expect, AppConfigsListener listener) {
        // Without a repository there is nothing to watch, so the listener is neither registered
        // nor called.
        if (this.configuration.connectWithRepository()) {
            zkModelRepository.monitorAppConfigs(scmClient.getAppCode(), expect, listener);
        }
    }

    /**
     * 获取访问令牌
     */
    @Override
    public String getAccessToken(ServiceKey key, String methodId, String appCode) {
        if (this.configuration.connectWithRepository()) {
            ValueHolder<String> vh = zkModelRepository.getAccessToken(key, methodId, appCode);
            return vh == null ? null : vh.get();
        }

        // Local mode has no token source and always returns null.
        return null;
    }

    /**
     * 获取并发阈值分组
     */
    @Override
    public Map<String, ConcurrencyThresholdGroup> getConcurrencyThresholdGroups() {
        if (this.configuration.connectWithRepository()) {
            ValueHolder<Map<String, ConcurrencyThresholdGroup>> vh = zkModelRepository
                    .getConcurrencyThresholdGroups(scmClient.getAppCode());
            return vh == null ? null : vh.get();
        }

        // Local mode has no threshold groups and returns null, not an empty map.
        return null;
    }

    /**
     * 终止
     */
    @Override
    public void shutdown() {
        if (configuration.connectWithRepository()) {
            zkModelRepository.shutdown();
        }
    }

}
