// Stand-in for the bridge SDK: only the members that the modules call.
package com.zoho.selmevel.bridge.sdk.module.credential;

public class Credential {

    public enum CredentialType {
        BASIC, SSH, POWERSHELL, ACTIVE_DIRECTORY
    }

    private String apiKey;
    private CredentialType type;
    private String user;
    private String password;

    /**
     * The credential that the bridge keeps under this name; here its API key is the system
     * property bridge.credential.&lt;name&gt;.
     */
    public static Credential getCredentialFromBridge(String name) {
        Credential credential = new Credential();
        credential.apiKey = System.getProperty("bridge.credential." + name);
        return credential;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setBasic(String user, String password) {
        set(CredentialType.BASIC, user, password);
    }

    public void setSSH(String user, String password) {
        set(CredentialType.SSH, user, password);
    }

    public void setPowershell(String user, String password) {
        set(CredentialType.POWERSHELL, user, password);
    }

    public void setActiveDirectory(String user, String password) {
        set(CredentialType.ACTIVE_DIRECTORY, user, password);
    }

    private void set(CredentialType type, String user, String password) {
        this.type = type;
        this.user = user;
        this.password = password;
    }

    public CredentialType getType() {
        return type;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
