package com.mivaro.rsf.model.repo;

import com.mivaro.rsf.RSFException;

/**
 * ZooKeeper和本地缓存都取不到数据。
 */
public class RepositoryException extends RSFException {

    private static final long serialVersionUID = 6523384095217906630L;

    public RepositoryException(String message) {
        super(message);
    }
}
