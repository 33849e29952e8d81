// Stand-in for the bridge SDK: only the members that the modules call.
package com.zoho.selmevel.bridge.sdk.module.credential;

import com.zoho.selmevel.bridge.sdk.exceptions.ValidationException;

import org.json.JSONObject;

public interface CredentialModule {

    Credential getCredential(String credentialId, Credential.CredentialType credentialType, JSONObject searchParams) throws ValidationException;
}
