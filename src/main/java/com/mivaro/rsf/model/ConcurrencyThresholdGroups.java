/*
 * Indexes ConcurrencyThresholdGroup objects by each group's code. add replaces any group that
 * already has the same code, and remove drops a group by its code.
 */
package com.mivaro.rsf.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ConcurrencyThresholdGroups implements Serializable {

    private static final long serialVersionUID = -9116226768576789417L;

    private Map<String, ConcurrencyThresholdGroup> map = new HashMap<String, ConcurrencyThresholdGroup>();

    public Map<String, ConcurrencyThresholdGroup> getMap() {
        return map;
    }

    /**
     * Replaces the whole map reference; add and remove then act on the map passed in.
     */
    public void setMap(Map<String, ConcurrencyThresholdGroup> map) {
        this.map = map;
    }

    public void add(ConcurrencyThresholdGroup ctg) {
        map.put(ctg.getCode(), ctg);
    }

    public void remove(String code) {
        map.remove(code);
    }

}
