// Stand-in for the bridge SDK: only the members that the modules call.
package com.zoho.selmevel.bridge.sdk.module.rest;

public interface RestServiceModule {

    Class<? extends RestServiceAuthenticator> getServiceAuthenticatorClassInstance();

    String getModuleBasePath();
}
