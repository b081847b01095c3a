package com.mivaro.rsf.model;

import com.mivaro.rsf.Invocation;

import java.util.List;

@Deprecated
public interface InvocationProviderQualifier {

    /**
     * Callers pass three lookup keys plus the invocation and get qualifications back.
     */
    public List<Qualification> qualify(String appListKey, String appCodeListKey, String invocationProvidersKey,
            Invocation invocation);
}
