/*
 * Wraps a map of per-host weights with value-based equals and hashCode, so two instances built
 * from equal maps compare equal; the map is kept as given, not copied, and may be null.
 */
package com.mivaro.rsf.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * 提供方应用各主机的权重，以主机(ip)为键。
 */
public class HostWeights implements Serializable {

    private static final long serialVersionUID = 7381626036957442850L;

    private Map<String, Integer> data;

    public HostWeights(Map<String, Integer> data) {
        this.data = data;
    }

    public Map<String, Integer> getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(data, ((HostWeights) o).data);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(data);
    }

    @Override
    public String toString() {
        // Uses the map's own toString, e.g. a map with one host h of weight 5 prints as
        // HostWeights{h=5}.
        return "HostWeights" + data;
    }
}
