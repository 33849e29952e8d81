// Stand-in for the bridge SDK: only the members that the modules call.
package com.zoho.selmevel.bridge.sdk.exceptions;

public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;
}
