/*
 * Matches a provider when any one of its qualifications matches the provider's LDC, region and
 * group as Ant-style patterns, all three at once. The identification is built from the sorted
 * qualifications, so the same set in any order gives the same identification.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.util.AntPathMatcher;
import com.mivaro.rsf.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LDCRegionGroupQualification extends ProviderQualification {
    private static AntPathMatcher matcher = new AntPathMatcher();

    private List<Qualification>   qualifications;

    private String                identification;

    public LDCRegionGroupQualification(Qualification qualification) {
        this(Collections.singletonList(qualification));
    }

    public LDCRegionGroupQualification(List<Qualification> qualifications) {
        // Rejects both null and empty lists, so match always has at least one qualification to
        // try.
        if (qualifications == null || qualifications.isEmpty()) {
            throw new IllegalArgumentException("Argument can not be null.");
        }

        this.qualifications = qualifications;

        List<String> qStrList = new ArrayList<>();
        for (Qualification qualification : qualifications) {
            // For example, LDC "a", region "r" and group "g" give "ldc:ac:rg:g".
            qStrList.add("ldc:" + qualification.getLdc() + "c:" + qualification.getRegion() + "g:"
                    + qualification.getGroup());
        }

        // Sorting makes the joined identification independent of the list's order.
        Collections.sort(qStrList);

        identification = StringUtils.join(qStrList.toArray(new String[qStrList.size()]), ",");
    }

    @Override
    public String getIdentification() {
        return identification;
    }

    @Override
    public boolean match(Provider provider) {
        for (Qualification qualification : qualifications) {
            // The qualification value is the pattern and the provider's value is the path being
            // tested.
            if (matcher.match(qualification.getLdc(), provider.getLdc())
                    && matcher.match(qualification.getRegion(), provider.getRegion())
                    && matcher.match(qualification.getGroup(), provider.getGroup())) {
                return true;
            }
        }
        return false;
    }
}
