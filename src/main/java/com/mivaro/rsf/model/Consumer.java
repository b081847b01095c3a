/*
 * Identifies a calling process by process, host and appCode, and carries its ldc, region, group
 * and version. toString writes the p, h, a, ldc, c, g and v pairs joined by '&', and the string
 * constructor reads them back. ldc, region and group fall back to _default_ whenever they are
 * empty. Only process, host and appCode decide equality, the hash and ordering.
 */
package com.mivaro.rsf.model;

import com.mivaro.rsf.util.StringUtils;

import java.io.Serializable;

public class Consumer implements Serializable, Comparable {

    private static final long serialVersionUID = 7294417520254202029L;

    /**
     * This placeholder replaces a null or empty ldc, region or group in the constructors, the
     * getters and toString alike.
     */
    private static final String DEFAULT = "_default_";

    private String appCode;

    private String host;

    private String process;

    private String ldc;

    private String region;

    private String group;

    private String version;

    public Consumer() {

    }

    /**
     * Note the parameter order: process comes first, then host and appCode. version is kept as
     * given and may be null.
     */
    public Consumer(String process, String host, String appCode, String ldc, String region, String group, String version) {
        this.process = process;
        this.host = host;
        this.appCode = appCode;
        this.ldc = StringUtils.isEmpty(ldc) ? DEFAULT : ldc;
        this.region = StringUtils.isEmpty(region) ? DEFAULT : region;
        this.group = StringUtils.isEmpty(group) ? DEFAULT : group;
        this.version = version;
    }

    public Consumer(String consumer) {
        final String[] array = StringUtils.split(consumer, "&");

        for (final String peerStr : array) {
            final String[] peer = StringUtils.split(peerStr, "=");

            if ("p".equals(peer[0])) {
                this.process = peer[1];
            } else if ("h".equals(peer[0])) {
                this.host = peer[1];
            } else if ("a".equals(peer[0])) {
                this.appCode = peer[1];
            } else if ("ldc".equals(peer[0])) {
                this.ldc = StringUtils.isEmpty(peer[1]) ? DEFAULT : peer[1];
            } else if ("c".equals(peer[0])) {
                this.region = StringUtils.isEmpty(peer[1]) ? DEFAULT : peer[1];
            } else if ("g".equals(peer[0])) {
                this.group = StringUtils.isEmpty(peer[1]) ? DEFAULT : peer[1];
            } else if ("v".equals(peer[0])) {
                this.version = peer[1];
            }
        }
    }

    public String getAppCode() {
        return appCode;
    }

    public String getHost() {
        return host;
    }

    public String getProcess() {
        return process;
    }

    /**
     * The default is applied again here because the no-argument constructor and the parser can
     * leave the field null.
     */
    public String getLdc() {
        return StringUtils.isEmpty(ldc) ? DEFAULT : ldc;
    }

    public String getRegion() {
        return StringUtils.isEmpty(region) ? DEFAULT : region;
    }

    public String getGroup() {
        return StringUtils.isEmpty(group) ? DEFAULT : group;
    }

    /**
     * A null version reads as "", but toString writes the raw field, so there a null appears as
     * the text null.
     */
    public String getVersion() {
        return version == null ? "" : version;
    }

    /**
     * Writes the keys that the string constructor reads, substituting defaults for empty ldc,
     * region and group. process, host and appCode are written raw.
     */
    @Override
    public String toString() {
        return "p=" + this.process + "&h=" + this.host + "&a=" + this.appCode + "&ldc=" + (StringUtils.isEmpty(ldc) ? DEFAULT : ldc)
                + "&c=" + (StringUtils.isEmpty(region) ? DEFAULT : region) + "&g=" + (StringUtils.isEmpty(group) ? DEFAULT : group) + "&v="
                + this.version;
    }

    /**
     * Consumers that differ only in ldc, region, group or version are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Consumer that = (Consumer)o;

        if (appCode != null ? !appCode.equals(that.appCode) : that.appCode != null) {
            return false;
        }
        if (host != null ? !host.equals(that.host) : that.host != null) {
            return false;
        }
        return process != null ? process.equals(that.process) : that.process == null;

    }

    @Override
    public int hashCode() {
        int result = appCode != null ? appCode.hashCode() : 0;
        result = 31 * result + (host != null ? host.hashCode() : 0);
        result = 31 * result + (process != null ? process.hashCode() : 0);
        return result;
    }

    /**
     * Orders by hash code, so consumers that are not equal compare as 0 when their hashes collide.
     * o must be non-null because its hashCode is called.
     */
    @Override
    public int compareTo(Object o) {
        return new Integer(this.hashCode()).compareTo(o.hashCode());
    }
}
