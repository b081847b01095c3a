/*
 * RSFException subtype that adds no state or constructors; only its type sets it apart.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.RSFException;

public class ExceedActiveLimitException extends RSFException {

    private static final long serialVersionUID = 8928589940251918577L;
    
}
