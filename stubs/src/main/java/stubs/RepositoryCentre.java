// Stand-in for the repository centre behind repository.upload.url (not available): takes the uploads of
// provider/ConfigurationImpl and stores them in the /rsfV1 nodes model/repo/ZKModelRepository reads.
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.mivaro.rsf.model.CommunicationImpl;
import com.mivaro.rsf.model.ServiceImpl;
import com.mivaro.rsf.model.ServiceKey;
import com.mivaro.rsf.model.repo.ZKModelRepository;
import com.mivaro.rsf.util.MD5Utils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Headers: type (commuConfig | appConfig | service), appCode, mac = MD5(body + secret key of the app).
 * Replies "ok" when stored, otherwise the reason.
 */
public class RepositoryCentre implements HttpHandler {

    private static Logger logger = LoggerFactory.getLogger(RepositoryCentre.class);

    private final ZooKeeper zk;
    private final Properties settings;

    public RepositoryCentre(ZooKeeper zk, Properties settings) {
        this.zk = zk;
        this.settings = settings;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String result;
        try {
            result = upload(exchange.getRequestHeaders(), Centre.readBody(exchange));
        } catch (Exception ex) {
            logger.error("Exception when store upload.", ex);
            result = "error: " + ex;
        }
        Centre.reply(exchange, result);
    }

    private String upload(Headers headers, String body) throws Exception {
        String type = headers.getFirst("type");
        String appCode = headers.getFirst("appCode");
        String secretKey = appCode == null ? null : settings.getProperty("secret." + appCode);
        if (secretKey == null) {
            logger.warn("Upload {} from unknown app {} refused.", type, appCode);
            return "unknown app " + appCode;
        }
        if (!MD5Utils.getMD5(body + secretKey).equals(headers.getFirst("mac"))) {
            logger.warn("Upload {} from {} refused: mac does not match.", type, appCode);
            return "mac error";
        }
        if ("commuConfig".equals(type)) {
            // a JSON array of Communication.toJSONObject(), one child node per communication name
            JSONArray array = JSON.parseArray(body);
            for (int i = 0; i < array.size(); i++) {
                CommunicationImpl commu = JSON.parseObject(array.getJSONObject(i).toJSONString(), CommunicationImpl.class);
                Centre.write(zk, ZKModelRepository.getCommunicationsPath(appCode) + "/" + commu.getName(),
                        ZKModelRepository.serialize(commu));
            }
        } else if ("appConfig".equals(type)) {
            // a JSON object such as {"poolSize":"200"}, merged into the properties text of the configs node
            String path = ZKModelRepository.getAppConfigsPath(appCode);
            Properties configs = new Properties();
            byte[] old = Centre.read(zk, path);
            if (old != null) {
                configs.load(new StringReader(new String(old, "UTF-8")));
            }
            for (Map.Entry<String, Object> entry : JSON.parseObject(body).entrySet()) {
                configs.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
            }
            StringBuilder text = new StringBuilder();
            for (String key : new TreeSet<String>(configs.stringPropertyNames())) {
                text.append(key).append('=').append(configs.getProperty(key)).append('\n');
            }
            Centre.write(zk, path, text.toString().getBytes("UTF-8"));
        } else if ("service".equals(type)) {
            // one Service.toJSONObject()
            ServiceImpl service = JSON.parseObject(body, ServiceImpl.class);
            Centre.write(zk, ZKModelRepository.getServicePath(new ServiceKey(service.getContractStr(), service.getImplCode())),
                    ZKModelRepository.serialize(service));
        } else {
            logger.warn("Upload of unknown type {} from {} refused.", type, appCode);
            return "unknown type " + type;
        }
        logger.info("Stored upload {} from {}: {}", type, appCode, body);
        return "ok";
    }
}
