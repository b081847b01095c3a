/*
 * Handle on an asynchronous call result: check completion, then fetch the value.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.ServiceException;

public interface Future<T> {

    boolean isDone();

    T get() throws ServiceException, RSFException;

}
