/*
 * Describes the TCP transport: the fixed schema "tcp", a starting port and a connect timeout.
 * apply builds an address from a Provider, so unlike the HTTP variant it takes no URL template.
 * isPtoP always returns true. equals, hashCode and toJSONObject cover startingPort and
 * connectTimeout.
 */
package com.mivaro.rsf.protocol.tcp;

import com.alibaba.fastjson.JSONObject;
import com.mivaro.rsf.model.Protocol;
import com.mivaro.rsf.model.Provider;

import java.io.Serializable;

public class MyProtocol implements Protocol, Serializable {
    public final static String NAME = "tcp";
    private static final long serialVersionUID = -5739799475870162466L;
    public final static int DEFAULT_STARTING_PORT = 8888;

    public int startingPort = DEFAULT_STARTING_PORT;

    /**
     * 建立连接的超时时间(毫秒)
     */
    private int connectTimeout = 5000;

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    @Override
    public String getSchema() {
        return NAME;
    }

    /**
     * 把服务端的ip地址和端口号加入到url中
     *
     * @param provider 提供ip地址和端口号的服务端
     * @return 完整的url
     */
    @Override
    public String apply(Provider provider) {
        return NAME + "://" + provider.getHost() + ":" + provider.getPort() + "?ct=" + connectTimeout;
    }

    @Override
    public String toString() {
        // Prints placeholders because this object holds no address; startingPort is not included.
        return "TcpProtocol[{host}:{port}?ct=" + connectTimeout + "]";
    }

    /**
     * tcp协议总是点对点方式提供服务
     */
    @Override
    public boolean isPtoP() {
        return true;
    }

    public int getStartingPort() {
        return startingPort;
    }

    public void setStartingPort(int startingPort) {
        this.startingPort = startingPort;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MyProtocol that = (MyProtocol) o;

        if (connectTimeout != that.connectTimeout) return false;
        if (startingPort != that.startingPort) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        int result = startingPort;
        result = 31 * result + connectTimeout;
        return result;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("schema", getSchema());
        // The starting port is written under the key "port".
        jsonObject.put("port", getStartingPort());
        jsonObject.put("ct", getConnectTimeout());
        return jsonObject;
    }
}
