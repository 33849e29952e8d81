/*
 * Authenticator class named by the rest module's configuration; authenticate reads neither the
 * request nor the response and writes nothing to them.
 */
package com.selmevel.bridge.module.rest.authenticator;

import com.zoho.selmevel.bridge.sdk.module.rest.RestServiceAuthenticator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestModuleAuthenticator implements RestServiceAuthenticator
{

	@Override
	public boolean authenticate(HttpServletRequest request, HttpServletResponse response)
	{
		// Every request is accepted
		return true;
	}

}
