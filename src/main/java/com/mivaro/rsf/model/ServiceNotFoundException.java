package com.mivaro.rsf.model;

import com.mivaro.rsf.RSFException;

public class ServiceNotFoundException extends RSFException {

    private static final long serialVersionUID = -4305128795830514629L;

    public ServiceNotFoundException(String message) {
        super(message);
    }
}
