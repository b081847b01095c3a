/*
 * Callback whose three handlers ignore the result and both exception types, for callers that must
 * pass a Callback but do not need the outcome.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.ServiceException;

public class EmptyCallback<T> implements Callback<T> {

    @Override
    public void handlerResult(T result) {

    }

    @Override
    public void handlerServiceException(ServiceException serviceException) {

    }

    @Override
    public void handlerRSFException(RSFException rsfException) {

    }

}
