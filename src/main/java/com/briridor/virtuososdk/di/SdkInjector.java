/*
 * Declares the injection entry points that SDK objects call to have their fields filled;
 * SdkInjectorImpl implements each one by writing fields through setter classes. SdkState and
 * SdkHolder call their methods from their own constructors, so injection happens during
 * construction.
 */
package com.briridor.virtuososdk.di;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.impl.workmanager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoService;

/**
 * Interface to inject holder classes and other dependencies as required by the SDK.
 **/
public interface SdkInjector {
    void injectWorker(VirtuosoBaseWorker virtuosoBaseWorker);

    void injectSdkState(SdkState sdkState);
    void injectHolder(SdkHolder sdkHolder);

    void injectContentBox(VirtuosoContentBox virtuosoContentBox);

    void injectHttpService(VirtuosoClientHTTPService virtuosoClientHTTPService);
    void injectService(VirtuosoService virtuosoService);
}
