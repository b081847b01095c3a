/*
 * Mutable carrier of what a qualifier needs for one qualification: the LDC helper, the local
 * consumer description and the qualifier config. Setters do no validation, and getters return null
 * for anything not yet set; ProviderQualifierAggregator returns null when the config is null.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.model.Consumer;
import com.mivaro.rsf.model.ProviderQualifierConfig;
import com.mivaro.rsf.util.LDCHelper;

public class QualifyContext {

    private LDCHelper ldcHelper;
    private Consumer me;
    private ProviderQualifierConfig qualifierConfig;

    public LDCHelper getLDCHelper() {
        return ldcHelper;
    }

    public Consumer getMeAsConsumer() {
        return me;
    }

    public ProviderQualifierConfig getQualifierConfig() {
        return qualifierConfig;
    }

    public void setLDCHelper(LDCHelper ldcHelper) {
        this.ldcHelper = ldcHelper;
    }

    public void setMe(Consumer me) {
        this.me = me;
    }

    public void setQualifierConfig(ProviderQualifierConfig qualifierConfig) {
        this.qualifierConfig = qualifierConfig;
    }
}
