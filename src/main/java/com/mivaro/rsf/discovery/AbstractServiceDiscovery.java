/*
 * Base for service discovery that keeps listener lists per service key and runs subscription work
 * on the supplied executor. subscribe queues a task that fetches the current providers, tells the
 * listener at once if they differ from the caller's expected list, then registers it. Subclasses
 * call notifyListeners to push fresh provider lists. The lock is only handed out to subclasses
 * through getLock.
 */
package com.mivaro.rsf.discovery;

import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;

public abstract class AbstractServiceDiscovery implements ServiceDiscovery {

    private final ExecutorService executorService;

    private final Lock lock;

    /**
     * Copy-on-write lists let notifyListeners iterate while subscribe tasks add listeners
     * concurrently.
     */
    private ConcurrentMap<ServiceKey, List<Listener>> listeners = new ConcurrentHashMap<ServiceKey, List<Listener>>();

    @Override
    public void setBusinessActivityManager(BusinessActivityManager businessActivityManager) {
    }

    public AbstractServiceDiscovery(ExecutorService executorService, Lock lock) {
        this.executorService = executorService;
        this.lock = lock;
    }

    protected Lock getLock() {
        return lock;
    }

    protected void execute(Runnable task) {
        executorService.execute(task);
    }

    protected void addListener(ServiceKey serviceKey, Listener listener) {
        List<Listener> listenerList = listeners.get(serviceKey);
        if (listenerList == null) {
            // If two threads race to create the list, the loser adopts the winner's list so
            // neither listener is lost.
            List<Listener> previous = listeners.putIfAbsent(serviceKey, listenerList = new CopyOnWriteArrayList<Listener>());
            if (previous != null) {
                listenerList = previous;
            }
        }
        listenerList.add(listener);
    }

    /**
     * A null argument means every service that has listeners. Providers for all keys are fetched
     * before any listener is called, and keys without listeners are fetched but skipped.
     */
    protected void notifyListeners(List<ServiceKey> serviceKeys) {
        Map<ServiceKey, List<Provider>> servicesToProviders = new HashMap<ServiceKey, List<Provider>>();
        Set<ServiceKey> services = new HashSet<ServiceKey>();
        if (serviceKeys == null) {
            services.addAll(listeners.keySet());
        } else {
            services.addAll(serviceKeys);
        }
        for (ServiceKey serviceKey : services) {
            servicesToProviders.put(serviceKey, getProviders(serviceKey));
        }

        for (ServiceKey serviceKey : servicesToProviders.keySet()) {
            if (listeners.containsKey(serviceKey)) {
                for (Listener listener : listeners.get(serviceKey)) {
                    listener.onChange(serviceKey, servicesToProviders.get(serviceKey));
                }
            }
        }

    }

    @Override
    public void subscribe(final ServiceKey serviceKey, final List<Provider> expect, final Listener listener) {
        execute(new Runnable() {
            @Override
            public void run() {
                List<Provider> current = getProviders(serviceKey);

                String expectStr = covertToString(expect);
                String currentStr = covertToString(current);
                // Providers are sorted before joining, so order does not matter; a null and an
                // empty list both become null and count as equal.
                if (!_equals(expectStr, currentStr)) {
                    listener.onChange(serviceKey, current);
                }
                // The listener is registered only after the initial comparison, inside the
                // executor task.
                addListener(serviceKey, listener);
            }
        });
    }

    protected static String covertToString(List<Provider> providers) {
        if (providers == null || providers.isEmpty()) {
            return null;
        }

        List<String> list = new ArrayList<String>();
        for (Provider provider : providers) {
            list.add(provider.toString());
        }
        Collections.sort(list);
        return StringUtils.join(list.toArray(new String[list.size()]), ",");
    }

    /**
     * Null-safe string equality: two nulls are equal, and null against non-null is not.
     */
    protected static boolean _equals(String data1, String data2) {
        if (data1 == null) {
            if (data2 != null) {
                return false;
            }
        } else if (!data1.equals(data2)) {
            return false;
        }

        return true;
    }

    @Override
    public void notifyUnavailable(Provider provider) {
    }

}
