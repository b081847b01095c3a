/*
 * Immutable ldc/region/group triple with value equality, used as an entry of an
 * LDCRegionGroupQualification. Both constructors reject empty arguments, so every field is
 * non-null after construction, which equals and hashCode rely on.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.util.StringUtils;

public class Qualification {

    private String ldc = "*";

    private String region = "*";

    private String group = "*";

    /**
     * Single-value form that sets region and group to "*", so new Qualification("x") equals new
     * Qualification("x", "*", "*").
     */
    public Qualification(String ldc) {
        if (StringUtils.isEmpty(ldc)) {
            throw new IllegalArgumentException("Arguments can not be null.");
        }

        this.ldc = ldc;
        this.region = "*";
        this.group = "*";
    }

    public Qualification(String ldc, String region, String group) {
        // Any argument that StringUtils.isEmpty reports as empty is rejected before a field is
        // assigned.
        if (StringUtils.isEmpty(ldc) || StringUtils.isEmpty(region) || StringUtils.isEmpty(group)) {
            throw new IllegalArgumentException("Arguments can not be null.");
        }

        this.ldc = ldc;
        this.region = region;
        this.group = group;
    }

    public String getLdc() {
        return ldc;
    }

    public String getRegion() {
        return region;
    }

    public String getGroup() {
        return group;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Qualification that = (Qualification) o;

        if (!ldc.equals(that.ldc)) return false;
        if (!region.equals(that.region)) return false;
        return group.equals(that.group);

    }

    @Override
    public int hashCode() {
        // Combines ldc, region and group in that order with the multiplier 31, covering the same
        // fields that equals compares.
        int result = ldc.hashCode();
        result = 31 * result + region.hashCode();
        result = 31 * result + group.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Qualification{" +
                "ldc='" + ldc + '\'' +
                ", region='" + region + '\'' +
                ", group='" + group + '\'' +
                '}';
    }
}
