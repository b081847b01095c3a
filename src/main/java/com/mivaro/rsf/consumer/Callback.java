package com.mivaro.rsf.consumer;

import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.ServiceException;

/**
 * Business exceptions from the provider and framework errors arrive through separate handlers.
 */
public interface Callback<T> {

	/**
	 * 处理调用结果
	 * 
	 * @param result
	 */
	void handlerResult(T result);

	/**
	 * 处理业务异常
	 * 
	 * @param ex
	 */
	void handlerServiceException(ServiceException ex);

	/**
	 * 处理RSF框架异常
	 * 
	 * @param ex
	 */
	void handlerRSFException(RSFException ex);
}
