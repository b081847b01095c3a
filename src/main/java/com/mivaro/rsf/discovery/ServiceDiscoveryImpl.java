/*
 * Adds health checking on top of the proxied provider lists. When check is on, each distinct
 * Provider gets one ProviderChecker in allChecker and each service key a list of those checkers in
 * checkerMap. getData then returns only providers whose checker is alive. A scheduler asks
 * unhealthy checkers to check every second. This class also serves the checkers as status
 * listener, expiry listener and delay calculator. When check is off, provider lists pass through
 * unchanged.
 */
package com.mivaro.rsf.discovery;

import com.mivaro.framework.commons.net.tcp.TcpClientBuilder;
import com.mivaro.framework.commons.net.udp.UdpClientBuilder;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.util.GlobalConfig;
import com.mivaro.rsf.util.ScheduledExecutor;
import com.mivaro.rsf.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceDiscoveryImpl extends ServiceDiscoveryProxy implements CheckStatusChangeListener,
		CheckExpiredListener, CheckDelayCalculator {

	private Logger logger = LoggerFactory.getLogger(ServiceDiscoveryImpl.class);

	private boolean check = true;

	/**
	 * A key's list grows in updateData and shrinks only in onExpired, so a provider missing from
	 * an update stays listed as unhealthy until it expires.
	 */
	private ConcurrentMap<ServiceKey, List<ProviderChecker>> checkerMap = new ConcurrentHashMap<ServiceKey, List<ProviderChecker>>();

	/**
	 * One checker per provider, keyed by Provider equality and shared by every key that lists that
	 * provider.
	 */
	private ConcurrentMap<Provider, ProviderChecker> allChecker = new ConcurrentHashMap<Provider, ProviderChecker>();

	private ScheduledExecutor checkScheduler;

	private BusinessActivityManager businessActivityManager;

	private GlobalConfig globalConfig;

	private TcpClientBuilder baseTcpClientBuilder;
	private UdpClientBuilder baseUdpClientBuilder;

	public ServiceDiscoveryImpl(ExecutorService executor, Lock lock, ServiceDiscovery serviceDiscovery, boolean check,
			GlobalConfig globalConfig, TcpClientBuilder baseTcpClientBuilder, UdpClientBuilder baseUdpClientBuilder) {
		super(executor, lock, serviceDiscovery);
		this.globalConfig = globalConfig;
		this.baseTcpClientBuilder = baseTcpClientBuilder;
		this.baseUdpClientBuilder = baseUdpClientBuilder;
		this.check = check;
		// With check off no scheduler exists, and updateData and notifyUnavailable do nothing.
		if (check) {
			checkScheduler = new ScheduledExecutor(1, "discoveryCheckScheduler");
			checkScheduler.scheduleWithFixedDelay(new ProviderCheckerTask(), 1, 1, TimeUnit.SECONDS);
		}
	}

	@Override
	public void setBusinessActivityManager(BusinessActivityManager businessActivityManager) {
		this.businessActivityManager = businessActivityManager;
	}

	@Override
	protected void updateData(ServiceKey serviceKey, List<Provider> providers) {
		if (!check) {
			return;
		}
		final Lock lock = getLock();
		lock.lock();
		try {
			List<ProviderChecker> newProviderCheckers = new ArrayList<ProviderChecker>();
			for (Provider provider : providers) {
				ProviderChecker checker = allChecker.get(provider);
				if (checker != null) {
					// The incoming provider is merged into the held one; on a change the entry is
					// re-keyed under the merged provider so later lookups by it find the same
					// checker.
					Provider.MergeResult mergeResult = checker.getProvider().merge(provider);
					if (mergeResult.changed) {
						allChecker.remove(checker.getProvider());
						checker.setProvider(mergeResult.result);
						allChecker.put(mergeResult.result, checker);
					}
				} else {
					checker = new ProviderCheckerImpl(provider, this, this, this, lock, globalConfig,
							baseTcpClientBuilder, baseUdpClientBuilder);
					allChecker.put(provider, checker);
				}
				newProviderCheckers.add(checker);
			}

			List<ProviderChecker> list = checkerMap.get(serviceKey);
			if (list == null) {
				list = new CopyOnWriteArrayList<ProviderChecker>();
				List<ProviderChecker> existed = checkerMap.putIfAbsent(serviceKey, list);
				if (existed != null) {
					list = existed;
				}
			}
			// Checkers the update still lists are marked alive; any checker it omits is forced
			// unhealthy, which starts its expiry clock. Removing each matched checker leaves only
			// the new ones to append.
			for (ProviderChecker checker : list) {
				if (newProviderCheckers.contains(checker)) {
					checker.notifyAlive();
					newProviderCheckers.remove(checker);
				} else {
					checker.check(true);
				}
			}
			if (!newProviderCheckers.isEmpty()) {
				list.addAll(newProviderCheckers);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	protected List<Provider> getData(ServiceKey serviceKey) {
		if (!check) {
			return getOriginalData(serviceKey);
		}
		List<ProviderChecker> list = checkerMap.get(serviceKey);
		if (list == null) {
			// null when updateData never ran for this key, unlike an empty list, which means none
			// is alive.
			return null;
		}
		List<Provider> res = new ArrayList<Provider>();
		for (ProviderChecker checker : list) {
			if (checker.isAlive()) {
				res.add(checker.getProvider());
			}
		}
		return res;
	}

	@Override
	public void notifyUnavailable(Provider provider) {
		if (!check) {
			return;
		}
		Lock lock = getLock();
		lock.lock();
		try {
			ProviderChecker checker = allChecker.get(provider);
			if (checker != null) {
				// check(true) marks the checker down without calling the status listener, so the
				// keys holding it are notified here.
				checker.check(true);
				notifyListeners(checker);
				logger.info("Provider {} has been notify unavailable.", provider);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void onChanged(ProviderChecker checker) {
		notifyListeners(checker);
	}

	/**
	 * Keys are collected under the lock, then notified on the executor, outside it.
	 */
	private void notifyListeners(ProviderChecker checker) {
		final List<ServiceKey> serviceKeys = new ArrayList<ServiceKey>();
		Lock lock = getLock();
		lock.lock();
		try {
			for (Map.Entry<ServiceKey, List<ProviderChecker>> checkerEntry : checkerMap.entrySet()) {
				if (checkerEntry.getValue().contains(checker)) {
					serviceKeys.add(checkerEntry.getKey());
				}
			}
		} finally {
			lock.unlock();
		}
		execute(new Runnable() {
			@Override
			public void run() {
				notifyListeners(serviceKeys);
			}
		});
	}

	@Override
	public void onExpired(ProviderChecker checker) {
		// A provider still present in any key's original data is kept and probed on; otherwise its
		// checker leaves both maps and is destroyed.
		Lock lock = getLock();
		lock.lock();
		try {
			boolean existed = false;
			Map<ServiceKey, List<Provider>> od = getOriginalData();
			if (od != null) {
				outer: for (List<Provider> list : od.values()) {
					if (list.contains(checker.getProvider())) {
						existed = true;
						break outer;
					}
				}
			}
			if (existed) {
				return;
			}
			allChecker.remove(checker.getProvider());
			for (List<ProviderChecker> checkerList : checkerMap.values()) {
				checkerList.remove(checker);
			}
			checker.destroy();
		} finally {
			lock.unlock();
		}
	}

	private int getCheckInterval(String config, int defaultValue) {
		Properties properties = globalConfig.parseProperties();
		String value = properties.getProperty(config);
		return StringUtils.isNotEmpty(value) ? Integer.valueOf(value) : defaultValue;
	}

	@Override
	public long calculate(Provider provider) {
		// Returns the probe delay in milliseconds with a random part. For an inactive business the
		// default 600,000 gives 120,000 + [0, 600,000), i.e. 120,000 to 719,999.
		if (businessActivityManager != null && !businessActivityManager.isBusinessActive(provider)) {
			Random r = new Random();
			int interval = getCheckInterval("providerCheckInterval.businessNotActive", 10 * 60 * 1000);
			return (interval / 5) + r.nextInt(interval);
		}
		// Over every key listing the provider, take the smallest alive count per ldc+region+group
		// string; groups with no alive checker are not counted.
		int minLiveNum = Integer.MAX_VALUE;
		for (List<ProviderChecker> checkerList : checkerMap.values()) {
			boolean exist = false;
			Map<String, Integer> liveNumPerCG = new HashMap<String, Integer>();
			for (ProviderChecker checker : checkerList) {
				if (checker.isAlive()) {
					String cg = checker.getProvider().getLdc() + checker.getProvider().getRegion() + checker.getProvider().getGroup();
					Integer num = liveNumPerCG.get(cg);
					if (num == null) {
						num = 0;
					}
					liveNumPerCG.put(cg, num + 1);
				}
				if (checker.getProvider().equals(provider)) {
					exist = true;
				}
			}
			if (exist) {
				for (Integer num : liveNumPerCG.values()) {
					minLiveNum = Math.min(minLiveNum, num);
				}
			}
		}
		// No key lists the provider, or none has an alive checker, so it falls into the
		// fewest-alive bucket.
		if (minLiveNum == Integer.MAX_VALUE) {
			minLiveNum = 0;
		}
		Random r = new Random();
		int interval;
		if (minLiveNum < 10) {
			interval = getCheckInterval("providerCheckInterval.liveLessThan10", 10 * 1000);
		} else if (minLiveNum <= 50) {
			interval = getCheckInterval("providerCheckInterval.liveBetween10And50", 60 * 1000);
		} else {
			interval = getCheckInterval("providerCheckInterval.liveMoreThan50", 120 * 1000);
		}
		// Example: 3 alive uses the default 10,000 for 1,000 to 10,999; 30 alive gives 6,000 to
		// 65,999; over 50 gives 12,000 to 131,999. A configured interval must be positive, since
		// Random.nextInt rejects zero or less.
		return (interval / 10) + r.nextInt(interval);
	}

	@Override
	public void shutdown() {
		super.shutdown();
		if (checkScheduler != null) {
			checkScheduler.shutdown();
		}
	}

	private class ProviderCheckerTask implements Runnable {
		@Override
		public void run() {
			// Only unhealthy checkers are visited, each still waiting out its own delay inside
			// check; errors are logged per checker so the rest of the pass goes on.
			for (ProviderChecker checker : allChecker.values()) {
				if (!checker.isAlive()) {
					try {
						checker.check(false);
					} catch (Exception ex) {
						logger.error("Exception", ex);
					}
				}
			}
		}
	}
}
