/*
 * Qualifier that always fails: every qualify call rethrows the same stored RSFException. Its stack
 * trace therefore points to where it was created, not to the current call.
 */
package com.mivaro.rsf.consumer;

import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.RSFException;

public class ScriptCompileFailProviderQualifier implements ProviderQualifier {
    private RSFException compileException;

    public ScriptCompileFailProviderQualifier(RSFException compileException) {
        // Rejecting null here ensures qualify throws the stored exception; throwing a null
        // reference would raise NullPointerException instead.
        if (compileException == null) {
            throw new IllegalArgumentException("Argument is null.");
        }

        this.compileException = compileException;
    }

    @Override
    public ProviderQualification qualify(Invocation invocation, QualifyContext context) {
        throw compileException;
    }
}
