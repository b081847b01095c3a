/*
 * Restricts providers to the consumer's own LDC and leaves region and group as "*". An empty
 * consumer LDC makes Qualification throw IllegalArgumentException.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.model.Consumer;

public class SameLDCProviderQualifier implements ProviderQualifier {

    /**
     * Because the constructor is protected, code outside the package can create this only through
     * a subclass; ProviderQualifierAggregator builds it from inside the package.
     */
    protected SameLDCProviderQualifier() {

    }

    @Override
    public ProviderQualification qualify(Invocation invocation, QualifyContext context) {
        Consumer me = context.getMeAsConsumer();
        return new LDCRegionGroupQualification(new Qualification(me.getLdc()));
    }
}
