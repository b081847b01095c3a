/*
 * Callback invoked when a ProviderChecker's check period has expired.
 */
package com.mivaro.rsf.discovery;

public interface CheckExpiredListener {

    void onExpired(ProviderChecker providerChecker);

}
