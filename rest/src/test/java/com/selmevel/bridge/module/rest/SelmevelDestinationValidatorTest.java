package com.selmevel.bridge.module.rest;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevel.bridge.module.rest.util.SelmevelDestinationValidator;

import org.junit.jupiter.api.Test;

/** The allow-list rules; the surefire settings add localhost, .example.test and *.wild.test. */
class SelmevelDestinationValidatorTest {

    private static boolean allowed(String url) {
        try {
            SelmevelDestinationValidator.validate(url, "test");
            return true;
        } catch (SelmevelDestinationValidator.DestinationNotAllowedException e) {
            return false;
        }
    }

    @Test
    void accountsHostsAreExact() {
        assertTrue(allowed("https://accounts.zoho.com/oauth"));
        assertTrue(allowed("https://ACCOUNTS.ZOHO.COM.AU./oauth"));
        assertFalse(allowed("https://eu.accounts.zoho.eu/"));
        assertFalse(allowed("https://accounts.zoho.org/"));
    }

    @Test
    void selmevelFamiliesIncludeTheirSubdomains() {
        assertTrue(allowed("https://selmevel.com/"));
        assertTrue(allowed("https://www.selmevel.in/path"));
        assertTrue(allowed("https://dev.api.selmevel.com.cn:8443/"));
    }

    @Test
    void lookAlikeHostsAreRefused() {
        assertFalse(allowed("https://selmevel.com.attacker.net/"));
        assertFalse(allowed("https://evilselmevel.com/"));
        assertFalse(allowed("https://selmevel.org/"));
        assertFalse(allowed("https://accounts.zoho.com@attacker.net/"));
    }

    @Test
    void onlyHttpsWithoutUserinfo() {
        assertFalse(allowed("http://selmevel.com/"));
        assertFalse(allowed("ftp://selmevel.com/"));
        assertFalse(allowed("https://user:secret@selmevel.com/"));
        assertFalse(allowed(""));
        assertFalse(allowed("https://bad host/"));
    }

    @Test
    void configuredEntriesAreExactOrWholeDomains() {
        assertTrue(allowed("https://localhost:8443/"));
        assertFalse(allowed("https://sub.localhost/"));
        assertTrue(allowed("https://example.test/"));
        assertTrue(allowed("https://a.b.example.test/"));
        assertTrue(allowed("https://wild.test/"));
        assertTrue(allowed("https://x.wild.test/"));
        assertFalse(allowed("https://notwild.test/"));
    }
}
