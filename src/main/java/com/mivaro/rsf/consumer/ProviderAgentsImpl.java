/*
 * Keeps a fixed list of provider agents, ordered by hash code, and answers which of them accept a
 * given ProviderQualification. match filters the list through each agent's own match check and
 * caches the filtered list per qualification in matchCache, so repeated lookups skip the scan.
 * refreshMatchCache re-runs the scan for every cached qualification. Callers only receive
 * unmodifiable views, and the list is assigned only in the constructor.
 */
package com.mivaro.rsf.consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ProviderAgentsImpl implements ProviderAgents {

    private List<ProviderAgent> list;

    /**
     * Keyed by qualification equality, which for ProviderQualification is concrete class plus
     * identification string. Empty lists are stored too, so a qualification that matches no agent
     * is cached as well.
     */
    private ConcurrentMap<ProviderQualification, List<ProviderAgent>> matchCache =
            new ConcurrentHashMap<ProviderQualification, List<ProviderAgent>>();

    public ProviderAgentsImpl(List<ProviderAgent> list) {
        // Sorts the caller's list in place, so the caller sees the new order too.
        // Integer.compareTo is used rather than subtracting hash codes, which could overflow.
        Collections.sort(list, new Comparator<ProviderAgent>() {
            @Override
            public int compare(ProviderAgent pa1, ProviderAgent pa2) {
                return new Integer(pa1.hashCode()).compareTo(pa2.hashCode());
            }
        });
        this.list = list;
    }

    @Override
    public List<ProviderAgent> members() {
        return Collections.unmodifiableList(list);
    }

    @Override
    public List<ProviderAgent> match(ProviderQualification qualification) {
        // A ConcurrentHashMap rejects null keys, so a null qualification throws
        // NullPointerException here.
        List<ProviderAgent> result = matchCache.get(qualification);

        if (result != null) {
            return Collections.unmodifiableList(result);
        }

        result = _match(qualification);

        // Two threads that miss at once both compute a list. putIfAbsent keeps the first one
        // stored and the other thread returns it, so every caller sees the same cached list.
        List<ProviderAgent> old = matchCache.putIfAbsent(qualification, result);

        if (old != null) {
            result = old;
        }

        return Collections.unmodifiableList(result);
    }

    public List<ProviderAgent> _match(ProviderQualification qualification) {
        List<ProviderAgent> result = new ArrayList<ProviderAgent>();

        // Scans in the constructor's sorted order, so each result keeps that order.
        for (ProviderAgent agent : list) {
            if (agent.match(qualification)) {
                result.add(agent);
            }
        }

        return result;
    }

    @Override
    public void refreshMatchCache() {
        // keySet is a live, weakly consistent view: keys added during the loop may or may not be
        // refreshed, and no key is ever removed. Views returned earlier wrap the replaced lists
        // and keep showing the old result.
        Set<ProviderQualification> qualifications = matchCache.keySet();

        for (ProviderQualification qualification : qualifications) {
            matchCache.put(qualification, _match(qualification));
        }
    }
}
