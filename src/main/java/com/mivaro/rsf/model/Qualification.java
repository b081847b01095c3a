/*
 * An immutable triple of LDC, region and group patterns. equals, hashCode and toString cover all
 * three values, so two instances with the same patterns are interchangeable.
 */
package com.mivaro.rsf.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * 旧版InvocationProviderQualifier返回的LDC、region、group三元组(Ant模式，"*"表示任意)。
 */
@Deprecated
public class Qualification implements Serializable {

    private static final long serialVersionUID = 1786385137426384117L;

    private String ldc = "*";
    private String region = "*";
    private String group = "*";

    /**
     * Sets only the LDC; region and group keep their "*" default, e.g. new Qualification("A")
     * leaves region and group open.
     */
    public Qualification(String ldc) {
        this.ldc = ldc;
    }

    /**
     * Passing null stores null, not the "*" default.
     */
    public Qualification(String ldc, String region, String group) {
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
        return Objects.equals(ldc, that.ldc) && Objects.equals(region, that.region) && Objects.equals(group, that.group);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ldc, region, group);
    }

    @Override
    public String toString() {
        return "Qualification{ldc='" + ldc + "', region='" + region + "', group='" + group + "'}";
    }
}
