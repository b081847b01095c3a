/*
 * Strategy that turns an invocation and its context into a ProviderQualification; implementations
 * shown here may return null.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.Invocation;

public interface ProviderQualifier {
    ProviderQualification qualify(Invocation invocation, QualifyContext context);
}
