/*
 * Declares a single generic entry point that receives the interface name, method, version,
 * arguments and parameter types.
 */
package com.mivaro.rsf.provider;

public interface DynamicService {

	Object service(String interfaceName, String targetMethod, String version, Object[] args, Class<?>[] forms);

}
