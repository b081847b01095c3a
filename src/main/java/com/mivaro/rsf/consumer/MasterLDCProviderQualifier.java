/*
 * Decides the master LDC for an invocation's app and restricts provider selection to it. The
 * app-level "ldc.master" property from the app's configs wins. Otherwise the organization-wide
 * value from LDCHelper is used, and an RSFException is thrown when neither exists. App values are
 * cached per app code, with a placeholder recording that the app has none. The first lookup for an
 * app registers a listener that refreshes the cached value when the configs change.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.model.repo.AppConfigsListener;
import com.mivaro.rsf.util.LDCHelper;
import com.mivaro.rsf.util.PropertiesUtils;
import com.mivaro.rsf.util.StringUtils;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MasterLDCProviderQualifier implements ProviderQualifier {

    private static final String MASTER_LDC_CONFIG = "ldc.master";

    // cached marker for apps without an app-level master LDC
    private static final String PLACE_HOLDER      = "_PLACEHOLDER_";

    private final String        organizationName;

    private Repository          repository;

    private ConcurrentMap<String, String> appMasterLDCMap = new ConcurrentHashMap<>();

    protected MasterLDCProviderQualifier(Repository repository, String organizationName) {
        this.repository = repository;
        this.organizationName = organizationName;
    }

    @Override
    public ProviderQualification qualify(Invocation invocation, QualifyContext context) {
        // The repository must know the service, or the lookup of its app code fails with a
        // NullPointerException.
        Service service = repository.getService(invocation.getServiceKey());

        LDCHelper ldcHelper = context.getLDCHelper();

        String appMasterLDC = getAppMasterDC(service.getAppCode());
        String masterLDC = StringUtils.isNotEmpty(appMasterLDC) ? appMasterLDC : ldcHelper
            .getMasterLDC(organizationName);

        if (StringUtils.isEmpty(masterLDC)) {
            throw new RSFException("Master LDC not defined in app level and global level.");
        }

        // Only the master LDC is supplied to the Qualification.
        return new LDCRegionGroupQualification(new Qualification(masterLDC));
    }

    /**
     * Double-checked lookup: the lock-free read serves cached hits, and the locked re-check means
     * only the first miss for an app loads configs and registers a listener.
     */
    private String getAppMasterDC(final String appCode) {
        String value = appMasterLDCMap.get(appCode);
        if (StringUtils.isNotEmpty(value)) {
            return PLACE_HOLDER.equals(value) ? null : value;
        }

        synchronized (this) {
            value = appMasterLDCMap.get(appCode);
            if (StringUtils.isNotEmpty(value)) {
                return PLACE_HOLDER.equals(value) ? null : value;
            }

            // Starts as the placeholder so that an app without the property is still cached and
            // its configs are not read again.
            value = PLACE_HOLDER;
            String appConfigs = repository.getAppConfigs(appCode);
            if (StringUtils.isNotEmpty(appConfigs)) {
                Properties properties = PropertiesUtils.fromString(appConfigs);
                if (properties != null) {
                    String master = properties.getProperty(MASTER_LDC_CONFIG);
                    if (StringUtils.isNotEmpty(master)) {
                        value = master;
                    }
                }
            }

            appMasterLDCMap.put(appCode, value);

            // The listener repeats the same parsing on new data, so a removed or emptied property
            // returns the cache to the placeholder.
            repository.monitorAppConfigs(appCode, appConfigs, new AppConfigsListener() {
                @Override
                public void onChanged(String newData) {
                    String newValue = PLACE_HOLDER;
                    if (StringUtils.isNotEmpty(newData)) {
                        Properties properties = PropertiesUtils.fromString(newData);
                        if (properties != null) {
                            String master = properties.getProperty(MASTER_LDC_CONFIG);
                            if (StringUtils.isNotEmpty(master)) {
                                newValue = master;
                            }
                        }
                    }

                    // Written outside the lock; a single put on the concurrent map makes the new
                    // value visible to the lock-free read above.
                    appMasterLDCMap.put(appCode, newValue);
                }
            });

            return PLACE_HOLDER.equals(value) ? null : value;
        }

    }

}
