/*
 * A message-only RSFException subtype, so callers can catch this case separately from other
 * RSFException failures.
 */
package com.mivaro.rsf.model;

import com.mivaro.rsf.RSFException;

public class CommuNotFoundException extends RSFException {

    private static final long serialVersionUID = 3086213408723624113L;

    public CommuNotFoundException(String message) {
        super(message);
    }
}
