/*
 * Describes a service endpoint: schema, host and port identify it, while ldc, region, group,
 * version and createTime describe it. toString writes the s, h, p, ldc, c, g, ct and v pairs
 * joined by '&', and the string constructor reads them back, applying _default_ to empty location
 * fields. Class-wide values for this process's ldc, region and group are read from Environment
 * once, when the class loads. The deprecated merge folds in a newer Provider's attributes
 * according to that Provider's sdSchemaVersion, either updating this object or returning a new
 * one.
 */
package com.mivaro.rsf.model;

import com.mivaro.rsf.util.Environment;
import com.mivaro.rsf.util.StringUtils;

import java.io.Serializable;

public class Provider implements Serializable, Comparable {

	private static final long serialVersionUID = 2817074973855369093L;

	private static final String DEFAULT = "_default_";

	
	/**
	 * These three static values are captured once at class load and are shared by all instances
	 * rather than stored per instance.
	 */
	private static final String MY_LDC = Environment.getLDC();

	private static final String MY_REGION = Environment.getProviderRegion();

	private static final String MY_GROUP = Environment.getProviderGroup();

    /**
     * merge compares these values with the incoming provider's sdSchemaVersion to decide which
     * fields it may take over.
     */
    @Deprecated
    public static final int SD_SCHEMA_214 = 1;
    @Deprecated
    public static final int SD_SCHEMA_220 = 2;
    @Deprecated
    public static final int SD_SCHEMA_230 = 3;
    // serialized
	private String schema;

	private String host;

	private int port;

	private String ldc;

	private String region;

    private String group;

	private String version;

	/**
	 * -1 marks a time that was never set. The string constructor overwrites it only when a ct pair
	 * is present.
	 */
	private long createTime = -1;

	// no serialized
	private transient volatile String hostPort;

    /**
     * Transient, so after deserialization this is 0, which matches none of the SD_SCHEMA
     * constants.
     */
    @Deprecated
    private transient volatile int sdSchemaVersion = 0;

    @Deprecated
    public void setSdSchemaVersion(int sdSchemaVersion) {
        this.sdSchemaVersion = sdSchemaVersion;
    }

    @Deprecated
    public int getSdSchemaVersion() {
        return this.sdSchemaVersion;
    }

    /**
     * The result flags whether anything changed and carries either this object or a replacement
     * Provider.
     */
    @Deprecated
    public MergeResult merge(Provider provider){
        // A null input leaves everything as it is and reports no change.
        if (null == provider) {
            return new MergeResult(false, this);
        }
        // Schema 1 takes over only a differing version, and it does so in place on this object,
        // ignoring createTime. Every other path leaves this object untouched.
        if (SD_SCHEMA_214 == provider.sdSchemaVersion) {
            if (!this.getVersion().equals(provider.getVersion())) {
                this.version = provider.getVersion();
                return new MergeResult(true, this);
            }
            return new MergeResult(false, this);
        }

        // An incoming provider with a strictly older createTime is ignored. One with an equal
        // createTime passes and can still change the version or the location.
        if (provider.createTime < this.createTime) {
            return new MergeResult(false, this);
        }

        // Works on this object's normalized values, with defaults applied and a non-null version,
        // so the equals calls below cannot hit null on this side.
        boolean changed = false;
        String ldc = this.getLdc();
        String region = this.getRegion();
        String group = this.getGroup();
        String version = this.getVersion();
        long createTime = this.getCreateTime();

        if (createTime != provider.getCreateTime()) {
            createTime = provider.getCreateTime();
            changed = true;
        }

        if (!version.equals(provider.getVersion())) {
            version = provider.getVersion();
            changed = true;
        }
        // Schema 3 may change ldc, region and group, and schema 2 below only region and group.
        // Schema 0 or any other value changes only createTime and version.
        if (SD_SCHEMA_230 == provider.sdSchemaVersion) {
            if (!ldc.equals(provider.getLdc())) {
                ldc = provider.getLdc();
                changed = true;
            }
            if (!region.equals(provider.getRegion())) {
                region = provider.getRegion();
                changed = true;
            }
            if (!group.equals(provider.getGroup())) {
                group = provider.getGroup();
                changed = true;
            }
        }
        if (SD_SCHEMA_220 == provider.sdSchemaVersion) {
            if (!region.equals(provider.getRegion())) {
                region = provider.getRegion();
                changed = true;
            }
            if (!group.equals(provider.getGroup())) {
                group = provider.getGroup();
                changed = true;
            }
        }
        if (!changed) {
            return new MergeResult(false, this);
        }
        // The copy keeps this object's schema, host and port, so it equals this object and has the
        // same hash. For example, suppose this object has createTime 100 and region _default_. An
        // incoming schema-2 provider with createTime 200 and region r2 then yields changed true
        // and a copy with createTime 200 and region r2.
        return new MergeResult(true, 
                new Provider(this.getSchema(), this.getHost(), this.getPort(), ldc, region, group, version, createTime));
    }

    @Deprecated
    public static class MergeResult {
        public boolean changed;
        public Provider result;

        public MergeResult(boolean changed, Provider result) {
            this.changed = changed;
            this.result = result;
        }
    }

    public Provider() {

	}

	/**
	 * Reads the toString format and skips unknown keys. p and ct go through Integer.valueOf and
	 * Long.valueOf, so a non-numeric value throws NumberFormatException. hostPort is left for
	 * getHostPort to build.
	 */
	public Provider(String provider) {
		final String[] array = StringUtils.split(provider, "&");

		for (final String peerStr : array) {
			final String[] peer = StringUtils.split(peerStr, "=");

			if ("s".equals(peer[0])) {
				this.schema = peer[1];
			} else if ("h".equals(peer[0])) {
				this.host = peer[1];
			} else if ("p".equals(peer[0])) {
                this.port = Integer.valueOf(peer[1]);
            } else if ("ldc".equals(peer[0])) {
                this.ldc = StringUtils.isEmpty(peer[1]) ? DEFAULT : peer[1];
            } else if ("c".equals(peer[0])) {
                this.region = StringUtils.isEmpty(peer[1]) ? DEFAULT : peer[1];
            } else if ("g".equals(peer[0])) {
                this.group = StringUtils.isEmpty(peer[1]) ? DEFAULT : peer[1];
			} else if ("v".equals(peer[0])) {
				this.version = peer[1];
			} else if ("ct".equals(peer[0])){
				this.createTime = Long.valueOf(peer[1]);
			}
		}
	}

	/**
	 * This constructor is the one that fills hostPort eagerly.
	 */
	public Provider(String schema, String host, int port, String ldc, String region, String group, String version, long createTime) {
		this.schema = schema;
		this.host = host;
		this.port = port;
		this.hostPort = host + ":" + port;
		this.ldc = StringUtils.isEmpty(ldc) ? DEFAULT : ldc;
        this.region = StringUtils.isEmpty(region) ? DEFAULT : region;
        this.group = StringUtils.isEmpty(group) ? DEFAULT : group;
		this.version = version;
		this.createTime = createTime;
	}

	public String getHostPort() {
		if(this.hostPort != null) {
			return this.hostPort;
		}
		this.hostPort = this.host + ":" + this.port;
		return this.hostPort;
	}

	public String getSchema() {
		return schema;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getLdc() {
        return StringUtils.isEmpty(ldc) ? DEFAULT : ldc;
    }

    public String getRegion() {
        return StringUtils.isEmpty(region) ? DEFAULT : region;
    }

    /**
     * Returns the values captured from Environment at class load, whatever instance data exists.
     */
    public static String getMyLdc() {
		return MY_LDC;
	}

	public static String getMyRegion() {
        return MY_REGION;
    }

    public static String getMyGroup() {
        return MY_GROUP;
    }

    public String getGroup() {
        return StringUtils.isEmpty(group) ? DEFAULT : group;
    }

	public String getVersion() {
		return version == null ? "" : version;
	}

	public long getCreateTime() {
		return createTime;
	}

	/**
	 * Uses the same keys the string constructor reads, so the output parses back. version is
	 * written raw, so a null appears as the text null.
	 */
	@Override
	public String toString() {
		return "s=" + this.schema + "&h=" + this.host + "&p=" + this.port + "&ldc="
            + (StringUtils.isEmpty(ldc) ? DEFAULT : ldc)
            + "&c=" + (StringUtils.isEmpty(region) ? DEFAULT : region)
            + "&g=" + (StringUtils.isEmpty(group) ? DEFAULT : group)
            + "&ct=" + this.createTime + "&v=" + this.version;
	}

	/**
	 * Identity rests on schema, host and port alone. Both schema and host must be non-null, since
	 * they are dereferenced here and in hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Provider that = (Provider)o;

        if (port != that.port) {
            return false;
        }
        if (!host.equals(that.host)) {
            return false;
        }
        if (!schema.equals(that.schema)) {
            return false;
        }

        return true;
	}

	/**
	 * 比较createTime、ldc、region、group和version，区分ldc
	 */
	public boolean _equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		Provider provider = (Provider)o;
		
		// Reads raw fields rather than the getters, so a null ldc and _default_ count as different
		// here. schema, host and port are not compared.
		if (createTime != provider.createTime) {
			return false;
		}
        if (ldc != null ? !ldc.equals(provider.ldc) : provider.ldc != null) {
            return false;
        }
        if (region != null ? !region.equals(provider.region) : provider.region != null) {
            return false;
        }
        if (group != null ? !group.equals(provider.group) : provider.group != null) {
            return false;
        }
		return version != null ? version.equals(provider.version) : provider.version == null;

	}

	/**
	 * Built from the same three fields as equals, so equal providers share a hash.
	 */
	@Override
	public int hashCode() {
		int result = schema.hashCode();
		result = 31 * result + host.hashCode();
		result = 31 * result + port;
		return result;
	}

	/**
	 * Orders by hash code, so providers that are not equal compare as 0 when their hashes collide.
	 */
	@Override
	public int compareTo(Object o) {
		return new Integer(this.hashCode()).compareTo(o.hashCode());
	}
}
