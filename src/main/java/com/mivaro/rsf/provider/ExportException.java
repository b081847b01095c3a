package com.mivaro.rsf.provider;

import com.mivaro.rsf.RSFException;

public class ExportException extends RSFException {

    private static final long serialVersionUID = 1416025630815329254L;

    public ExportException(String message) {
        super(message);
    }

    public ExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
