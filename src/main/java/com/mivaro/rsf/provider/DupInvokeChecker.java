/*
 * Stops a non-idempotent, retryable invocation from running twice by atomically claiming its id in
 * sharded Redis with SET NX PX. The constructor creates the Redis client only when the
 * configuration supplies a path, and a master-change listener records the time of the latest
 * failover. check first handles the cases that need no Redis: idempotent calls, calls without
 * retries and expired requests. It then rejects requests created before a failover and only after
 * that claims the key. destroy releases the client.
 */
package com.mivaro.rsf.provider;

import com.mivaro.framework.sedis.MasterChangedListener;
import com.mivaro.framework.sedis.ShardedJedisAction;
import com.mivaro.framework.sedis.exception.RedisClientException;
import com.mivaro.framework.sedis.impl.ShardedJedisClientImpl;
import com.mivaro.rsf.IgnoredReqException;
import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.ReqExecutedException;
import com.mivaro.rsf.util.InvocationIdUtils;
import com.mivaro.rsf.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.ShardedJedis;

public class DupInvokeChecker {

	private static Logger logger = LoggerFactory.getLogger(DupInvokeChecker.class);

	private ShardedJedisClientImpl client;

	// time of the last redis master change, null if none seen
	private volatile Long redisMasterChangedTime = null;

	/**
	 * With no path, client stays null, and check throws RSFException only for requests that get
	 * past the early returns and the expiry check.
	 */
	public DupInvokeChecker(Configuration configuration) {
		String sedisPath = configuration.getDupInvokeCheckerSedisScmPath();
		if (StringUtils.isNotEmpty(sedisPath)) {
			client = new ShardedJedisClientImpl(sedisPath, false);
			client.setMasterChangedListener(new MasterChangedListener() {
				@Override
				public void onMasterChanged(HostAndPort oldHostPort, HostAndPort newHostPort) {
					// Runs on the client's callback thread; the field is volatile so request
					// threads see the newest time.
					redisMasterChangedTime = System.currentTimeMillis();
				}
			});
		} else {
			logger.warn("Config dupInvokeCheckerSedisScmPath not set.");
		}
		logger.info("DupInvokeChecker has created.");
	}

	public void destroy() {
		if (client != null) {
			client.destroy();
		}
	}

	/**
	 * Returning normally means this attempt may execute. Otherwise it throws IgnoredReqException
	 * for expired or pre-failover requests, RSFException for missing config or Redis errors, or
	 * ReqExecutedException when another attempt already claimed the id.
	 */
	public void check(final Invocation invocation, final int index) {
		boolean idempotent = invocation.isIdempotent();
		// return directly if invocation is idempotent.
		if (idempotent) {
			return;
		}
		int retryTimes = invocation.getRetryTimes();
		// return directly if non-idempotent invocation permit not retry.
		if (retryTimes == 0) {
			return;
		}
		// the maximum execute time of current invocation
		Long timeout = invocation.getRequestTimeout();
		// This is the longest time any attempt can still arrive. For example, a timeout of 3000 ms
		// with 2 retries gives 3000 * 3 + 60000 = 69000 ms.
		final long period = timeout * (retryTimes + 1) + 60000L;
		// The creation time is derived from the invocation id itself, so every retry of one
		// invocation shares it.
		Long createTime = InvocationIdUtils.getCreateTime(invocation.getId());
		// expired request, ignore
		if (System.currentTimeMillis() - createTime > period) {
			throw new IgnoredReqException();
		}
		if (this.client == null) {
			throw new RSFException("Current invocation is non-idempotent and permit retry,but not config "
					+ "dupInvokeCheckerSedisScmPath.");
		}
		// if redisMasterChanged,let the reject the request created before
		// masterChangedTime.
		if (redisMasterChangedTime != null) {
			// A request created before the latest master change is rejected, because a key it
			// might have set on the old master may not exist on the new one.
			if (createTime < redisMasterChangedTime) {
				throw new IgnoredReqException(
						"Redis master changed recently,lock data may lost,so reject this request.");
			}
		}
		try {
			final String existedIndex = client.execute(new ShardedJedisAction<String>() {
				@Override
				public String doAction(ShardedJedis shardedJedis) {
					// The shard is chosen by the invocation id, which is also the key, so every
					// attempt of one invocation reaches the same Redis node.
					Jedis jedis = shardedJedis.getShard(invocation.getId());
					// use nx,px to ensure atomic op.
					String value = jedis.set(invocation.getId(), String.valueOf(index), "NX", "PX",
							period + 1000L);
					// A null reply means NX failed because the key already exists, so the index
					// stored by the first attempt is read back.
					if (value == null) {
						return jedis.get(invocation.getId());
					}
					return null;
				}
			});
			if (existedIndex != null) {
				ReqExecutedException ex = new ReqExecutedException();
				// The stored value is the index of the attempt that claimed the id first, so the
				// caller learns which attempt is running it.
				ex.setExecutedReqIndex(Integer.valueOf(existedIndex));
				throw ex;
			}
		} catch (RedisClientException ex) {
			throw new RSFException(ex, true);
		}
	}

}
