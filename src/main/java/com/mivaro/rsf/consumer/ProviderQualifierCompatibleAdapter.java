/*
 * Bridges the older model-level InvocationProviderQualifier to the ProviderQualifier interface. It
 * passes the consumer's app code, region and group along with the invocation. Each returned model
 * Qualification is copied into a consumer Qualification, and the copies are wrapped in an
 * LDCRegionGroupQualification.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.model.Consumer;
import com.mivaro.rsf.model.InvocationProviderQualifier;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ProviderQualifierCompatibleAdapter implements ProviderQualifier {

    private InvocationProviderQualifier invocationProviderQualifier;

    public ProviderQualifierCompatibleAdapter(InvocationProviderQualifier invocationProviderQualifier) {
        this.invocationProviderQualifier = invocationProviderQualifier;
    }

    @Override
    public ProviderQualification qualify(Invocation invocation, QualifyContext context) {
        Consumer me = context.getMeAsConsumer();

        List<com.mivaro.rsf.model.Qualification> qs =
                invocationProviderQualifier.qualify(me.getAppCode(),
                        me.getRegion(), me.getGroup(), invocation);

        // A null or empty list yields null. Each entry goes through the three-argument
        // Qualification constructor, so an entry with an empty ldc, region or group makes qualify
        // throw IllegalArgumentException.
        if (qs != null && !qs.isEmpty()) {
            List<Qualification> qualifications = new ArrayList<Qualification>();

            for (com.mivaro.rsf.model.Qualification q : qs) {
                qualifications.add(new Qualification(q.getLdc(), q.getRegion(),
                        q.getGroup()));
            }

            return new LDCRegionGroupQualification(qualifications);
        }

        return null;
    }
}
