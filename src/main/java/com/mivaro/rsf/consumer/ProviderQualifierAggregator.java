/*
 * Picks a qualification strategy from the qualifier config type set for this consumer's app code,
 * then delegates to it. SAME_LDC and the two buyer-hash types each use one instance, created in
 * the constructor and shared by every call. MASTER_LDC uses one lazily created qualifier per
 * organization name, and SCRIPT asks the dynamic repository for a qualifier per invocation. After
 * any supported strategy runs, the LDC config MD5 is attached to the invocation.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.model.ProviderQualifierConfig;
import com.mivaro.rsf.util.LDCHelper;
import com.mivaro.rsf.util.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProviderQualifierAggregator implements ProviderQualifier {

    private Repository repository;
    private DynamicProviderQualifierRepository dynamicProviderQualifierRepository;
    private SameLDCProviderQualifier sameLDCProviderQualifier;
    /**
     * Holds one MasterLDCProviderQualifier per organization name, created on first use by
     * getMasterLDCProviderQualifier and kept for the life of the aggregator.
     */
    private final Map<String, MasterLDCProviderQualifier>
            masterLDCProviderQualifiers = new ConcurrentHashMap<String, MasterLDCProviderQualifier>();
    private YGBuyerHashProviderQualifier ygBuyerHashProviderQualifier;
    private YFBBuyerHashProviderQualifier yfbBuyerHashProviderQualifier;

    public ProviderQualifierAggregator(Repository repository,
                                       DynamicProviderQualifierRepository dynamicProviderQualifierRepository) {
        this.repository = repository;
        this.dynamicProviderQualifierRepository = dynamicProviderQualifierRepository;
        this.sameLDCProviderQualifier = new SameLDCProviderQualifier();
        this.ygBuyerHashProviderQualifier = new YGBuyerHashProviderQualifier();
        this.yfbBuyerHashProviderQualifier = new YFBBuyerHashProviderQualifier();
    }

    @Override
    public ProviderQualification qualify(Invocation invocation, QualifyContext context) {
        ProviderQualification result;
        ProviderQualifierConfig config = context.getQualifierConfig();

        // A missing config, an empty type or NONE all return null before the attachment step, so
        // those invocations carry no ldcConfigMd5.
        if (config == null) {
            return null;
        }

        String type = config.getConfigType(context.getMeAsConsumer().getAppCode());

        if (StringUtils.isEmpty(type) || "NONE".equals(type)) {
            return null;
        } else if ("SCRIPT".equals(type)) {
            result = evalProviderQualifierScript(invocation, context);
        } else if ("SAME_LDC".equals(type)) {
            result = sameLDCProviderQualifier.qualify(invocation, context);
        } else if ("MASTER_LDC".equals(type)) {
            result = getMasterLDCProviderQualifier(config.getOrganizationName()).qualify(invocation, context);
        } else if ("YG_BUYER_HASH".equals(type)) {
             result = ygBuyerHashProviderQualifier.qualify(invocation,context);
        } else if ("YFB_BUYER_HASH".equals(type)) {
            result = yfbBuyerHashProviderQualifier.qualify(invocation,context);
        } else {
            // Unknown types fail the call instead of falling back to a default; supporting a new
            // type means adding a branch here.
            throw new RSFException("Config type " + type + " is not been supported.");
        }

        // Reached for every supported type, even when the strategy returned null, as a script with
        // no qualifier does. A strategy that throws skips this step. The context must carry an
        // LDCHelper on this path.
        LDCHelper ldcHelper = context.getLDCHelper();

        invocation.setAttachment("ldcConfigMd5", ldcHelper.getLdcConfigMd5());

        return result;
    }

    private ProviderQualification evalProviderQualifierScript(Invocation invocation,
                                                              QualifyContext context) {
        ProviderQualifier qualifier = dynamicProviderQualifierRepository.getProviderQualifier(invocation);

        // When the repository has no script qualifier for this invocation, the result is null
        // rather than an error.
        return qualifier == null ? null : qualifier.qualify(invocation, context);
    }

    private MasterLDCProviderQualifier getMasterLDCProviderQualifier(String orgName) {
        MasterLDCProviderQualifier qualifier = masterLDCProviderQualifiers.get(orgName);

        if (qualifier != null) {
            return qualifier;
        }

        // Double-checked creation: the unlocked get serves the common case, and re-checking inside
        // the lock ensures that concurrent first calls for one organization build only one
        // qualifier.
        synchronized (masterLDCProviderQualifiers) {
            qualifier = masterLDCProviderQualifiers.get(orgName);
            if (qualifier != null) {
                return qualifier;
            }

            qualifier = new MasterLDCProviderQualifier(repository, orgName);
            masterLDCProviderQualifiers.put(orgName, qualifier);

            return qualifier;
        }
    }
}
