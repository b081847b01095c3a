/*
 * Caches the provider list fetched from a delegate discovery per service key and hands each list
 * to updateData, while subclasses serve results through getData. The first getProviders for a key
 * fetches, stores and subscribes under the lock with a second check, so a key is subscribed once.
 * Later change events are stored, re-processed and announced on the executor.
 */
package com.mivaro.rsf.discovery;

import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.ServiceKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;

public abstract class ServiceDiscoveryProxy extends AbstractServiceDiscovery {

	protected final ServiceDiscovery serviceDiscovery;
	private Map<ServiceKey, List<Provider>> originalData = new ConcurrentHashMap<ServiceKey, List<Provider>>();

	public ServiceDiscoveryProxy(ExecutorService executorService, Lock lock, ServiceDiscovery serviceDiscovery) {
		super(executorService, lock);
		this.serviceDiscovery = serviceDiscovery;
	}

	@Override
	public List<Provider> getProviders(ServiceKey serviceKey) {
		final Lock lock = getLock();
		// Keys already cached skip the lock and go straight to getData.
		if (!originalData.containsKey(serviceKey)) {
			lock.lock();
			try {
				if (!originalData.containsKey(serviceKey)) {
					List<Provider> list = serviceDiscovery.getProviders(serviceKey);
					// A null from the delegate is kept as an empty list so the key still counts as
					// loaded.
					if (list == null) {
						list = new ArrayList<Provider>();
					}
					// Stored after updateData, so a caller passing the lock-free check finds the
					// derived data built.
					updateData(serviceKey, list);
					originalData.put(serviceKey, list);
					serviceDiscovery.subscribe(serviceKey, list, new Listener() {
						@Override
						public void onChange(final ServiceKey servicekey, final List<Provider> providers) {
							execute(new Runnable() {
								@Override
								public void run() {
									List<Provider> list = providers;
									if (list == null) {
										list = new ArrayList<Provider>();
									}
									originalData.put(serviceKey, list);
									updateData(serviceKey, list);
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
		return getData(serviceKey);
	}

	protected List<Provider> getOriginalData(ServiceKey serviceKey) {
		return originalData.get(serviceKey);
	}

	protected Map<ServiceKey, List<Provider>> getOriginalData() {
		return originalData;
	}

	protected abstract void updateData(ServiceKey serviceKey, List<Provider> providers);

	protected abstract List<Provider> getData(ServiceKey serviceKey);

	@Override
	public void shutdown() {
		// Shuts down only the delegate.
		serviceDiscovery.shutdown();
	}
}
