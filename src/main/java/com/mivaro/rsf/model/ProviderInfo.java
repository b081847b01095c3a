/*
 * Models one provider node: toString encodes schema, host and port as ampersand-separated
 * key=value pairs, and the two-argument constructor parses such a name back, taking the version
 * separately. equals and hashCode include the version, so the same node name read under two
 * versions gives unequal objects.
 */
package com.mivaro.rsf.model;

import com.mivaro.rsf.util.StringUtils;

import java.util.Objects;

/**
 * 2.1版ZooKeeper布局中的提供者节点，节点名为toString()，如s=tcp&h=10.0.0.1&p=8888。
 */
@Deprecated
public class ProviderInfo {

    private String schema;
    private String host;
    private int port;
    private String version;

    public ProviderInfo(String schema, String host, int port, String version) {
        this.schema = schema;
        this.host = host;
        this.port = port;
        this.version = version;
    }

    /**
     * 由toString()生成的节点名解析，节点名不含版本。
     */
    public ProviderInfo(String nodeName, String version) {
        this.version = version;
        // Pieces that split into fewer than two parts, and keys other than s, h and p, are
        // skipped; a key that never appears leaves its field null, or the port 0.
        for (String peerStr : StringUtils.split(nodeName, "&")) {
            String[] peer = StringUtils.split(peerStr, "=");
            if (peer.length < 2) {
                continue;
            }
            if ("s".equals(peer[0])) {
                this.schema = peer[1];
            } else if ("h".equals(peer[0])) {
                this.host = peer[1];
            } else if ("p".equals(peer[0])) {
                // A non-numeric port value throws NumberFormatException from this constructor.
                this.port = Integer.parseInt(peer[1]);
            }
        }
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

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        // E.g. schema tcp, host h1 and port 8888 give s=tcp&h=h1&p=8888; null fields print as the
        // text null.
        return "s=" + schema + "&h=" + host + "&p=" + port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProviderInfo that = (ProviderInfo) o;
        return port == that.port && Objects.equals(schema, that.schema) && Objects.equals(host, that.host)
                && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schema, host, port, version);
    }
}
