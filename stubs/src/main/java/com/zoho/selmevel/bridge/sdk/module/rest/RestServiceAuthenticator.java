// Stand-in for the bridge SDK: only the members that the modules call.
package com.zoho.selmevel.bridge.sdk.module.rest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RestServiceAuthenticator {

    boolean authenticate(HttpServletRequest request, HttpServletResponse response);
}
