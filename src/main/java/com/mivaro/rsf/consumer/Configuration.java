/*
 * Loads the consumer's local settings from the classpath resource "rsf.consumer.xml" into a
 * process-wide singleton. The private constructor runs the inner XMLParser, which fills the
 * repository flag, the communications by name, and for each service key its communication name
 * and, for TCP communications, a fixed Provider. A missing file leaves the defaults: repository
 * connection on and empty maps. A malformed file throws during class initialization, so first use
 * fails with ExceptionInInitializerError.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.model.Communication;
import com.mivaro.rsf.model.CommunicationImpl;
import com.mivaro.rsf.model.LoadBalance;
import com.mivaro.rsf.model.LoadBalanceImpl;
import com.mivaro.rsf.model.Protocol;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.model.Serialization;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.protocol.tcp.MyProtocol;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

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

public class Configuration {
	private static final Logger logger = LoggerFactory.getLogger(Configuration.class);
	
	/**
	 * Built when the class is initialised, so the file is read once per class loader.
	 */
	private static Configuration INSTANCE = new Configuration();

	public static Configuration getInstance() {
		return INSTANCE;
	}

	/**
	 * Defaults to true when there is no file or no <repository> element; a <repository> whose
	 * connect attribute is missing or not "true" (any case) sets it to false.
	 */
	private boolean connectWithRepository = true; // 是否连接配置中心
	private Map<String, Communication> localCommuConfig = new HashMap<String, Communication>(); // 本地配置文件中的通信层配置
	private Map<ServiceKey, Provider> localConfigProvider = new HashMap<ServiceKey, Provider>(); // 本地配置文件中配置好provider信息
	private Map<ServiceKey, String> localConfigServiceCommu = new HashMap<ServiceKey, String>(); // 本地配置文件中服务对应的通信配置名

	private Configuration() {
		parseConfigFile();
		if (!connectWithRepository) {
			logger.warn("Current config not connect to center repository.");
		}
	}

	private void parseConfigFile() {
		try {
			// Looked up through the context class loader of whichever thread first initialises
			// this class.
			InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("rsf.consumer.xml");
			if(inputStream == null) {
				logger.warn("Can not open rsf.consumer.xml.");
				return;
			}
			XMLParser xmlParser = new XMLParser();
			xmlParser.parse(inputStream);
		} catch (RSFException ex) {
			// RSFException passes through unchanged, while anything else, such as
			// NumberFormatException or an unknown enum name, is wrapped.
			throw ex;
		} catch (Exception ex) {
			throw new RSFException("Exception:", ex);
		}
	}

	public boolean connectWithRepository() {
		return connectWithRepository;
	}

	/**
	 * Returns the internal map itself, so changes by a caller affect every user of the singleton.
	 */
	protected Map<String, Communication> getLocalCommuConfig() {
		return localCommuConfig;
	}

	public Map<ServiceKey, Provider> getLocalConfigProvider() {
		return localConfigProvider;
	}

	protected Map<ServiceKey, String> getLocalConfigServiceCommu() {
		return localConfigServiceCommu;
	}
	private class XMLParser {

		public void parse(InputStream ins) throws Exception {
		    try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // 禁止加载外部实体
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // Besides external entities, XInclude processing and entity-reference expansion
                // are turned off too.
                dbf.setXIncludeAware(false);
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();// 得到解析器
                Document doc = db.parse(ins);
                XPath xpath = XPathFactory.newInstance().newXPath();
                // //////////处理repository/////////////////

                Node consumer = getNode(xpath, doc, "consumer");
                if (null == consumer) {
                    throw new Exception("Invalid xml format, can't find <consumer> root node!");
                }

                Node repository = getNode(xpath, consumer, "repository");
                if (repository != null) { // repository配置非必需
                    String connect = getString(xpath, repository, "@connect");
                    connectWithRepository = Boolean.valueOf(connect);
                }

                // Providers keyed by communication name, filled only for TCP communications and
                // linked to services further down.
                Map<String, Provider> piMap = new HashMap<String, Provider>();
                // //////////处理Communications/////////////////
                Node coms = getNode(xpath, consumer, "communications");
                if (coms != null) {
                    Map<String, Communication> coms_map = new HashMap<String, Communication>();
                    NodeList coms_list = getList(xpath, coms, "communication");
                    for (int i = 0; i < coms_list.getLength(); i++) {
                        Node com = coms_list.item(i);
                        CommunicationImpl commuImpl = new CommunicationImpl();
                        Protocol protocolImpl = null;
                        // name
                        String name = getString(xpath, com, "@name");
                        if (null == name || "".equals(name.trim())) {
                            throw new Exception("Invalid xml format, can't find communication/name attr!");
                        }
                        // serialization
                        String serialization = getString(xpath, com, "@serialization");
                        if (null == serialization || "".equals(serialization.trim())) {
                            serialization = Serialization.HESSIAN.name();
                        }
                        // valueOf throws IllegalArgumentException for an unknown name; the same
                        // holds for the load-balance type below.
                        Serialization serialization_enum = Serialization.valueOf(serialization);
                        // loadBalance
                        String lbType = getString(xpath, com, "@loadBalance");
                        if (null == lbType || "".equals(lbType.trim())) {
                            lbType = LoadBalance.Type.ROUND_ROBIN.name();
                        }
                        LoadBalance.Type lb_enum = LoadBalance.Type.valueOf(lbType);
                        // 处理protocol
                        String host = getString(xpath, com, "@tcpHost");
                        String port = getString(xpath, com, "@tcpPort");
                        // A communication counts as TCP only when tcpPort is set, and only then is
                        // tcpHost required.
                        if (port != null && !"".equals(port.trim())) {
                            MyProtocol tcpIns = new MyProtocol();
                            tcpIns.setStartingPort(Integer.valueOf(port));
                            protocolImpl = tcpIns;
                            if (host == null || "".equals(host.trim())) {
                                throw new RSFException("Attr tcpHost must specified when use tcp.");
                            }
                            Provider pi = new Provider(tcpIns.getSchema(), host, Integer.valueOf(port), null, null, null, null, -1L);
                            piMap.put(name, pi);
                        } else { // 非tcp协议，等扩展
                            logger.warn("Non-tcp protocol not supported,ignore this config item.");
                        }
                        // Non-TCP communications are left out of coms_map, so any service naming
                        // them fails the lookup below.
                        if (protocolImpl == null) {
                            continue;
                        }
                        commuImpl.setName(name);
                        commuImpl.setProtocol(protocolImpl);
                        commuImpl.setSerialization(serialization_enum);
                        LoadBalance lb = new LoadBalanceImpl(lb_enum);
                        commuImpl.setLoadBalance(lb);
                        coms_map.put(name, commuImpl);
                    }
                    // The whole map is replaced; if two communications share a name, the later one
                    // wins.
                    localCommuConfig = coms_map;
                }

                // //////////专属服务的服务提供者等配置///////////////
                Node serviceConfigs = getNode(xpath, consumer, "services");
                if (serviceConfigs != null) {
                    NodeList service_list = getList(xpath, serviceConfigs, "service");
                    for (int i = 0; i < service_list.getLength(); i++) {
                        Node service = service_list.item(i);
                        // contract
                        String contract = getString(xpath, service, "@contract");
                        if (null == contract || "".equals(contract.trim())) {
                            throw new Exception("Invalid xml format, can't find service/contract attr!");
                        }
                        // implCode
                        String implCode = getString(xpath, service, "@implCode");

                        String comm_name = getString(xpath, service, "@communication");
                        // Depends on communications being parsed first; without a <communications>
                        // element the map is empty and every service fails here, as does a service
                        // whose communication attribute is missing.
                        if (!localCommuConfig.containsKey(comm_name)) {
                            throw new Exception("Invalid xml,can not find communication named " + comm_name);
                        }
                        // implCode is null when the attribute is absent or empty.
                        ServiceKey serviceKey = new ServiceKey(contract, implCode);
                        localConfigServiceCommu.put(serviceKey, comm_name);
                        Provider pi = piMap.get(comm_name);
                        if (pi != null) {
                            localConfigProvider.put(serviceKey, pi);
                        }
                    }
                }
            } finally {
                // The stream is closed whether parsing succeeds or fails; a close error is logged,
                // not thrown.
                try {
                    if (ins != null) {
                        ins.close();
                    }
                } catch (Exception e) {
                    logger.error("Could not close is.", e);
                }
            }
		}
	}

	private static String getString(XPath xpath, Object node, String expression) throws XPathExpressionException {
		String ret = (String) xpath.evaluate(expression, node, XPathConstants.STRING);
		// An XPath STRING result for a missing node is "", so returning null lets callers test
		// absence with one null check; an empty attribute counts as missing, but whitespace is
		// kept for callers to trim.
		return ret == null || "".equals(ret) ? null : ret;
	}

	private static NodeList getList(XPath xpath, Object node, String expression) throws XPathExpressionException {
		return (NodeList) xpath.evaluate(expression, node, XPathConstants.NODESET);
	}

	private static Node getNode(XPath xpath, Object node, String expression) throws XPathExpressionException {
		// Returns the first matching node, or null when there is none.
		return (Node) xpath.evaluate(expression, node, XPathConstants.NODE);
	}

}
