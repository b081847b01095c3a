/*
 * Tracks whether one provider is reachable and, while it is not, probes it with a heartbeat over
 * UDP or TCP. check decides when to probe, and reconnect starts a probe unless one is already in
 * flight. The probe's callbacks end in one of two ways. uncheck marks the provider healthy again
 * and tells the status listener. fail records the attempt time and reports expiry once the
 * provider has been unhealthy past the expire timeout. All state changes happen under a lock
 * shared with the owning discovery, and check calls into setHealthy while already holding it, so
 * that lock must be reentrant. After destroy, check, uncheck and fail return without acting.
 */
package com.mivaro.rsf.discovery;

import com.mivaro.framework.commons.net.tcp.TcpClient;
import com.mivaro.framework.commons.net.tcp.TcpClientBuilder;
import com.mivaro.framework.commons.net.tcp.TcpCoder;
import com.mivaro.framework.commons.net.tcp.TcpConnection;
import com.mivaro.framework.commons.net.tcp.TcpConnectionFuture;
import com.mivaro.framework.commons.net.tcp.TcpConnectionListener;
import com.mivaro.framework.commons.net.tcp.TcpIdleListener;
import com.mivaro.framework.commons.net.tcp.TcpMessageHandler;
import com.mivaro.framework.commons.net.udp.UdpByteBuffer;
import com.mivaro.framework.commons.net.udp.UdpClient;
import com.mivaro.framework.commons.net.udp.UdpClientBuilder;
import com.mivaro.framework.commons.net.udp.UdpCoder;
import com.mivaro.framework.commons.net.udp.UdpConnection;
import com.mivaro.framework.commons.net.udp.UdpConnectionFuture;
import com.mivaro.framework.commons.net.udp.UdpConnectionListener;
import com.mivaro.framework.commons.net.udp.UdpIdleListener;
import com.mivaro.framework.commons.net.udp.UdpMessageHandler;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.protocol.tcp.Heartbeat;
import com.mivaro.rsf.protocol.tcp.HeartbeatCoder;
import com.mivaro.rsf.util.GlobalConfig;
import com.mivaro.rsf.util.StringUtils;
import com.mivaro.rsf.util.VersionUtils;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProviderCheckerImpl implements ProviderChecker {

	private static Logger logger = LoggerFactory.getLogger(ProviderCheckerImpl.class);
	/**
	 * Reader-idle limit for each probe client; if nothing is read within it, the idle listener
	 * closes the client, which counts as a failed probe.
	 */
	private static final int HEART_TIMEOUT = 10;
	private static final String EXPIRE_TIMEOUT_PROP = "providerChecker.expireTimeout";
	/**
	 * Default expire timeout in milliseconds: 2 * 60 * 60 * 1000 = 7,200,000, i.e. two hours.
	 */
	private static final long DEFAULT_EXPIRE_TIMEOUT = 2 * 60 * 60 * 1000L;

	private volatile Provider provider;
	private CheckStatusChangeListener checkStatusChangeListener;
	private CheckExpiredListener checkExpiredListener;
	private CheckDelayCalculator delayCalculator;
	private final Lock lock;

	/**
	 * Starts true, so a new checker reports its provider alive until a forced check marks it down.
	 */
	private volatile boolean healthy = true;
	/**
	 * True while a probe is in flight; set by reconnect and cleared only by uncheck(false) or
	 * fail.
	 */
	private volatile boolean connecting = false;
	private volatile boolean closed = false;

	/**
	 * Set when a forced check turns a healthy provider unhealthy; fail measures the expire timeout
	 * from it.
	 */
	private volatile long firstCheck;

	/**
	 * Set by a forced check and by every failed probe; check probes again only after more than the
	 * calculated delay has passed since it.
	 */
	private volatile long lastCheck;

	private GlobalConfig globalConfig;

	private TcpClientBuilder baseTcpClientBuilder;
	private UdpClientBuilder baseUdpClientBuilder;

	public ProviderCheckerImpl(Provider provider, CheckStatusChangeListener checkStatusChangeListener,
			CheckExpiredListener checkExpiredListener, CheckDelayCalculator delayCalculator, Lock lock,
			GlobalConfig globalConfig, TcpClientBuilder baseTcpClientBuilder, UdpClientBuilder baseUdpClientBuilder) {
		this.provider = provider;
		this.checkStatusChangeListener = checkStatusChangeListener;
		this.checkExpiredListener = checkExpiredListener;
		this.delayCalculator = delayCalculator;
		this.lock = lock;
		this.globalConfig = globalConfig;
		this.baseTcpClientBuilder = baseTcpClientBuilder;
		this.baseUdpClientBuilder = baseUdpClientBuilder;
	}

	@Override
	public Provider getProvider() {
		return provider;
	}

	@Override
	public void setProvider(Provider provider) {
		this.provider = provider;
	}

	@Override
	public boolean isAlive() {
		return healthy;
	}

	@Override
	public void check(boolean force) {
		lock.lock();
		try {
			if (isClosed()) {
				return;
			}
			// Forcing an already unhealthy provider leaves both timers alone, so its expiry clock
			// keeps running from the first forced check.
			if (force && healthy) {
				setHealthy(false, false);
				long cur = System.currentTimeMillis();
				lastCheck = cur;
				firstCheck = cur;
			}
			if (!healthy) {
				long delay = delayCalculator.calculate(provider);
				// Example: with a delay of 5,000 and lastCheck 6,000 ms ago, 6,000 > 5,000 and
				// reconnect runs. Right after a forced check the elapsed time is near zero, so the
				// probe usually comes on a later unforced call.
				if ((System.currentTimeMillis() - lastCheck) > delay) {
					reconnect();
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Logs and, when notifyIfChange is set, calls the status listener only if the value actually
	 * flips; setting the same value again does neither.
	 */
	private void setHealthy(boolean healthy, boolean notifyIfChange) {
		lock.lock();
		try {
			boolean oldValue = this.healthy;
			this.healthy = healthy;
			if (oldValue != healthy) {
				logger.info("ProviderChecker {} healthy changed,new is {}.", provider.getHostPort(), healthy);
				if (notifyIfChange) {
					checkStatusChangeListener.onChanged(this);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Marks the provider healthy because discovery still lists it; the status listener is not
	 * called and a probe already in flight keeps connecting set.
	 */
	@Override
	public void notifyAlive() {
		uncheck(true);
	}

	private boolean isClosed() {
		return closed;
	}

	/**
	 * fromDiscovery false means a heartbeat reply arrived. That clears connecting so a later probe
	 * can start, and reports a flip to healthy to the status listener.
	 */
	private void uncheck(boolean fromDiscovery) {
		lock.lock();
		try {
			if (isClosed()) {
				return;
			}
			if (!fromDiscovery) {
				connecting = false;
			}
			setHealthy(true, !fromDiscovery);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Runs when a probe ends without a reply; clearing connecting allows the next probe and
	 * resetting lastCheck makes it wait a full delay. Expiry fires only while still unhealthy,
	 * e.g. forced down 7,300,000 ms ago against the default 7,200,000 expires.
	 */
	private void fail() {
		lock.lock();
		try {
			if (isClosed()) {
				return;
			}
			connecting = false;
			lastCheck = System.currentTimeMillis();
			if (!healthy && ((System.currentTimeMillis() - firstCheck) > getCheckExpireTimeout())) {
				checkExpiredListener.onExpired(this);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Reads the timeout in milliseconds from the global properties on each call; an absent or
	 * empty value gives the default, and a non-numeric one makes Long.valueOf throw
	 * NumberFormatException.
	 */
	private long getCheckExpireTimeout() {
		Properties properties = globalConfig.parseProperties();
		String value = properties.getProperty(EXPIRE_TIMEOUT_PROP);
		return StringUtils.isNotEmpty(value) ? Long.valueOf(value) : DEFAULT_EXPIRE_TIMEOUT;
	}

	/**
	 * closed is set under the same lock that check, uncheck and fail take before testing it, so
	 * once this returns none of them reaches the nulled collaborators.
	 */
	@Override
	public void destroy() {
		lock.lock();
		try {
			closed = true;
			checkStatusChangeListener = null;
			checkExpiredListener = null;
			delayCalculator = null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Read on every probe. Boolean.valueOf is true only for "true" in any case, so any other
	 * non-empty value forces TCP; an error reading the properties is logged and leaves UDP
	 * allowed.
	 */
	private boolean permitUdpCheck() {
		boolean permitUdpCheck = true;//默认是true
		try {
			Properties properties = globalConfig.parseProperties();
			String value = properties.getProperty("providerChecker.permitUdp");
			if (StringUtils.isNotEmpty(value)) {
				permitUdpCheck = Boolean.valueOf(value);
			}
		} catch (Throwable ex) {
			logger.error("Exception", ex);
		}
		return permitUdpCheck;
	}

	/**
	 * Providers whose version compares below 2.3.0, or every provider when UDP is disabled, are
	 * probed over TCP, the rest over UDP. check calls this while holding the lock.
	 */
	public void reconnect() {
		if (connecting) {
			return;
		}
		connecting = true;
		if (VersionUtils.compare(provider.getVersion(), "2.3.0")<0||!permitUdpCheck()) {
			tcpBasedPing();
		} else {
			udpBasedPing();
		}
	}


	private void udpBasedPing(){
		// The per-provider host, port, coder and listeners are applied to a copy rather than to
		// the shared base builder.
		final UdpClientBuilder clientBuilder = this.baseUdpClientBuilder.copy();
		clientBuilder.host(provider.getHost());
		clientBuilder.port(provider.getPort());
		clientBuilder.readerIdle(HEART_TIMEOUT);
		// A heartbeat travels as one type byte under coder code 0x03; decode maps the request type
		// byte to REQUEST and any other byte to RESPONSE.
		UdpCoder heartbeatCoder = new UdpCoder() {
			@Override
			public byte getCode() {
				return 0x03;
			}
			@Override
			public Class getMessageClass() {
				return Heartbeat.class;
			}
			@Override
			public void encode(Object msg, UdpByteBuffer out) throws Exception {
				Heartbeat heartbeat = (Heartbeat) msg;
				out.writeByte(heartbeat.getType());
			}
			@Override
			public Object decode(UdpByteBuffer in) throws Exception {
				return in.readByte() == Heartbeat.TYPE_REQUEST ? Heartbeat.REQUEST : Heartbeat.RESPONSE;
			}
		};
		clientBuilder.addCoder(heartbeatCoder);
		// Read by the close listener: closing the client fires it, and an unset flag there means
		// the probe failed.
		final AtomicBoolean suc = new AtomicBoolean(false);
		UdpMessageHandler messageHandler = new UdpMessageHandler() {
			@Override
			public Class getMessageClass() {
				return Heartbeat.class;
			}

			@Override
			public void handle(UdpConnection connection, Object message) throws Exception {
				// Any decoded heartbeat counts as a reply; the flag must be set before close, or
				// the close listener would also call fail.
				suc.set(true);
				((UdpClient) connection).close();
				uncheck(false);
			}
		};
		clientBuilder.addMessageHandler(messageHandler);
		// Silence for HEART_TIMEOUT closes the client, and the close listener then reports the
		// failure.
		UdpIdleListener idleListener = new UdpIdleListener() {
			@Override
			public void idleTriggered(UdpConnection connection, int idleType) {
				((UdpClient) connection).close();
			}
		};
		clientBuilder.addEventListener(idleListener);
		UdpConnectionListener closeListener = new UdpConnectionListener() {
			@Override
			public void complete(UdpConnectionFuture future) {
				if (!suc.get()) {
					fail();
				}
			}
		};
		clientBuilder.addCloseListener(closeListener);
		UdpClient client = clientBuilder.build();
		// On a successful bind the request is written, and a failed or throwing write closes the
		// client so the close listener reports failure; a failed bind closes the client and calls
		// fail directly.
		client.bind(new UdpConnectionListener() {
			@Override
			public void complete(UdpConnectionFuture future) {
				if (future.isSuccess()) {
					try {
						UdpConnectionListener writeFailListener = new UdpConnectionListener() {
							@Override
							public void complete(UdpConnectionFuture future) {
								if (!future.isSuccess()) {
									((UdpClient) future.connection()).close();
								}
							}
						};
						future.connection().write(Heartbeat.REQUEST, writeFailListener);
					} catch (Exception e) {
						((UdpClient) future.connection()).close();
					}
				} else {
					((UdpClient) future.connection()).close();
					fail();
				}
			}
		});
	}

	/**
	 * Mirrors the UDP probe but uses HeartbeatCoder and an inactive listener, which closes the
	 * connection and calls fail when no reply was seen; connect failures close and call fail
	 * directly.
	 */
	@SuppressWarnings("DeprecatedIsStillUsed")
	@Deprecated
	private void tcpBasedPing() {
		final TcpClientBuilder clientBuilder = this.baseTcpClientBuilder.copy();
		clientBuilder.host(provider.getHost());
		clientBuilder.port(provider.getPort());
		clientBuilder.readerIdle(HEART_TIMEOUT);
		clientBuilder.addCoder(new HeartbeatCoder());
		final AtomicBoolean suc = new AtomicBoolean(false);
		TcpMessageHandler messageHandler = new TcpMessageHandler() {
			@Override
			public Class getMessageClass() {
				return Heartbeat.class;
			}

			@Override
			public void handle(TcpConnection connection, Object message) throws Exception {
				suc.set(true);
				connection.close();
				uncheck(false);
			}
		};
		clientBuilder.addMessageHandler(messageHandler);
		TcpIdleListener idleListener = new TcpIdleListener() {
			@Override
			public void idleTriggered(TcpConnection connection, int idleType) {
				connection.close();
			}
		};
		clientBuilder.addEventListener(idleListener);
		TcpConnectionListener inactiveListener = new TcpConnectionListener() {
			@Override
			public void complete(TcpConnectionFuture future) {
				future.connection().close();
				if (!suc.get()) {
					fail();
				}
			}
		};
		clientBuilder.addInactiveListener(inactiveListener);
		final TcpClient client = clientBuilder.build();
		client.connect(new TcpConnectionListener() {
			@Override
			public void complete(TcpConnectionFuture future) {
				if (future.isSuccess()) {
					try {
						TcpConnectionListener writeFailListener = new TcpConnectionListener() {
							@Override
							public void complete(TcpConnectionFuture future) {
								if (!future.isSuccess()) {
									future.connection().close();
								}
							}
						};
						future.connection().write(Heartbeat.REQUEST, writeFailListener);
					} catch (Exception e) {
						future.connection().close();
					}
				} else {
					future.connection().close();
					fail();
				}
			}
		});
	}
}
