// Stand-in for the maker's ZooKeeper wrapper library (not available); implemented over Apache ZooKeeper 3.8.4.
package com.mivaro.framework.zookeeper;

import java.nio.charset.StandardCharsets;

public class ZkConnection {

    /** Digest auth data "user:password", as ZooKeeper.addAuthInfo("digest", ...) takes it. */
    public static byte[] digestCredentials(String user, String password) {
        return (user + ":" + password).getBytes(StandardCharsets.UTF_8);
    }
}
