/*
 * Merges, for each service key, the providers known to CompatibleZKDiscovery with those known to
 * V2ServiceDiscovery. The first getProviders call for a key fetches from both sources under the
 * shared lock, caches each result and subscribes to its changes. Change callbacks run on the
 * executor, replace the cached entry and notify listeners for that key. Every call then keeps only
 * the "tcp" ZK entries and merges them with the registry list, so equal providers appear once.
 */
package com.mivaro.rsf.discovery;

import com.mivaro.framework.scm.client.SCMClientImpl;
import com.mivaro.rsf.discovery.CompatibleZKDiscovery.ProviderListener;
import com.mivaro.rsf.discovery.CompatibleZKDiscovery.Providers;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.util.GlobalConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class CompositeServiceDiscovery extends AbstractServiceDiscovery {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    private V2ServiceDiscovery v2ServiceDiscovery;

    private CompatibleZKDiscovery compatibleZKDiscovery;

    /**
     * Cached ZK view per key. ConcurrentHashMap rejects null values, so a null source result is
     * stored as emptyCenterRepositoryProviders instead.
     */
    private Map<ServiceKey, Providers> zkProviders = new ConcurrentHashMap<ServiceKey, Providers>();

    /**
     * Cached registry view per key. A null result is stored as a new empty list.
     */
    private Map<ServiceKey, List<Provider>> registryProviders = new ConcurrentHashMap<ServiceKey, List<Provider>>();

    /**
     * Placeholder used where the ZK source gives null, so the map can hold an entry and
     * filterTcpProviders reads an empty set.
     */
    public static Providers emptyCenterRepositoryProviders = new Providers() {
        @Override
        public Set<Provider> get() {
            return Collections.emptySet();
        }
    };

    public CompositeServiceDiscovery(ExecutorService executorService, Lock lock, SCMClientImpl scmClient, GlobalConfig globalConfig) {
        super(executorService, lock);
        this.v2ServiceDiscovery = new V2ServiceDiscovery(scmClient, globalConfig);
        this.compatibleZKDiscovery = CompatibleZKDiscovery.getInstance(scmClient, globalConfig);
    }

    @Override
    public List<Provider> getProviders(final ServiceKey serviceKey) {
        // Each source uses double-checked locking: the unlocked containsKey skips the lock once a
        // key is cached, and the second check inside stops two threads from fetching and
        // subscribing twice for the same key.
        Lock lock = getLock();
        if (!zkProviders.containsKey(serviceKey)) {
            lock.lock();
            try {
                if (!zkProviders.containsKey(serviceKey)) {
                    Providers list = compatibleZKDiscovery.getProviders(serviceKey);
                    if (list == null) {
                        list = emptyCenterRepositoryProviders;
                    }
                    // The entry is stored before monitorProviders is called, so a callback fired
                    // during subscription finds an entry to overwrite.
                    zkProviders.put(serviceKey, list);

                    compatibleZKDiscovery.monitorProviders(serviceKey, list, new ProviderListener() {
                        @Override
                        public void onChanged(final ServiceKey key, final Providers oldData, final Providers newData) {
                            // The update runs on the executor, not the notifying thread. The
                            // callback stores into the entry for the captured serviceKey, not the
                            // key argument it receives.
                            execute(new Runnable() {
                                @Override
                                public void run() {
                                    Providers nd = newData;
                                    if (newData == null) {
                                        nd = CompositeServiceDiscovery.emptyCenterRepositoryProviders;
                                    }
                                    zkProviders.put(serviceKey, nd);
                                    notifyListeners(Collections.singletonList(serviceKey));
                                }
                            });
                        }
                    });
                }
            } finally {
                lock.unlock();
            }
        }
        if (!registryProviders.containsKey(serviceKey)) {
            lock.lock();
            try {
                if (!registryProviders.containsKey(serviceKey)) {
                    List<Provider> list = v2ServiceDiscovery.getProviders(serviceKey);
                    if (list == null) {
                        list = new ArrayList<Provider>();
                    }
                    registryProviders.put(serviceKey, list);
                    // The current list is passed as the expected state for the subscription, as
                    // with monitorProviders above.
                    v2ServiceDiscovery.subscribe(serviceKey, list, new Listener() {
                        @Override
                        public void onChange(final ServiceKey changedServiceKey, final List<Provider> providers) {
                            execute(new Runnable() {
                                @Override
                                public void run() {
                                    List<Provider> nd = providers;
                                    if (nd == null) {
                                        nd = new ArrayList<Provider>();
                                    }
                                    registryProviders.put(serviceKey, nd);
                                    notifyListeners(Collections.singletonList(serviceKey));
                                }
                            });
                        }
                    });
                }
            } finally {
                lock.unlock();
            }
        }
        // After both blocks each map holds an entry for the key, so the ZK lookup handed to
        // filterTcpProviders is not null here.
        return mergeProviders(filterTcpProviders(zkProviders.get(serviceKey)),
                registryProviders.get(serviceKey));
    }

    /**
     * 合并 zk 注册信息 和 server_registry注册信息
     *
     * @param zkProviders
     * @param registerProviders
     * @return
     */
    private List<Provider> mergeProviders(Set<Provider> zkProviders, List<Provider> registerProviders) {
        // Returns a new list on every path, so callers never hold a cached collection. If one side
        // is null, the result is a copy of the other side, or empty if both are null.
        List<Provider> merged = new ArrayList<Provider>();
        if (registerProviders == null || zkProviders == null) {
            merged.addAll(registerProviders == null ? zkProviders == null ? new ArrayList<Provider>() : zkProviders : registerProviders);
            return merged;
        }
        List<Provider> rpCopy = new ArrayList<Provider>(registerProviders);
        for (Provider zkProvider : zkProviders) {
            Provider chosen = zkProvider;
            int index;
            // Matching relies on Provider.equals. For an equal pair the newer createTime wins, and
            // a tie goes to the registry entry. Example: zk {A(t=5), B(t=3)} and registry
            // [A'(t=7), C] give [A', B, C], since 7 >= 5.
            if ((index = rpCopy.indexOf(zkProvider)) != -1) {
                Provider registerProvider = rpCopy.get(index);
                if (registerProvider.getCreateTime() >= zkProvider.getCreateTime()) {
                    chosen = registerProvider;
                }
                // Removing the match leaves only registry-only providers in rpCopy, which are
                // appended after the ZK-ordered entries.
                rpCopy.remove(index);
            }
            merged.add(chosen);
        }
        merged.addAll(rpCopy);
        return merged;
    }

    /**
     * 获取tcp
     *
     * @param providers
     * @return
     */
    private Set<Provider> filterTcpProviders(Providers providers) {
        // Keeps only providers whose schema is exactly "tcp", compared case-sensitively. A null
        // set gives an empty result.
        Set<Provider> tcpProviders = new HashSet<Provider>();
        Set<Provider> set = providers.get();
        if (set != null) {
            for (Provider provider : set) {
                if ("tcp".equals(provider.getSchema())) {
                    tcpProviders.add(provider);
                }
            }
        }
        return tcpProviders;
    }

    @Override
    public void shutdown() {
        compatibleZKDiscovery.shutdown();
        v2ServiceDiscovery.shutdown();
    }
}
