/*
 * Declares how a service provider logs each received request, records request statistics and shuts
 * down.
 */
package com.mivaro.rsf.statistic;

import com.mivaro.rsf.Invocation;

public interface ProviderStatisticService {

  /**
   * 服务提供者记录收到的请求
   */
  void logRequestAtProvider(String spanId, int index, Request request);

  void statRequest(Invocation invocation, Request request);

  void shutdown();

}
