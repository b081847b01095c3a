package com.mivaro.rsf.provider;

import com.mivaro.rsf.RSFException;

public class AnnotationNotFoundException extends RSFException {

    private static final long serialVersionUID = -2256731570046319327L;

    public AnnotationNotFoundException(String message) {
        super(message);
    }
}
