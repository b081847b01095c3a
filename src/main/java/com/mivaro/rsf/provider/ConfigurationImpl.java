/*
 * Loads the provider settings from the classpath resource rsf.provider.xml and pushes parts of
 * them to remote repository endpoints. The constructor runs in a fixed order. XML parsing sets the
 * connect and upload flags, the communication map, the pool settings and the duplicate-check path.
 * The upload URL list is then read from global properties, but only when connection is enabled.
 * Finally the communication and app settings are posted. Every upload, including one made by
 * registerService, serializes its data to JSON, signs it with an MD5 of the body plus the SCM
 * secret key, and tries the URLs in shuffled order until one replies "ok".
 */
package com.mivaro.rsf.provider;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mivaro.framework.scm.client.SCMClientImpl;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.model.Communication;
import com.mivaro.rsf.model.CommunicationImpl;
import com.mivaro.rsf.model.LoadBalance;
import com.mivaro.rsf.model.LoadBalanceImpl;
import com.mivaro.rsf.model.Serialization;
import com.mivaro.rsf.model.Service;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.protocol.tcp.MyProtocol;
import com.mivaro.rsf.util.GlobalConfig;
import com.mivaro.rsf.util.HttpClient;
import com.mivaro.rsf.util.MD5Utils;
import com.mivaro.rsf.util.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigurationImpl implements Configuration {

	private static final Logger logger = LoggerFactory.getLogger(ConfigurationImpl.class);

	/**
	 * Defaults to true and can only be turned off by the connect attribute of the repository
	 * element. When false, the upload URL list is never read and both config uploads return early.
	 */
	private boolean connectWithRepository = true;

	/**
	 * Defaults to true and is overridden only by the upload attribute of the repository element.
	 * registerService checks this flag, not connectWithRepository.
	 */
	private boolean upload = true;

	/**
	 * Stays null when connect is false or the repository.upload.url property is empty. A null list
	 * makes every upload path, registerService included, log a warning and return.
	 */
	private String[] uploadUrlList = null;

	/**
	 * Name of the last communication in document order whose default attribute is "true"; a later
	 * one overrides an earlier one. Null if none is marked.
	 */
	private String localConfigServiceDefaultCommu = null;

	// corresponding to <communications> in rsf.provider.xml
	private Map<String, Communication> localCommuConfig = new HashMap<String, Communication>();

	// corresponding to <executorPools> in rsf.provider.xml
	private Map<String, String> localAppConfig = new HashMap<String, String>();

	/**
	 * Keyed by contract string plus impl code, so registering a second service with the same pair
	 * replaces the first.
	 */
	private ConcurrentMap<ServiceKey, Service> localRegisterServices = new ConcurrentHashMap<ServiceKey, Service>();

	/**
	 * Value attribute of the dupInvokeCheckerSedisScmPath element, or null when the element or
	 * attribute is absent; DupInvokeChecker skips creating its Redis client when this is empty.
	 */
	private String dupInvokeCheckerSedisScmPath;

	private SCMClientImpl scmClient = null;

	private GlobalConfig globalConfig = null;

	/**
	 * parseConfigFile must run first because it sets the flags and maps the later steps read, and
	 * parseUploadUrlList must precede both uploads, which return early on a null URL list.
	 */
	public ConfigurationImpl(SCMClientImpl scmClient, GlobalConfig globalConfig) {
		this.scmClient = scmClient;
		this.globalConfig = globalConfig;
		parseConfigFile();
		if (!this.connectWithRepository) {
			logger.warn("Current config not connect to center repository.");
		}
		// 1. get upload url list
		parseUploadUrlList();
		// 2. upload local communication config
		uploadLocalCommuConfig();
		// 3. upload local application config: poolSize etc.
		uploadLocalAppConfig();
	}

	/**
	 * A missing resource is only logged, so every field keeps its default: connect and upload stay
	 * true and the maps stay empty. RSFException is rethrown unchanged, and any other failure is
	 * wrapped in one, so a malformed file aborts construction.
	 */
	private void parseConfigFile() {
		try {
			InputStream inputStream = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream("rsf.provider.xml");
			if (inputStream == null) {
				logger.warn("Can not open rsf.provider.xml.");
				return;
			}
			// parse closes the stream in its finally block, so it is not closed here.
			new XMLParser().parse(inputStream);
		} catch (RSFException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RSFException("Exception:", ex);
		}
	}

	/**
	 * For example, a property value "a,b" yields a two-element list. The list is left null if the
	 * property is missing or empty.
	 */
	private void parseUploadUrlList() {
		// if connect = false,return directly.
		if (!this.connectWithRepository) {
			return;
		}
		Properties properties = globalConfig.parseProperties();
		String value = GlobalConfig.getStringValue(properties, "repository.upload.url", null);
		if (StringUtils.isNotEmpty(value)) {
			this.uploadUrlList = StringUtils.split(value, ",");
		}
	}

	/**
	 * The early returns are checked in order: not connected, nothing parsed, upload disabled, no
	 * URLs. The last one is the only case that is logged.
	 */
	private void uploadLocalCommuConfig() {
		// if connect = false,return directly.
		if (!this.connectWithRepository) {
			return;
		}
		// if localCommuConfig is null or empty,return directly.
		if (localCommuConfig == null || localCommuConfig.isEmpty()) {
			return;
		}
		// if upload = false or uploadUrlList is null or empty,return directly.
		if (!this.upload) {
			return;
		}
		if (this.uploadUrlList == null || this.uploadUrlList.length == 0) {
			logger.warn("uploadUrlList is empty,so cancel upload communication config.");
			return;
		}

		// The body is a JSON array holding one toJSONObject result per parsed communication;
		// HashMap iteration gives no fixed element order.
		JSONArray jsonArray = new JSONArray();
		for (Communication comm : localCommuConfig.values()) {
			jsonArray.add(comm.toJSONObject());
		}
		String body = jsonArray.toJSONString();

		Map<String, String> header = new HashMap<String, String>();
		header.put("appCode", this.scmClient.getAppCode());
		header.put("type", "commuConfig");
		// The MD5 is taken over the exact body string followed by the app's secret key, so any
		// change to the body after this line would invalidate the mac.
		header.put("mac", MD5Utils.getMD5(body + this.scmClient.getSecretKey()));

		List<String> urls = new ArrayList<String>();
		urls.addAll(Arrays.asList(this.uploadUrlList));
		// The array is copied into a list before shuffling, so the field's own order is never
		// changed. The order in which URLs are tried varies from call to call.
		Collections.shuffle(urls);

		// The loop stops at the first URL that answers exactly "ok". Any other reply or an
		// exception moves on to the next URL. If every URL fails, only warnings are logged and
		// construction still completes.
		for (String url : urls) {
			try {
				String result = HttpClient.getResponseViaPost(url, header, body,
						"text/json; charset=UTF-8", 5000, 20000, false);
				if (!"ok".equals(result)) {
					logger.warn("Upload communication to " + url + " fail,result is " + result);
					continue;
				}
				logger.info("Upload communication to " + url + " success.");
				break;
			} catch (Exception ex) {
				logger.warn("Upload communication to " + url + " fail.", ex);
				continue;
			}
		}
	}

	/**
	 * Uses the same guard order, signing and retry loop as uploadLocalCommuConfig. The body here
	 * is a flat JSON object holding only the poolSize and poolQueueSize keys that were found in
	 * the XML.
	 */
	private void uploadLocalAppConfig() {
		// if connect = false,return directly.
		if (!this.connectWithRepository) {
			return;
		}
		// if localAppConfig is null or empty,return directly.
		if (localAppConfig == null || localAppConfig.isEmpty()) {
			return;
		}
		// if upload = false or uploadUrlList is null or empty,return directly.
		if (!this.upload) {
			return;
		}
		if (this.uploadUrlList == null || this.uploadUrlList.length == 0) {
			logger.warn("uploadUrlList is empty,so cancel upload app config.");
			return;
		}
		final JSONObject jsonObject = new JSONObject();
		jsonObject.putAll(localAppConfig);
		String body = jsonObject.toJSONString();

		Map<String, String> header = new HashMap<String, String>();
		header.put("appCode", this.scmClient.getAppCode());
		header.put("type", "appConfig");
		header.put("mac", MD5Utils.getMD5(body + this.scmClient.getSecretKey()));

		List<String> urls = new ArrayList<String>();
		urls.addAll(Arrays.asList(this.uploadUrlList));
		Collections.shuffle(urls);

		for (String url : urls) {
			try {
				String result = HttpClient.getResponseViaPost(url, header, body,
						"text/json; charset=UTF-8", 5000, 20000, false);
				if (!"ok".equals(result)) {
					logger.warn("Upload communication to " + url + " fail,result is " + result);
					continue;
				}
				logger.info("Upload communication to " + url + " success.");
				break;
			} catch (Exception ex) {
				logger.warn("Upload communication to " + url + " fail.", ex);
				continue;
			}
		}
	}

	public boolean connectWithRepository() {
		return this.connectWithRepository;
	}

	/**
	 * The service is stored locally before any check, so it is kept even when this returns false.
	 * The method returns true only when some endpoint replies "ok". With connect false the URL
	 * list stays null, so the method returns false after a warning.
	 */
	public boolean registerService(Service service) {
		// 如果是本地配置服务，也要放入本地service repository
		this.localRegisterServices.put(new ServiceKey(service.getContractStr(), service.getImplCode()), service);
		// if upload = false,return directly
		if (!this.upload) {
			return false;
		}
		// if uploadUrlList is null or empty,return directly.
		if (this.uploadUrlList == null || this.uploadUrlList.length == 0) {
			logger.warn("uploadUrlList is empty,so cancel register " + service.getId() + ".");
			return false;
		}
		String body = service.toJSONObject().toJSONString();

		Map<String, String> header = new HashMap<String, String>();
		header.put("appCode", this.scmClient.getAppCode());
		header.put("type", "service");
		header.put("mac", MD5Utils.getMD5(body + this.scmClient.getSecretKey()));

		List<String> urls = new ArrayList<String>();
		urls.addAll(Arrays.asList(this.uploadUrlList));
		Collections.shuffle(urls);

		for (String url : urls) {
			try {
				String result = HttpClient.getResponseViaPost(url, header, body,
						"text/json; charset=UTF-8", 5000, 20000, false);
				if (!"ok".equals(result)) {
					logger.warn("Upload service to " + url + " fail,result is " + result);
					continue;
				}
				logger.info("Upload service to " + url + " success.");
				return true;
			} catch (Exception ex) {
				logger.warn("Upload service to " + url + " fail.", ex);
				continue;
			}
		}
		return false;
	}

	public String getLocalConfigServiceDefaultCommu() {
		return this.localConfigServiceDefaultCommu;
	}

	/**
	 * Returns the live map rather than a copy; callers in the package can mutate parsed state.
	 */
	protected Map<String, Communication> getLocalCommuConfig() {
		return this.localCommuConfig;
	}

	protected Map<String, String> getLocalAppConfig() {
		return this.localAppConfig;
	}

	public ConcurrentMap<ServiceKey, Service> getLocalRegisterServices() {
		return this.localRegisterServices;
	}

	public String getDupInvokeCheckerSedisScmPath() {
		return dupInvokeCheckerSedisScmPath;
	}

	/************************************************************
	 * Parse <rsf.provider.xml> config file. (start)
	 ************************************************************/
	private class XMLParser {
		/**
		 * Being an inner class, it assigns straight into the enclosing instance's fields, which is
		 * why parseConfigFile must finish before any upload.
		 */
		public void parse(InputStream is) throws Exception {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder dbd = factory.newDocumentBuilder();
				Document doc = dbd.parse(is);
				XPath path = XPathFactory.newInstance().newXPath();
				// The relative path "provider" from the document node selects the root element
				// only if it is named provider; otherwise null is returned and the thrown
				// Exception surfaces as RSFException.
				Node rootN = ConfigurationImpl.getNode(path, doc, "provider");
				if (null == rootN) {
					throw new Exception("Invalid xml format, can't find <provider> root node!");
				}
				Node repositoryNode = ConfigurationImpl.getNode(path, rootN, "repository");
				if (repositoryNode != null) {
					String connectStr = ConfigurationImpl.getString(path, repositoryNode, "@connect");
					if (StringUtils.isNotEmpty(connectStr)) {
						// Boolean.valueOf yields true only for "true" in any case, so a non-empty
						// value such as "yes" or "1" turns the flag off.
						connectWithRepository = Boolean.valueOf(connectStr);
					}
					String uploadStr = ConfigurationImpl.getString(path, repositoryNode, "@upload");
					if (StringUtils.isNotEmpty(uploadStr)) {
						upload = Boolean.valueOf(uploadStr);
					}
				}
				Node dupInvokeCheckerSedisScmPathNode = ConfigurationImpl.getNode(path, rootN,
						"dupInvokeCheckerSedisScmPath");
				if (dupInvokeCheckerSedisScmPathNode != null) {
					dupInvokeCheckerSedisScmPath = ConfigurationImpl.getString(path, dupInvokeCheckerSedisScmPathNode,
							"@value");
				}
				Node commusNode = ConfigurationImpl.getNode(path, rootN, "communications");
				if (commusNode != null) {
					Map<String, Communication> communicationMap = new HashMap<String, Communication>();
					NodeList commuNodeList = ConfigurationImpl.getList(path, commusNode, "communication");
					for (int i = 0; i < commuNodeList.getLength(); i++) {
						Node c = commuNodeList.item(i);
						String name = ConfigurationImpl.getString(path, c, "@name");
						// getString already turns an empty string into null, so the trim check
						// also rejects names that are whitespace only.
						if (null == name || "".equals(name.trim())) {
							throw new Exception("Invalid xml format, can't find communication/name attr!");
						}
						// <communication default="true"></>
						String defaultStr = ConfigurationImpl.getString(path, c, "@default");

						// The value is trimmed before Boolean.valueOf, so " true " marks the entry
						// as default, while a missing attribute or any other value leaves the
						// current default unchanged.
						if (null != defaultStr) {
							if (Boolean.valueOf(defaultStr.trim())) {
								localConfigServiceDefaultCommu = name;
							}
						}

						// <communication serialization="HESSIAN"></>
						String serStr = ConfigurationImpl.getString(path, c, "@serialization");
						if (null == serStr || "".equals(serStr.trim())) {
							serStr = "HESSIAN";
						}
						// The blank check trims, but valueOf receives the raw value. It must
						// exactly match an enum constant name, and an unknown or lower-case name
						// throws IllegalArgumentException, which fails the whole parse.
						Serialization serialization = Serialization.valueOf(serStr);

						// <communication loadBalance="ROUND_ROBIN"></>
						String lbStr = ConfigurationImpl.getString(path, c, "@loadBalance");
						if (null == lbStr || "".equals(lbStr.trim())) {
							lbStr = "ROUND_ROBIN";
						}
						// Same rule as serialization: a missing or blank attribute falls back to
						// ROUND_ROBIN, and any other value must exactly match a LoadBalance.Type
						// constant name.
						LoadBalance.Type lbType = LoadBalance.Type.valueOf(lbStr);

						// <communication tcpPort="88888"></>
						String tcpPortStr = ConfigurationImpl.getString(path, c, "@tcpPort");
						// Only entries with a tcpPort attribute are put into the map; the rest are
						// logged and skipped.
						if (tcpPortStr != null && !"".equals(tcpPortStr.trim())) {
							MyProtocol p = new MyProtocol();
							// Integer.valueOf parses the untrimmed string, e.g. "8080" gives
							// starting port 8080. A non-numeric value throws NumberFormatException
							// and fails the parse.
							p.setStartingPort(Integer.valueOf(tcpPortStr));

							CommunicationImpl commu = new CommunicationImpl();
							commu.setName(name);
							commu.setProtocol(p);
							commu.setSerialization(serialization);
							commu.setLoadBalance(new LoadBalanceImpl(lbType));
							// Two communications with the same name leave only the later one in
							// the map.
							communicationMap.put(name, commu);
						} else {
							// for now only TCP protocol allowed.
							logger.warn("Non-tcp protocol not supported,ignore this config item.");
						}
					}
					// The whole map is replaced only when a communications element exists;
					// otherwise the initial empty map stays and the communication upload is
					// skipped.
					localCommuConfig = communicationMap;
				}
				Node executorPoolsNode = ConfigurationImpl.getNode(path, rootN, "executorPools");
				if (executorPoolsNode != null) {
					// The relative XPath reads the value attribute of a poolSize child element; a
					// missing or blank value adds no key.
					String poolSize = ConfigurationImpl.getString(path, executorPoolsNode, "poolSize/@value");
					if (poolSize != null && !"".equals(poolSize.trim())) {
						localAppConfig.put("poolSize", poolSize);
					}
					String pqSize = ConfigurationImpl.getString(path, executorPoolsNode, "poolQueueSize/@value");
					if (pqSize != null && !"".equals(pqSize.trim())) {
						localAppConfig.put("poolQueueSize", pqSize);
					}
				}
			} finally {
				// Runs whether parsing succeeded or threw, so the classpath stream is always
				// released; a failure to close is only logged.
				try {
					if (is != null) {
						is.close();
					}
				} catch (Exception e) {
					logger.error("Could not close is.", e);
				}
			}
		}
	}

	/**
	 * XPath STRING evaluation returns "" for a missing node or attribute. Mapping that to null
	 * lets callers test absence with a single null check.
	 */
	private static String getString(XPath path, Object node, String expression) throws XPathExpressionException {
		String s = (String) path.evaluate(expression, node, XPathConstants.STRING);
		return (s == null || "".equals(s)) ? null : s;
	}

	private static NodeList getList(XPath path, Object node, String expression) throws XPathExpressionException {
		return (NodeList) path.evaluate(expression, node, XPathConstants.NODESET);
	}

	/**
	 * Returns the first matching node in document order, or null when nothing matches.
	 */
	private static Node getNode(XPath path, Object node, String expression) throws XPathExpressionException {
		return (Node) path.evaluate(expression, node, XPathConstants.NODE);
	}
	/************************************************************
	 * Parse <rsf.provider.xml> config file. (end)
	 ************************************************************/

}
