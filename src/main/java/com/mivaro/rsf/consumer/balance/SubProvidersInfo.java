/*
 * Chooses, from a full provider list, the agents used for one request, and keeps a concurrent map
 * of agents in a bounded sub-list with the time each joined. The size limit is read from app
 * config at construction and replaced by a config listener. getAgentsForRequest first runs the
 * rate-limited cleanAndSwapOut when the idle timeout is positive. It then does a lock-free pass
 * over the list, and only when the sub-list cannot fill the quota and outsiders exist does it
 * repeat the pass under the lock and admit random outsiders. Every change to the map happens while
 * holding the same lock.
 */
package com.mivaro.rsf.consumer.balance;

import com.mivaro.framework.commons.utils.SystemClock;
import com.mivaro.rsf.consumer.ExecutionContext;
import com.mivaro.rsf.consumer.ProviderAgent;
import com.mivaro.rsf.consumer.Repository;
import com.mivaro.rsf.model.repo.AppConfigsListener;
import com.mivaro.rsf.util.PropertiesUtils;
import com.mivaro.rsf.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 维护负载均衡使用的服务提供方子列表。
 * 子列表大小由应用配置loadBalancer.subListSize决定，默认20，配置变更后立即生效。
 * 配置了业务空闲时间时，按该时间间隔清理子列表中处于freeStatus的ProviderAgent，
 * 并换出最早加入子列表的ProviderAgent；未配置时子列表大小不受限制。
 */
public class SubProvidersInfo {

    private static final int DEFAULT_SUB_LIST_SIZE = 20;

    protected static Logger logger = LoggerFactory.getLogger(SubProvidersInfo.class);

    /**
     * Shared by all instances; used only to pick which outsider joins the sub-list next.
     */
    private static Random random = new Random();

    // 子列表的最大大小，默认20，可通过应用配置修改
    private volatile int subSize = DEFAULT_SUB_LIST_SIZE;

    /**
     * Starts at construction time, so the first cleanup can run only after one full interval has
     * passed.
     */
    private AtomicLong lastCleanAndSwapOutTime = new AtomicLong(System.currentTimeMillis());

    /**
     * Value is the SystemClock time the agent joined; the key set is also read without the lock in
     * the first pass of getAgentsForRequest.
     */
    private Map<ProviderAgent, Long> providerAgents = new ConcurrentHashMap<ProviderAgent, Long>();

    private Lock lock = new ReentrantLock();

    private static final String SUB_LIST_CONFIG = "loadBalancer.subListSize";

    /**
     * A configured value that is not an integer makes Integer.valueOf throw NumberFormatException
     * out of the constructor.
     */
    SubProvidersInfo(Repository repository, String appCode) {
        int value = DEFAULT_SUB_LIST_SIZE;
        String appConfigs = repository.getAppConfigs(appCode);
        if (StringUtils.isNotEmpty(appConfigs)) {
            Properties properties = PropertiesUtils.fromString(appConfigs);
            if (properties != null) {
                String str = properties.getProperty(SUB_LIST_CONFIG);
                if (StringUtils.isNotEmpty(str)) {
                    value = Integer.valueOf(str);
                }
            }
        }
        subSize = value;
        // On each change the size is recomputed from the new data alone, so removing the key or
        // clearing the config resets it to the default of 20.
        repository.monitorAppConfigs(appCode, appConfigs, new AppConfigsListener() {

            @Override
            public void onChanged(String newData) {
                int newValue = DEFAULT_SUB_LIST_SIZE;
                if (StringUtils.isNotEmpty(newData)) {
                    Properties properties = PropertiesUtils.fromString(newData);
                    if (properties != null) {
                        String str = properties.getProperty(SUB_LIST_CONFIG);
                        if (StringUtils.isNotEmpty(str)) {
                            newValue = Integer.valueOf(str);
                        }
                    }
                }
                subSize = newValue;
            }

        });
    }

    private long getInterval(long idle) {
        // 清理间隔直接取业务空闲时间
        return idle;
    }

    // 对于子列表的清理，除了要剔除在freeStatus中的ProviderAgent，还要换出最早加入子列表的ProviderAgent
    // interval: 子列表清理和换出的最小间隔
    private void cleanAndSwapOut(long interval) {
        long current = SystemClock.getInstance().now();
        long value = lastCleanAndSwapOutTime.get();
        // Example: interval 60000, last run at 1000, now 61500 gives 60500 >= 60000, so a cleanup
        // is attempted.
        if (current - value >= interval) {
            // 距上次清理已超过间隔，通过CAS保证只有一个线程执行清理
            if (lastCleanAndSwapOutTime.compareAndSet(value, current)) {
                // 当前线程先获得锁后，进行子列表中不可用ProviderAgent剔除操作及挑选最早加入的ProviderAgent完成换出
                lock.lock();
                try {
                    ProviderAgent remove = null;
                    // -1 marks that no candidate has been seen yet; the first non-free entry
                    // always becomes the candidate.
                    Long createTime = -1L;
                    Iterator<Map.Entry<ProviderAgent, Long>> iter = providerAgents.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<ProviderAgent, Long> entry = iter.next();
                        // 不可用的ProviderAgent直接剔除子列表
                        if (entry.getKey().inFreeStatus()) {
                            iter.remove();
                            logger.info("ProviderAgent {} has been removed because of in freeStatus.",
                                    entry.getKey().getProvider().getHostPort());
                        } else {
                            // 记录加入子列表的时间值最小的ProviderAgent
                            if (createTime == -1 || entry.getValue() < createTime) {
                                remove = entry.getKey();
                                createTime = entry.getValue();
                            }
                        }
                    }

                    // One oldest agent is swapped out per cleanup even when the sub-list is not
                    // full; it can rejoin later through the random fill.
                    if (remove != null) {
                        // 踢出子列表
                        providerAgents.remove(remove);
                        logger.info("ProviderAgent {} has been swap out.", remove.getProvider().getHostPort());
                    }
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * 获取要进行请求的ProviderAgents
     *
     * @param all 服务提供方列表
     * @param context 执行上下文
     * @return ProviderAgentsForRequest
     */
    ProviderAgentsForRequest getAgentsForRequest(List<ProviderAgent> all, ExecutionContext context) {
        // The idle timeout comes from the first agent only, so an empty list throws
        // IndexOutOfBoundsException.
        long idle = all.get(0).getBusinessIdleTimeout();
        // Local copy so one request uses a single size even if the config listener changes the
        // field meanwhile.
        int subSize = this.subSize;
        if (idle > 0) {
            cleanAndSwapOut(getInterval(idle));
        } else {
            // 未配置业务空闲时间时，子列表大小不受限制
            subSize = all.size();
        }

        ProviderAgentsForRequest agentsForRequest = new ProviderAgentsForRequest();
        Set<ProviderAgent> agents = providerAgents.keySet();

        boolean hasOther = false;
        // 依次将已出现在“子连接列表”中的ProviderAgent添加返回
        for (ProviderAgent p : all) {
            if (!agents.contains(p)) {
                hasOther = true; // 打标记说明存在没在“子连接列表”中的ProviderAgent
                continue;
            }
            agentsForRequest.add(p, context);
            if (agentsForRequest.size() == subSize) {
                break;
            }
        }

        // Example: limit 20, 15 agents already in the sub-list and 5 outside it, so the locked
        // path runs to admit up to 5 more.
        if (agentsForRequest.size() < subSize && hasOther) {
            lock.lock();
            try {
                // Rebuilt from scratch because other threads may have cleaned or admitted agents
                // since the lock-free pass, and the lock makes this view consistent.
                agentsForRequest = new ProviderAgentsForRequest();
                agents = providerAgents.keySet();
                List<ProviderAgent> notInSub = new ArrayList<ProviderAgent>();
                // 依次将已出现在“子连接列表”中的ProviderAgent添加返回
                for (ProviderAgent p : all) {
                    if (!agents.contains(p)) {
                        notInSub.add(p);
                        continue;
                    }
                    agentsForRequest.add(p, context);
                    if (agentsForRequest.size() == subSize) {
                        break;
                    }
                }

                // Example: 3 slots left and 10 outsiders gives three random picks. Each is stamped
                // with the current time, which makes it a swap-out candidate at a later cleanup.
                while (agentsForRequest.size() < subSize && notInSub.size() > 0) {
                    ProviderAgent p = notInSub.remove(random.nextInt(notInSub.size()));
                    agentsForRequest.add(p, context);
                    providerAgents.put(p, SystemClock.getInstance().now());
                    logger.info("ProviderAgent {} has been added to subList.", p.getProvider().getHostPort());
                }
            } finally {
                lock.unlock();
            }
        }
        return agentsForRequest;
    }

}
