/*
 * Gives RSF clients a ZooKeeper-backed, locally cached view of per-app and per-service settings:
 * communications, configs, concurrency threshold groups, host weights, service definitions and
 * per-consumer active limits, tokens and options. Each public getter builds a node path, then
 * getDataPair or getCommunicationPair fetches the cached pair, creating it on first use. Creation
 * syncs the node once, falls back to a file under the user's home directory when the sync fails,
 * and registers a watcher that keeps the pair's volatile fields and that file current. Callers get
 * a ValueHolder that reads the pair on every get() and throws while it is uninitialized.
 */
package com.mivaro.rsf.model.repo;

import com.mivaro.framework.scm.client.SCMClientImpl;
import com.mivaro.framework.scm.client.SCMConfiguration;
import com.mivaro.framework.zookeeper.DataListener;
import com.mivaro.framework.zookeeper.Deserializer;
import com.mivaro.framework.zookeeper.StringDeserializer;
import com.mivaro.framework.zookeeper.ZkClient;
import com.mivaro.framework.zookeeper.ZkMap;
import com.mivaro.framework.zookeeper.ZkNode;
import com.mivaro.framework.zookeeper.exception.DataException;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.model.Communication;
import com.mivaro.rsf.model.ConcurrencyThresholdGroup;
import com.mivaro.rsf.model.ConcurrencyThresholdGroups;
import com.mivaro.rsf.model.HostWeights;
import com.mivaro.rsf.model.MICOptions;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.serialization.jdk.JavaSerializer;
import com.mivaro.rsf.util.FileCopyUtils;
import com.mivaro.rsf.util.MD5Utils;
import com.mivaro.rsf.util.ServerNameGetter;
import com.mivaro.rsf.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分层结构：/rsfV1 --- /apps --- /{appCode} --/commus --/configs --/ctg --/hostWeights
 * --/services --/{contract} --- /impls --/{implCode}(default) --/methods --/{methodId} --/consumers
 * --/{appCode} --/activeLimit --/token --/option
 */
public class ZKModelRepository implements ModelRepository {
	protected static final Logger logger = LoggerFactory.getLogger(ZKModelRepository.class);
	public static final String FILE_SEPARATOR = "-";
	// 模型层次的顶级路径
	public static final String ROOT = "/rsfV1";
	public static final String PATH_SEPARATOR = "/";
	public static final String APPS = ROOT + PATH_SEPARATOR + "apps";
	public static final String SERVICES = ROOT + PATH_SEPARATOR + "services";
	protected SCMClientImpl scmClient;
	protected SCMConfiguration scmConfiguration;
	protected ZkClient zkClient;
	protected static ObjectDeserializer<Communication> communicationDeserializer = new ObjectDeserializer();
	protected static ObjectDeserializer<Service> serviceDeserializer = new ObjectDeserializer();
	protected static ObjectDeserializer<MICOptions> micOptionsDeserializer = new ObjectDeserializer();
	protected static ObjectDeserializer<ConcurrencyThresholdGroups> ctgDeserializer = new ObjectDeserializer();
	/**
	 * Caches keyed by app code, ServiceKey or composite strings; each entry is created once under
	 * the map's own monitor and is never removed.
	 */
	private final ConcurrentMap<String, ZKModelRepository.CommunicationPair> communicationPairs = new ConcurrentHashMap();
	private final ConcurrentMap<ServiceKey, ZKModelRepository.DataPair<Service, Service>> servicePairs = new ConcurrentHashMap();
	/**
	 * Keyed by "configs@" plus the app code; activeLimitPairs, accessTokenPairs and
	 * micOptionsPairs reuse the same "service/method/app" key text without colliding because each
	 * uses its own map.
	 */
	private final ConcurrentMap<String, ZKModelRepository.DataPair<String, String>> appConfigsPairs = new ConcurrentHashMap();
	private final ConcurrentHashMap<String, ZKModelRepository.DataPair<String, String>> activeLimitPairs = new ConcurrentHashMap();
	private final ConcurrentMap<String, ZKModelRepository.DataPair<String, String>> accessTokenPairs = new ConcurrentHashMap();
	private final ConcurrentMap<String, ZKModelRepository.DataPair<MICOptions, MICOptions>> micOptionsPairs = new ConcurrentHashMap();
	private final ConcurrentMap<String, ZKModelRepository.DataPair<ConcurrencyThresholdGroups, ConcurrencyThresholdGroups>> ctgPairs = new ConcurrentHashMap();
	protected static ObjectDeserializer<HostWeights> hostWeightsDeserializer = new ObjectDeserializer();
	private final ConcurrentMap<String, ZKModelRepository.DataPair<HostWeights, HostWeights>> hostWeightsPairs = new ConcurrentHashMap();
	/**
	 * Flips to true once, so shutdown's removal from INSTANCES runs at most once per repository.
	 */
	private AtomicBoolean shutdown = new AtomicBoolean(false);
	/**
	 * One repository per SCM client; the client object is the map key, so it needs stable equals
	 * and hashCode.
	 */
	private static Map<SCMClientImpl, ZKModelRepository> INSTANCES = new ConcurrentHashMap();
	private static final JavaSerializer SERIALIZER = new JavaSerializer();
	private static Lock lock = new ReentrantLock();

	/**
	 * Returns the repository cached for scmClient, so a second call with a different
	 * scmConfiguration still gets the first instance. The unlocked read serves the common case,
	 * and the re-check under the static lock keeps two racing callers from each building one.
	 */
	public static ZKModelRepository getInstance(SCMConfiguration scmConfiguration, SCMClientImpl scmClient) {
		ZKModelRepository repository = INSTANCES.get(scmClient);
		if (repository != null) {
			return repository;
		}
		lock.lock();
		try {
			repository = INSTANCES.get(scmClient);
			if (repository != null) {
				return repository;
			}
			repository = new ZKModelRepository(scmConfiguration, scmClient);
			INSTANCES.put(scmClient, repository);
			return repository; 
		}finally {
			lock.unlock();
		}
			
	}

	/**
	 * Only reachable through getInstance; any failure while reading the client's internal ZkClient
	 * is rethrown as RSFException.
	 */
	private ZKModelRepository(SCMConfiguration scmConfiguration, SCMClientImpl scmClient) {
		try {
			this.scmClient = scmClient;
			this.scmConfiguration = scmConfiguration;
			this.zkClient = scmClient.getInternalZkClient();
		} catch (Exception ex) {
			throw new RSFException(ex);
		}
	}

	/**
	 * Only drops the cache entry so the next getInstance builds a fresh repository; pairs and
	 * watchers already registered stay in place.
	 */
	public void shutdown() {
		if (this.shutdown.compareAndSet(false, true)) {
			INSTANCES.remove(this.scmClient);
		}
	}

	/**
	 * The holder does not copy the map; each get() reads the pair's volatile fields, so a caller
	 * that keeps the holder sees later watcher updates.
	 */
	public ValueHolder<Map<String, Communication>> getCommunications(String appCode) throws RepositoryException {
		final ZKModelRepository.CommunicationPair pair = getCommunicationPair(appCode);
		return new ValueHolder<Map<String, Communication>>() {
			public Map<String, Communication> get() throws RepositoryException {
				if (!pair.initialized) {
					throw new RepositoryException("Sync fail.");
				}
				return pair.data;
			}
		};
	}

	/**
	 * Same double-checked creation as getDataPair, but with a ZkMap over the children of the
	 * commus node rather than a single ZkNode.
	 */
	private ZKModelRepository.CommunicationPair getCommunicationPair(String appCode) {
		ZKModelRepository.CommunicationPair pair = this.communicationPairs
				.get(appCode);
		if(pair == null) {
			synchronized(this.communicationPairs) {
				pair = this.communicationPairs.get(appCode);
				if (pair == null) {
					pair = new ZKModelRepository.CommunicationPair();
					String path = getCommunicationsPath(appCode);
					String localPathPostfix = "communications-" + appCode;
					pair.map = new ZkMap(this.zkClient, path, communicationDeserializer, false, true);
					try {
						// A DataException from this sync switches to the local file; any other
						// exception skips the fallback but still runs the finally block before
						// propagating.
						pair.map.sync(false);
						pair.data = pair.map.getData();
						pair.initialized = true;
						saveObjectToLocal(localPathPostfix, pair.data);
					} catch (DataException ex) {
						logger.warn("Sync communication fail,will try load from local,appCode is " + appCode, ex);
						try {
							Deserializer<Map<String, Communication>> deserializer = new ZKModelRepository.ObjectDeserializer();
							pair.data = loadObjectFromLocal(localPathPostfix, deserializer);
							pair.initialized = true;
						} catch (Exception e) {
							logger.error("Exception when Load " + path + " from local file,Sync fail.", e);
						}
					} finally {
						final ZKModelRepository.CommunicationPair fPair = pair;
						// An uninitialized pair passes null as the expected value, so the first
						// real event must differ from null to be reported as a change.
						pair.map.monitor(!pair.initialized ? null : pair.data, new DataListener<Map<String, Communication>>() {
							public void dataChanged(Map<String, Communication> oldData, Map<String, Communication> newData) {
								// Events are applied when the pair is still uninitialized or the
								// data really changed. For example, a pair filled from the local
								// file with map M ignores an event carrying an equal M but accepts
								// one carrying M plus one entry.
								if ((!fPair.initialized) || (!ZKModelRepository.this._equals(oldData, newData))) {
									fPair.data = newData;
									fPair.initialized = true;
									saveObjectToLocal(localPathPostfix, fPair.data);
								}
							}
						}, true);
						
						// Cached even when both the sync and the local load failed, so later
						// callers reuse this pair and get "Sync fail." until a watcher event
						// initializes it.
						this.communicationPairs.put(appCode, pair);
					} 
				}
			}
		}
		return pair;
	}

	public ValueHolder<Service> getService(ServiceKey key) throws RepositoryException {
		final ZKModelRepository.DataPair<Service, Service> pair = getServicePair(key);
		return new ValueHolder<Service>() {
			public Service get() throws RepositoryException {
				if (!pair.initialized) {
					throw new RepositoryException("Sync fail.");
				}
				return pair.data;
			}
		};
	}

	private ZKModelRepository.DataPair<Service, Service> getServicePair(ServiceKey key) {
		String zkPath = getServicePath(key);
		// ServiceKey's toString output becomes part of the local file name before hashing.
		String localPathSuffix = "service-" + key;
		return getDataPair(key, zkPath, localPathSuffix,
				serviceDeserializer, null, this.servicePairs);
	}

	/**
	 * Registers an extra watcher on the cached node beside getDataPair's own. expect is the
	 * caller's last known value, and the listener receives the new value before the old one.
	 */
	public void monitorService(final ServiceKey key, Service expect, final ServiceListener listener) {
		ZKModelRepository.DataPair<Service, Service> pair = getServicePair(key);
		pair.node.monitor(expect, new DataListener<Service>() {
			public void dataChanged(Service oldData, Service newData) {
				ZKModelRepository.logger.info("service " + key + " changed,old is {},new is {},listener is {}.",
						new Object[] { oldData, newData, listener });
				listener.onServiceChanged(key, newData, oldData);
			}
		});
	}

	private ZKModelRepository.DataPair<String, String> getAppConfigsPair(String appCode) {
		String zkPath = getAppConfigsPath(appCode);
		String localPathSuffix = "appConfig-app-" + appCode;
		return getDataPair("configs@" + appCode, zkPath,
				localPathSuffix, StringDeserializer.INSTANCE, null, this.appConfigsPairs);
	}

	public ValueHolder<String> getAppConfigs(String appCode) throws RepositoryException {
		final ZKModelRepository.DataPair<String, String> pair = getAppConfigsPair(appCode);
		return new ValueHolder<String>() {
			public String get() throws RepositoryException {
				if (!pair.initialized) {
					throw new RepositoryException("Sync fail.");
				}
				return pair.data;
			}
		};
	}

	/**
	 * The listener only receives the new config text; the old value is written to the log.
	 */
	public void monitorAppConfigs(final String appCode, String expect, final AppConfigsListener listener)
			throws RepositoryException {
		ZKModelRepository.DataPair<String, String> pair = getAppConfigsPair(appCode);
		pair.node.monitor(expect, new DataListener<String>() {
			public void dataChanged(String oldData, String newData) {
				ZKModelRepository.logger.info("Configs of " + appCode + " changed,old is {},new is {}", oldData,
						newData);
				listener.onChanged(newData);
			}
		});
	}

	private ZKModelRepository.DataPair<String, String> getActiveLimitPair(String key, String zkPath) {
		String localPathSuffix = "activeLimit-" + key;
		return getDataPair(key, zkPath, localPathSuffix,
				StringDeserializer.INSTANCE, null, this.activeLimitPairs);
	}

	/**
	 * The key joins service, method and consumer app, so each consumer of each method gets its own
	 * cached node.
	 */
	public ValueHolder<Integer> getActiveLimit(ServiceKey serviceKey, String methodId, String appCode)
			throws RepositoryException {
		String key = serviceKey + "/" + methodId + "/" + appCode;
		ZKModelRepository.DataPair<String, String> pair = getActiveLimitPair(key,
				getActivePath(serviceKey, methodId, appCode));
		return new ValueHolder<Integer>() {
			public Integer get() throws RepositoryException {
				if (!pair.initialized) {
					throw new RepositoryException("Sync fail.");
				}
				// Blank or null node text means no limit and yields null; any other text must
				// parse as an integer, otherwise Integer.valueOf throws NumberFormatException out
				// of get().
				return StringUtils.isBlank(pair.data) ? null : Integer.valueOf(pair.data);
			}
		};
	}

	public ValueHolder<String> getAccessToken(ServiceKey serviceKey, String methodId, String appCode) {
		String key = serviceKey + "/" + methodId + "/" + appCode;
		String zkPath = getAccessTokenPath(serviceKey, methodId, appCode);
		String localPathSuffix = "accessToken-" + key;
		final ZKModelRepository.DataPair<String, String> pair = getDataPair(key, zkPath,
				localPathSuffix, StringDeserializer.INSTANCE, null, this.accessTokenPairs);
		return new ValueHolder<String>() {
			public String get() throws RepositoryException {
				if (!pair.initialized) {
					throw new RepositoryException("Sync fail.");
				}
				return pair.data;
			}
		};
	}

	public ValueHolder<MICOptions> getMICOptions(ServiceKey serviceKey, String methodId, String appCode)
			throws RepositoryException {
		String key = serviceKey + "/" + methodId + "/" + appCode;
		String zkPath = getMICOptionsPath(serviceKey, methodId, appCode);
		String localPathSuffix = "micOptions-" + key;
		final ZKModelRepository.DataPair<MICOptions, MICOptions> pair = getDataPair(key, zkPath, localPathSuffix,
				micOptionsDeserializer, null, this.micOptionsPairs);
		return new ValueHolder<MICOptions>() {
			public MICOptions get() throws RepositoryException {
				if (!pair.initialized) {
					throw new RepositoryException("Sync fail.");
				}
				return pair.data;
			}
		};
	}

	public ValueHolder<Map<String, ConcurrencyThresholdGroup>> getConcurrencyThresholdGroups(String appCode) {
		String zkPath = getCTGPath(appCode);
		String localPathSuffix = "ctg-" + appCode;
		final ZKModelRepository.DataPair<ConcurrencyThresholdGroups, ConcurrencyThresholdGroups> pair = getDataPair(appCode, zkPath,
				localPathSuffix, ctgDeserializer, null, this.ctgPairs);
		return new ValueHolder<Map<String, ConcurrencyThresholdGroup>>() {
			public Map<String, ConcurrencyThresholdGroup> get() throws RepositoryException {
				if (!pair.initialized) {
					throw new RepositoryException("Sync fail.");
				}
				// Unwraps the stored ConcurrencyThresholdGroups to its map; a node with no data
				// yields null.
				return pair.data != null ? pair.data.getMap() : null;
			}
		};
	}

	/**
	 * For contract "c", empty impl code, method "m" and app "a" this gives
	 * /rsfV1/services/c/impls/default/methods/m/consumers/a/activeLimit.
	 */
	public static String getActivePath(ServiceKey key, String methodId, String appCode) {
		return getServicePath(key) + "/" + "methods" + "/" + methodId + "/" + "consumers" + "/" + appCode
				+ "/" + "activeLimit";
	}

	public static String getAccessTokenPath(ServiceKey key, String methodId, String appCode) {
		return getServicePath(key) + "/" + "methods" + "/" + methodId + "/" + "consumers" + "/" + appCode
				+ "/" + "token";
	}

	public static String getMICOptionsPath(ServiceKey key, String methodId, String appCode) {
		return getServicePath(key) + "/" + "methods" + "/" + methodId + "/" + "consumers" + "/" + appCode
				+ "/" + "option";
	}

	public static String getAppPath(String appCode) {
		return APPS + "/" + appCode;
	}

	public static String getAppConfigsPath(String appCode) {
		return APPS + "/" + appCode + "/" + "configs";
	}

	public static String getCommunicationsPath(String appCode) {
		return APPS + "/" + appCode + "/" + "commus";
	}

	public static String getCTGPath(String appCode) {
		return APPS + "/" + appCode + "/" + "ctg";
	}

	/**
	 * An empty impl code maps to the "default" implementation node.
	 */
	public static String getServicePath(ServiceKey key) {
		return SERVICES + "/" + key.getContract()
				+ "/" + "impls" + "/" + (StringUtils.isEmpty(key.getImplCode()) ? "default" : key.getImplCode());
	}

	/**
	 * Shared by every repository: empty or missing bytes become null, and other bytes are read
	 * with the JDK serializer and cast unchecked, so a wrong type shows up only where the result
	 * is used.
	 */
	public static class ObjectDeserializer<T> implements Deserializer<T> {
		public T deserialize(byte[] data) {
			if ((data == null) || (data.length == 0)) {
				return null;
			}
			try {
				ByteArrayInputStream stream = new ByteArrayInputStream(data);
				Object obj = ZKModelRepository.SERIALIZER.deserialize(stream);
				return (T) obj;
			} catch (Exception e) {
				throw new RSFException("deserialize error.", e);
			}
		}
	}

	/**
	 * Strings are written as UTF-8 bytes so a string node can be read back as text; any other
	 * object goes through the JDK serializer. Null returns null, and an IOException becomes
	 * RSFException.
	 */
	public static byte[] serialize(Object object) {
		if (object == null) {
			return null;
		}
		try {
			if ((object instanceof String)) {
				return ((String) object).getBytes("UTF-8");
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			SERIALIZER.serialize(baos, object);
			return baos.toByteArray();
		} catch (IOException e) {
			throw new RSFException("", e);
		}
	}

	/**
	 * A missing file throws IOException, which the callers treat as a failed fallback; an empty
	 * file is deserialized, so ObjectDeserializer returns null for it.
	 */
	public <T> T loadObjectFromLocal(String path, Deserializer<T> deserializer) throws Exception {
		String appCode = this.scmClient.getAppCode();
		String scmServer = this.scmConfiguration.getScmServer();
		String filePath = getLocalFilePath(appCode, scmServer, path);
		File file = new File(filePath);
		if (!file.exists()) {
			throw new IOException("LocalFile " + filePath + " is not exist.");
		}
		FileInputStream in = new FileInputStream(file);
		byte[] bytes = FileCopyUtils.copyToByteArray(in);
		return deserializer.deserialize(bytes);
	}

	/**
	 * Creates the file even for a null object, but writes only non-null data, so a null value
	 * leaves any earlier contents in place. IO failures are logged, never thrown, so saving never
	 * breaks a sync or a watcher callback.
	 */
	public <T> void saveObjectToLocal(String path, T object) {
		String appCode = this.scmClient.getAppCode();
		String scmServer = this.scmConfiguration.getScmServer();
		String filePath = getLocalFilePath(appCode, scmServer, path);
		File file = new File(filePath);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			if (object != null) {
				byte[] bytes = serialize(object);
				FileCopyUtils.copy(bytes, file);
			}
		} catch (IOException ex) {
			logger.error("Exception when save object to local.", ex);
		}
	}

	/**
	 * Hashes the app code, SCM server, server name and path suffix together, so different apps,
	 * servers or hosts sharing a home directory get different files, all placed directly in
	 * user.home.
	 */
	private static String getLocalFilePath(String appCode, String scmServer, String path) {
		String md5 = MD5Utils.getMD5(appCode + "-" + scmServer + FILE_SEPARATOR + ServerNameGetter.getServerName()
				+ FILE_SEPARATOR + path);
		return System.getProperty("user.home") + "/" + StringFilter(md5);
	}

	/**
	 * Strips the listed punctuation and trims the result, leaving the hash text usable as a file
	 * name.
	 */
	private static String StringFilter(String str) throws PatternSyntaxException {
		String regEx = "[`~!@#$%^&*()+=|{}':;',//[//].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}

	/**
	 * Map-based counterpart of DataPair; data and initialized are volatile because watcher threads
	 * write them while holders read them.
	 */
	private class CommunicationPair {
		private ZkMap<Communication> map;
		private volatile Map<String, Communication> data;
		private volatile boolean initialized = false;

		private CommunicationPair() {
		}
	}

	/**
	 * T is the node's deserialized type and V the stored type; with no transformer they are the
	 * same object.
	 */
	private static class DataPair<T, V> {
		private ZkNode<T> node;
		private volatile V data;
		private volatile boolean initialized = false;

		private DataPair() {
		}
	}

	/**
	 * Converts node data into the stored type; every caller in this class passes null.
	 */
	private abstract static class Transformer<T, V> {
		abstract V transform(T data);
	}

	/**
	 * Creates and caches a watched pair for key. The unlocked get serves the cached case, and the
	 * re-check inside synchronized(metadataMap) lets only one thread build and register a pair.
	 */
	private <T, V, U> ZKModelRepository.DataPair<T, V> getDataPair(U key, String zkPath, String localPathSuffix,
			Deserializer<T> deserializer, ZKModelRepository.Transformer<T, V> transformer,
			Map<U, ZKModelRepository.DataPair<T, V>> metadataMap) {
		ZKModelRepository.DataPair<T, V> metadata = metadataMap.get(key);
		if (metadata == null) {
			synchronized (metadataMap) {
				metadata = metadataMap.get(key);
				if (metadata == null) {
					metadata = new ZKModelRepository.DataPair();
					// The flags are passed through to ZkNode unchanged.
					metadata.node = new ZkNode(this.zkClient, zkPath, deserializer, true, false, true);
					T nodeData = null;
					try {
						metadata.node.sync(false);
						nodeData = metadata.node.getData();
						metadata.data = (transformer == null ? (V) nodeData : transformer.transform(nodeData));
						metadata.initialized = true;
						// The raw node value, not the transformed one, is saved, so
						// loadObjectFromLocal can read it back with the same deserializer.
						saveObjectToLocal(localPathSuffix, nodeData);
					} catch (DataException de) {
						logger.warn("Sync " + key + " fail, will try load from local file.", de);
						try {
							nodeData = loadObjectFromLocal(localPathSuffix, deserializer);
							metadata.data = (transformer == null ? (V) nodeData : transformer.transform(nodeData));
							metadata.initialized = true;
						} catch (Exception e) {
							// With both sources failed the pair stays uninitialized, and holders
							// throw "Sync fail." until the node changes.
							ZKModelRepository.logger.error("Exception when Load " + key
									+ " from local file,Sync fail.", e);
						}
					} finally {
						final ZKModelRepository.DataPair<T, V> fMetadata = metadata;
						// The expected value is the data just loaded, so the watcher reports only
						// changes made after this point.
						metadata.node.monitor(!metadata.initialized ? null : nodeData, new DataListener<T>() {
							public void dataChanged(T oldData, T newData) {
								if ((!fMetadata.initialized) || (!ZKModelRepository.this._equals(oldData, newData))) {
									fMetadata.data = (transformer == null ? (V) newData : transformer.transform(newData));
									fMetadata.initialized = true;
									saveObjectToLocal(localPathSuffix, newData);
								}
							}
						}, true);
						// Runs in finally, so even a pair whose sync and local load both failed is
						// cached and watched rather than rebuilt on the next call.
						metadataMap.put(key, metadata);

					}
				}
			}
		}
		return metadata;
	}

	/**
	 * Null-aware equality: two nulls are equal, null against a value is not, otherwise
	 * data1.equals decides.
	 */
	protected <T> boolean _equals(T data1, T data2) {
		if (data1 == null) {
			if (data2 != null) {
				return false;
			}
		} else if (!data1.equals(data2)) {
			return false;
		}
		return true;
	}

	public ValueHolder<HostWeights> getHostWeights(String appCode) {
		String node = getHostWeightsPath(appCode);
		String pathSuffix = "hostWeights-" + appCode;
		final ZKModelRepository.DataPair<HostWeights, HostWeights> pair = getDataPair(appCode, node, pathSuffix,
				hostWeightsDeserializer, null, this.hostWeightsPairs);
		return new ValueHolder<HostWeights>() {
			public HostWeights get() throws RepositoryException {
				if (!pair.initialized) {
					throw new RepositoryException("Sync fail.");
				}
				return pair.data;
			}
		};
	}

	/**
	 * Shares the cached pair with getHostWeights, adding a listener that receives the app code
	 * with old and new weights.
	 */
	public void monitorHostWeights(String appCode, HostWeights expect, final HostWeightsListener listener) {
		String node = getHostWeightsPath(appCode);
		String pathSuffix = "hostWeights-" + appCode;
		final String fAppCode = appCode;
		ZKModelRepository.DataPair<HostWeights, HostWeights> pair = getDataPair(fAppCode, node,
				pathSuffix, hostWeightsDeserializer, null, this.hostWeightsPairs);
		pair.node.monitor(expect, new DataListener<HostWeights>() {
			public void dataChanged(HostWeights oldData, HostWeights newData) {
				ZKModelRepository.logger.info("HostWeights of app " + fAppCode + " changed,old is {},new is {}.",
						oldData, newData);
				listener.onChanged(fAppCode, oldData, newData);
			}
		});
	}

	public static String getHostWeightsPath(String appCode) {
		return APPS + "/" + appCode + "/" + "hostWeights";
	}
}
