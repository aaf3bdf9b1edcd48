/*
 * Work run against a bound service, reporting its outcome through the callback.
 */
package com.briridor.virtuososdk.internal.impl.binding;

import com.briridor.virtuososdk.ipc.ReportCallback;

public interface ServiceAction<T> {
    void execute(T service, ReportCallback callback) throws Throwable;
}
