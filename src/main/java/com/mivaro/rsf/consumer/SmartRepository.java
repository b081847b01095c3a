/*
 * Serves service, communication, app-config and host-weight data to the consumer. When
 * configuration.connectWithRepository() is true, the data comes from ZKModelRepository; otherwise
 * it comes from local configuration. In local mode, services are built from the contract class's
 * annotations plus a local service-to-communication map, and communications come from the local
 * config. The other lookups return null in local mode, and the monitor and shutdown calls do
 * nothing. For each service method, a cached hot-data object fetches its value holders once and
 * then reads them on every call. The flag is re-read on each call, but zkModelRepository is only
 * set if the flag was true at construction.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.framework.scm.client.SCMClient;
import com.mivaro.framework.scm.client.SCMClientImpl;
import com.mivaro.framework.scm.client.SCMConfiguration;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.model.Communication;
import com.mivaro.rsf.model.HostWeights;
import com.mivaro.rsf.model.MICOptions;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.model.ServiceImpl;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.repo.AppConfigsListener;
import com.mivaro.rsf.model.repo.HostWeightsListener;
import com.mivaro.rsf.model.repo.ServiceListener;
import com.mivaro.rsf.model.repo.ValueHolder;
import com.mivaro.rsf.model.repo.ZKModelRepository;
import com.mivaro.rsf.provider.annotation.AnnotationParser;
import com.mivaro.rsf.provider.annotation.Contract;
import com.mivaro.rsf.provider.annotation.Method;
import com.mivaro.rsf.util.ClassUtils;
import com.mivaro.rsf.util.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartRepository implements Repository {
    private static Logger logger = LoggerFactory.getLogger(SmartRepository.class);
    /**
     * Set as the app code of every locally built service, since local configuration names no
     * owning app.
     */
    private static final String             UNKNOWN_APP_CODE = "_UNKNOWN_APP";

    private Configuration configuration;
    private SCMClient scmClient;
    private ZKModelRepository zkModelRepository;
    /**
     * Locally built services, keyed by service key and filled lazily by getFakeService.
     */
    private ConcurrentMap<ServiceKey, Service> fakeServices = new ConcurrentHashMap<>();
    /**
     * Keyed by the service key's string form directly followed by the method id, with no separator
     * between them.
     */
    private ConcurrentMap<String, ServiceMethodHotData> serviceMethodHotDataMap = new ConcurrentHashMap<>();

    protected SmartRepository(SCMConfiguration scmConfiguration, SCMClientImpl scmClient) {
        this.configuration = Configuration.getInstance();
        this.scmClient = scmClient;
        if (this.configuration.connectWithRepository()) {
            // Obtained only in repository mode; in local mode the field stays null and every
            // method checks the flag before touching it.
            this.zkModelRepository = ZKModelRepository.getInstance(scmConfiguration,
                    scmClient);
        }
    }

    @Override
    public ServiceMethodHotData getServiceMethodHotData(ServiceKey serviceKey, String methodId) {
        String key = serviceKey + methodId;

        ServiceMethodHotData hotData = serviceMethodHotDataMap.get(key);
        // This is a check-then-putIfAbsent sequence. Racing threads may each build an instance,
        // but all of them return the first one stored. A losing instance is dropped after its
        // constructor has already fetched holders.
        if (hotData == null) {
            hotData = new ServiceMethodHotDataImpl(serviceKey, methodId);
            ServiceMethodHotData existed = serviceMethodHotDataMap.putIfAbsent(key, hotData);
            if (existed != null) {
                hotData = existed;
            }
        }

        return hotData;

    }

    /**
     * Builds a service description without the repository. A missing contract class only logs a
     * warning, and the service is still built without contract or method info. A missing
     * communication name throws RSFException, and nothing is cached in that case.
     */
    private Service getFakeService(ServiceKey key) {

        Service service = fakeServices.get(key);
        if (service != null) {
            return service;
        }

        String contract = key.getContract();
        Class contractClz = null;
        try {
           contractClz = ClassUtils.forName(contract);
        } catch (Exception ex) {
            logger.warn("Failed to find class " + contract);
        }

        Contract ca = null;
        Map<String, com.mivaro.rsf.provider.annotation.Method> methods = null;
        if (contractClz != null) {
            ca = AnnotationParser.parseContract(contractClz);
            methods = AnnotationParser.parseMethods(contractClz);
        }

        ServiceImpl fakeSrv = new ServiceImpl(contract, key.getImplCode());
        fakeSrv.setAppCode(UNKNOWN_APP_CODE);
        Map<ServiceKey, String> srvCommMap = configuration.getLocalConfigServiceCommu();
        // A null or empty communication name for this key aborts the build below.
        String commName = srvCommMap.get(key);

        if (StringUtils.isEmpty(commName)) {
            throw new RSFException("Can not find communication of service " + key);
        }

        fakeSrv.setDefaultCommunication(commName);

        if (ca != null) {
            fakeSrv.setContractInfo(ca);
        }

        if (methods != null) {
            fakeSrv.setMethodsInfo(methods);
        }

        // If another thread stored a service first, that one stays cached, but this call still
        // returns its own equivalent instance.
        fakeServices.putIfAbsent(key, fakeSrv);
        return fakeSrv;

    }

    @Override
    public Service getService(ServiceKey key) {
        if (this.configuration.connectWithRepository()) {
            ValueHolder<Service> vh = this.zkModelRepository.getService(key);
            // The result is null both when no holder exists and when the holder holds nothing.
            return vh == null ? null : vh.get();
        }

        return getFakeService(key);
    }

    @Override
    public void monitorService(ServiceKey key, Service expect, ServiceListener listener) {
        if (this.configuration.connectWithRepository()) {
            // In local mode the listener is never registered, so it is never notified.
            this.zkModelRepository.monitorService(key, expect, listener);
        }
    }

    /**
     * Null-safe equality: the result is true when both arguments are null or data1.equals(data2).
     * For example, (null, "a") gives false and (null, null) gives true.
     */
    private boolean _equals(Object data1, Object data2) {
        if (data1 == null) {
            if (data2 != null) {
                return false;
            }
        } else {
            if (!data1.equals(data2)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Map<String, Communication> getCommunications(String appCode) {
        if (this.configuration.connectWithRepository()) {
            ValueHolder<Map<String, Communication>> vh = this.zkModelRepository
                    .getCommunications(appCode);
            return vh == null ? null : vh.get();
        }
        // Local mode ignores appCode and returns the same local map for every app.
        return configuration.getLocalCommuConfig();
    }

    @Override
    public String getAppConfigs() {
        if (this.configuration.connectWithRepository()) {
            // Looks up the configs of this client's own app, as reported by scmClient.
            ValueHolder<String> vh = this.zkModelRepository.getAppConfigs(this.scmClient.getAppCode());
            return vh == null ? null : vh.get();
        }

        // App configs have no local source, so local mode always yields null.
        return null;
    }

    @Override
    public String getAppConfigs(String appCode) {
        if (this.configuration.connectWithRepository()) {
            ValueHolder<String> vh = this.zkModelRepository.getAppConfigs(appCode);
            return vh == null ? null : vh.get();
        }

        return null;
    }

    @Override
    public void monitorAppConfigs(String expect, AppConfigsListener listener) {
        if (this.configuration.connectWithRepository()) {
            this.zkModelRepository.monitorAppConfigs(this.scmClient.getAppCode(), expect, listener);
        }
    }

    @Override
    public void monitorAppConfigs(String appCode, String expect, AppConfigsListener listener) {
        if (this.configuration.connectWithRepository()) {
            this.zkModelRepository.monitorAppConfigs(appCode, expect, listener);
        }
    }

    @Override
    public HostWeights getHostWeights(String appCode) {
        if (this.configuration.connectWithRepository()) {
            ValueHolder<HostWeights> vh = this.zkModelRepository.getHostWeights(appCode);
            return vh == null ? null : vh.get();
        }

        // Host weights have no local source, so local mode yields null.
        return null;
    }

    @Override
    public void monitorHostWeights(String appCode, HostWeights expect,
        HostWeightsListener listener) {
        if (this.configuration.connectWithRepository()) {
            this.zkModelRepository.monitorHostWeights(appCode, expect, listener);
        }
    }

    @Override
    public void shutdown() {
        if (this.configuration.connectWithRepository()) {
            this.zkModelRepository.shutdown();
        }
    }

    /**
     * Per service-method view. In repository mode the holders are fetched once in the constructor.
     * In local mode every holder field stays null, and each getter takes its local branch instead.
     */
    private class ServiceMethodHotDataImpl implements ServiceMethodHotData {
        private ServiceKey serviceKey;

        private ValueHolder<Service> serviceVH;
        /**
         * These two fields are volatile because getCommunications may replace them from any thread
         * when the service's app code changes.
         */
        private volatile String serviceAppCode;
        private volatile ValueHolder<Map<String, Communication>> communicationsVH;
        private ValueHolder<Integer> activeLimitVH;
        private ValueHolder<String> accessTokenVH;
        private ValueHolder<MICOptions> micOptionsVH;

        private ServiceMethodHotDataImpl(ServiceKey serviceKey,
                                         String methodId) {
            this.serviceKey = serviceKey;

            if (SmartRepository.this.configuration.connectWithRepository()) {
                serviceVH = SmartRepository.this.zkModelRepository.getService(serviceKey);

                Service service = serviceVH.get();
                serviceAppCode = service == null ? null : service.getAppCode();
                // The communications holder is fetched only for a non-empty app code; otherwise it
                // stays null until getCommunications sees one.
                if (StringUtils.isNotEmpty(serviceAppCode)) {
                    communicationsVH = zkModelRepository.getCommunications(
                            serviceAppCode);
                }

                // The active limit, access token and MIC options are keyed by the calling app's
                // code, not the service's app code.
                String appCode = scmClient.getAppCode();
                activeLimitVH = zkModelRepository.getActiveLimit(serviceKey, methodId, appCode);
                accessTokenVH = zkModelRepository.getAccessToken(serviceKey, methodId, appCode);
                micOptionsVH = zkModelRepository.getMICOptions(serviceKey, methodId, appCode);
            }
        }

        @Override
        public Service getService() {
            if (SmartRepository.this.configuration.connectWithRepository()) {
                 return serviceVH.get();
            } else {
                return getFakeService(serviceKey);
            }
        }

        @Override
        public Map<String, Communication> getCommunications() {
            if (SmartRepository.this.configuration.connectWithRepository()) {
                Service service = getService();
                // If the service's app code changed, for example from "a" to "b", the cached code
                // and the holder are switched to "b". If the new code is null or empty, the
                // previous holder is left in place.
                if (!_equals(serviceAppCode, service == null ? null : service.getAppCode())) {
                    serviceAppCode = service == null ? null : service.getAppCode();
                    if (StringUtils.isNotEmpty(serviceAppCode)) {
                        communicationsVH = zkModelRepository.getCommunications(
                                serviceAppCode);
                    }
                }
                // No holder yet while the service has no app code: no communications.
                return communicationsVH == null ? null : communicationsVH.get();
            } else {
                // Local mode returns the same local communication map as
                // SmartRepository.getCommunications.
                return SmartRepository.this.configuration.getLocalCommuConfig();
            }
        }

        @Override
        public int getActiveLimit(int defaultValue) {
            if (SmartRepository.this.configuration.connectWithRepository()) {
                Integer value = activeLimitVH.get();
                // An empty holder falls back to the caller's default; for example, with no stored
                // value and a default of 10, the result is 10.
                return value == null ? defaultValue : value.intValue();
            } else {
                return defaultValue;
            }
        }

        @Override
        public String getAccessToken() {
            if (SmartRepository.this.configuration.connectWithRepository()) {
                return accessTokenVH.get();
            } else {
                return null;
            }
        }

        @Override
        public MICOptions getMICOptions() {
            if (SmartRepository.this.configuration.connectWithRepository()) {
                return micOptionsVH.get();
            } else {
                return null;
            }
        }
    }

}
