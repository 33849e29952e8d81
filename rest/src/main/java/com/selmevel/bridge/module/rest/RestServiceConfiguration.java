/*
 * Plugs the rest module into the bridge SDK by naming RestModuleAuthenticator as the class that
 * authenticates its requests and serving the module under the base path api_v1.
 */
package com.selmevel.bridge.module.rest;

import com.selmevel.bridge.module.rest.authenticator.RestModuleAuthenticator;
import com.zoho.selmevel.bridge.sdk.module.rest.RestServiceAuthenticator;
import com.zoho.selmevel.bridge.sdk.module.rest.RestServiceModule;

public class RestServiceConfiguration implements RestServiceModule
{

	@Override
	public Class<? extends RestServiceAuthenticator> getServiceAuthenticatorClassInstance()
	{

		return RestModuleAuthenticator.class;
	}

	@Override
	public String getModuleBasePath()
	{

		return "api_v1";
	}

}
