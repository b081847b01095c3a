/*
 * Describes one named communication setting: protocol, serialization and load balancing.
 * toJSONObject flattens it to plain values (enum names and the protocol's own JSON), and the
 * nested JsonDeserializer, attached through JSONType, rebuilds an object from that shape, so both
 * must change together. equals and hashCode cover all four fields.
 */
package com.mivaro.rsf.model;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.mivaro.rsf.protocol.tcp.MyProtocol;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Objects;

/**
 * 通信配置。toJSONObject()的结果可用JSON.parseObject(text, CommunicationImpl.class)还原。
 */
@JSONType(deserializer = CommunicationImpl.JsonDeserializer.class)
public class CommunicationImpl implements Communication, Serializable {

    private static final long serialVersionUID = 8815617383315530271L;

    private String name;
    private Protocol protocol;
    private Serialization serialization;
    private LoadBalance loadBalance;

    public CommunicationImpl() {
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    @Override
    public Serialization getSerialization() {
        return serialization;
    }

    public void setSerialization(Serialization serialization) {
        this.serialization = serialization;
    }

    @Override
    public LoadBalance getLoadBalance() {
        return loadBalance;
    }

    public void setLoadBalance(LoadBalance loadBalance) {
        this.loadBalance = loadBalance;
    }

    /**
     * {"name", "serialization", "loadBalance", "protocol": protocol.toJSONObject()}
     */
    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        // Stored as the constant's name, so the deserializer can read it back with
        // Serialization.valueOf.
        jsonObject.put("serialization", serialization == null ? null : serialization.name());
        // Only the load balancer's type is written; the deserializer rebuilds a LoadBalanceImpl
        // from that type alone, so any other state in the LoadBalance object is not carried over.
        jsonObject.put("loadBalance", loadBalance == null ? null : loadBalance.getType().name());
        // The protocol writes its own JSON; the deserializer reads only the schema, port and ct
        // keys from it.
        jsonObject.put("protocol", protocol == null ? null : protocol.toJSONObject());
        return jsonObject;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CommunicationImpl that = (CommunicationImpl) o;
        // Serialization is compared with ==, while the other three fields rely on their own
        // equals.
        return Objects.equals(name, that.name)
                && Objects.equals(protocol, that.protocol)
                && serialization == that.serialization
                && Objects.equals(loadBalance, that.loadBalance);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, protocol, serialization, loadBalance);
    }

    @Override
    public String toString() {
        // toString gives the same JSON text that JsonDeserializer accepts.
        return toJSONObject().toJSONString();
    }

    /**
     * 由toJSONObject()的格式还原，协议只支持tcp。
     */
    public static class JsonDeserializer implements ObjectDeserializer {

        @Override
        @SuppressWarnings("unchecked")
        public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            // Reads the whole object first; a JSON null gives null, not an empty
            // CommunicationImpl.
            JSONObject o = parser.parseObject();
            if (o == null) {
                return null;
            }
            CommunicationImpl commu = new CommunicationImpl();
            commu.setName(o.getString("name"));
            String ser = o.getString("serialization");
            // valueOf throws IllegalArgumentException for an unknown name, so an unrecognized
            // serialization fails the whole parse instead of becoming null.
            commu.setSerialization(ser == null ? null : Serialization.valueOf(ser));
            String lb = o.getString("loadBalance");
            // An unknown load-balance type name also throws from valueOf; a missing key leaves
            // loadBalance null.
            commu.setLoadBalance(lb == null ? null : new LoadBalanceImpl(LoadBalance.Type.valueOf(lb)));
            JSONObject p = o.getJSONObject("protocol");
            // Only a protocol whose schema equals MyProtocol.NAME is rebuilt; any other schema or
            // a missing protocol leaves it null.
            if (p != null && MyProtocol.NAME.equals(p.getString("schema"))) {
                MyProtocol tcp = new MyProtocol();
                // The port goes into startingPort; getIntValue returns 0 for a missing key, so
                // JSON without ct gives a connect timeout of 0.
                tcp.setStartingPort(p.getIntValue("port"));
                tcp.setConnectTimeout(p.getIntValue("ct"));
                commu.setProtocol(tcp);
            }
            return (T) commu;
        }

        @Override
        public int getFastMatchToken() {
            // Tells fastjson that the value must start with an opening brace.
            return JSONToken.LBRACE;
        }
    }
}
