// Stand-in for the bridge SDK: only the members that the modules call.
package com.zoho.selmevel.bridge.sdk.module.rest.constants;

public enum RequestMethod {
    GET, POST, PUT, DELETE
}
