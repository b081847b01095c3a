/*
 * Describes an HTTP or HTTPS endpoint for remote calls as a URL template, a connect timeout and a
 * flag for skipping server certificate checks. apply fills the {host} and {port} placeholders from
 * a Provider and appends the timeout and flag as the query parameters ct and tac, so one string
 * carries the whole setup. getSchema and isPtoP need url to be set first and throw
 * IllegalStateException otherwise. toJSONObject goes through getSchema, so it fails the same way.
 * equals and hashCode use the same three fields.
 */
package com.mivaro.rsf.protocol.http;

import com.alibaba.fastjson.JSONObject;
import com.mivaro.rsf.model.Protocol;
import com.mivaro.rsf.model.Provider;
import com.mivaro.rsf.util.StringUtils;

import java.io.Serializable;

/**
 * <p>
 * HTTP协议配置
 */
@Deprecated
public class MyProtocol implements Protocol, Serializable {
    private static final long serialVersionUID = 536905487113514569L;

    public static final String HTTP = "http";
    public static final String HTTPS = "https";


    /**
     * true-不验证服务端证书,false-验证服务端证书
     */
    private boolean trustAllCerts = false;

    /**
     * 服务地址，其中的{host}和{port}会被替换为服务端的ip地址和端口号
     */
    private String url;

    /**
     * 建立连接的超时时间(毫秒)
     */
    private int connectTimeout = 5000;

    /**
     * 得到协议，如http
     */
    @Override
    public String getSchema() {
        if (url == null) {
            throw new IllegalStateException("url is null.");
        }
        // HTTPS must be tested first: every https URL also starts with "http", so the reverse
        // order would report http for it. Leading spaces are trimmed away, but the prefix test is
        // case-sensitive.
        if (url.trim().startsWith(HTTPS)) {
            return HTTPS;
        } else if (url.trim().startsWith(HTTP)) {
            return HTTP;
        } else {
            throw new IllegalArgumentException("Invalid url:" + url);
        }
    }

    /**
     * 把服务端的ip地址和端口号加入到url中
     *
     * @param provider 提供ip地址和端口号的服务端
     * @return 完整的url
     */
    @Override
    public String apply(Provider provider) {
        String myUrl = url;
        if (provider != null) {
            myUrl = StringUtils.replace(myUrl, "{host}", provider.getHost());
            myUrl = StringUtils.replace(myUrl, "{port}", String.valueOf(provider.getPort()));
        }
        return myUrl + "?ct=" + connectTimeout + "&tac=" + trustAllCerts;
    }

    @Override
    public String toString() {
        return "HttpProtocol[" + url + "?ct=" + connectTimeout + "&tac=" + trustAllCerts + "]";
    }

    /**
     * 协议是否是点对点方式提供服务，url中含有{host}时为点对点方式
     */
    @Override
    public boolean isPtoP() {
        if (url == null) {
            throw new IllegalStateException("url is null.");
        }
        // Only {host} decides this; a URL with just a {port} placeholder is not point-to-point.
        return url.contains("{host}");
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public boolean isTrustAllCerts() {
        return trustAllCerts;
    }

    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MyProtocol that = (MyProtocol) o;

        if (connectTimeout != that.connectTimeout) return false;
        if (trustAllCerts != that.trustAllCerts) return false;
        // url may be null on either side, and two nulls count as equal.
        if (url != null ? !url.equals(that.url) : that.url != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields that equals compares, so equal objects get equal hash codes.
        int result = (trustAllCerts ? 1 : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + connectTimeout;
        return result;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        // getSchema throws when url is null or has neither prefix, so an unconfigured protocol
        // cannot be turned into JSON.
        jsonObject.put("schema", getSchema());
        jsonObject.put("url", getUrl());
        jsonObject.put("tac", isTrustAllCerts());
        jsonObject.put("ct", getConnectTimeout());
        return jsonObject;
    }
}
