package com.selmevel.bridge.module.credential;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevel.stub.PamServer;
import com.sun.management.UnixOperatingSystemMXBean;
import com.sun.net.httpserver.HttpServer;
import com.zoho.selmevel.bridge.sdk.module.credential.Credential;
import com.zoho.selmevel.bridge.sdk.module.credential.Credential.CredentialType;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs PAMVault against the PAM stand-in, listening where application.properties points. */
class PAMVaultTest {

    private static HttpServer pamServer;

    @BeforeAll
    static void startPamServer() throws Exception {
        Properties properties = new Properties();
        try (InputStream input = PAMVault.class.getResourceAsStream("/application.properties")) {
            properties.load(input);
        }
        pamServer = PamServer.start(URI.create(properties.getProperty("pam360.server.url")).getPort());
    }

    @AfterAll
    static void stopPamServer() {
        pamServer.stop(0);
    }

    @BeforeEach
    void useServerKey() {
        System.setProperty("bridge.credential.pam_api_key", "local-pam-key");
    }

    private static Credential fetch(CredentialType type, String resource, String account) throws Exception {
        JSONObject searchParams = new JSONObject().put("resource_type", "Windows").put("resource_name", resource)
                .put("account_name", account).put("circuit_id", "circuit-1");
        return new PAMVault().getCredential("credential-1", type, searchParams);
    }

    private static void assertCredential(CredentialType type, String user, String password, Credential credential) {
        assertEquals(type, credential.getType());
        assertEquals(user, credential.getUser());
        assertEquals(password, credential.getPassword());
    }

    @Test
    void basicAndSshGiveAccountAndPassword() throws Exception {
        assertCredential(CredentialType.BASIC, "svc", "Win01-Secret", fetch(CredentialType.BASIC, "win-01", "svc"));
        assertCredential(CredentialType.SSH, "admin", "Web01-Secret", fetch(CredentialType.SSH, "web-01", "admin"));
    }

    @Test
    void powershellPrefixesTheDomainOnlyWhenTheAccountHasOne() throws Exception {
        assertCredential(CredentialType.POWERSHELL, "corp\\svc", "Win01-Secret", fetch(CredentialType.POWERSHELL, "win-01", "svc"));
        assertCredential(CredentialType.POWERSHELL, "admin", "Web01-Secret", fetch(CredentialType.POWERSHELL, "web-01", "admin"));
    }

    @Test
    void activeDirectoryBuildsTheDistinguishedName() throws Exception {
        assertCredential(CredentialType.ACTIVE_DIRECTORY, "CN=svc,CN=Users,DC=corp,DC=com", "Win01-Secret",
                fetch(CredentialType.ACTIVE_DIRECTORY, "win-01", "svc"));
    }

    @Test
    void refusedKeyOrUnknownAccountGivesAnEmptyCredential() throws Exception {
        assertNull(fetch(CredentialType.BASIC, "web-01", "nobody").getType());
        System.setProperty("bridge.credential.pam_api_key", "wrong-key");
        Credential refused = fetch(CredentialType.BASIC, "web-01", "admin");
        assertNull(refused.getUser());
        assertNull(refused.getPassword());
    }

    @Test
    void lookupsCloseTheirConnections() throws Exception {
        UnixOperatingSystemMXBean system = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        fetch(CredentialType.BASIC, "web-01", "admin");
        long openBefore = system.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            fetch(CredentialType.BASIC, "web-01", "admin");
        }
        long opened = system.getOpenFileDescriptorCount() - openBefore;
        assertTrue(opened < 10, opened + " more open files");
    }
}
