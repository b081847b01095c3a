/*
 * Decides whether a host passes a set of patterns, acting as a blacklist by default or as a
 * whitelist when the flag is cleared. pass checks the host against every value of the strategies
 * map through one matcher that all instances share, and the map keys play no part in matching. The
 * map passed to a constructor or setter is stored by reference, so later changes to it show up in
 * pass.
 */
package com.mivaro.rsf.model;

import com.mivaro.rsf.util.AntPathMatcher;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class BlackWhiteListImpl implements BlackWhiteList, Serializable {

    private static final long serialVersionUID = 6549624819724539703L;

    /**
     * Static, so it is not serialized and one matcher serves every instance.
     */
    private static AntPathMatcher matcher = new AntPathMatcher();

    private boolean isBlackList = true;

    private Map<String, String> strategies = new HashMap<String, String>();

    public BlackWhiteListImpl() {

    }

    public BlackWhiteListImpl(Map<String, String> strategies) {
        this.strategies = strategies;
    }

    public BlackWhiteListImpl(boolean isBlackList, Map<String, String> strategies) {
        this.isBlackList = isBlackList;
        this.strategies = strategies;
    }

    public boolean isBlackList() {
        return this.isBlackList;
    }

    public void setIsBlackList(boolean isBlackList) {
        this.isBlackList = isBlackList;
    }

    @Override
    public Map<String, String> getStrategies() {
        return strategies;
    }

    public void setStrategies(Map<String, String> strategies) {
        this.strategies = strategies;
    }

    @Override
    public boolean pass(String host) {
        // A null or empty map lets every host through in both modes, so an empty whitelist blocks
        // nothing.
        if (strategies == null || strategies.isEmpty()) {
            return true;
        }
        // In blacklist mode the first matching pattern rejects the host, and a host that matches
        // no pattern is accepted.
        if (isBlackList) {
            for (String strategy : strategies.values()) {
                if (matcher.match(strategy, host)) {
                    return false;
                }
            }
            return true;
        } else {
            // In whitelist mode the first matching pattern accepts the host, and with a non-empty
            // map a host that matches nothing is rejected.
            for (String strategy : strategies.values()) {
                if (matcher.match(strategy, host)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BlackWhiteListImpl list = (BlackWhiteListImpl)o;

        if (isBlackList != list.isBlackList) {
            return false;
        }
        // Two null maps count as equal. Otherwise map equality decides, so the keys matter here
        // even though pass ignores them.
        return strategies != null ? strategies.equals(list.strategies) : list.strategies == null;
    }

    @Override
    public int hashCode() {
        int result = (isBlackList ? 1 : 0);
        result = 31 * result + (strategies != null ? strategies.hashCode() : 0);
        return result;
    }
}
