/*
 * Checks client IP extraction and request limiting on the shared Utility instance, using the
 * settings that TestConfig writes.
 */
package com.eg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client IP behind proxies and the per-IP request limit, with the settings of TestConfig.
 */
class UtilityTest {
    private static Utility utility;

    @BeforeAll
    static void setUp() {
        TestConfig.init();
        utility = Utility.getUtilityInstance();
    }

    @Test
    void takesTheConfiguredAddressOfTheHeaderElseTheRemoteAddress() {
        // With index 1, a three-entry X-Forwarded-For yields its second entry. A value that is not
        // an address, such as unknown, is expected to fall back to the remote address.
        assertEquals("198.51.100.2", utility.getIpFromRequest(
                TestConfig.request("192.0.2.1", "X-Forwarded-For", "198.51.100.1, 198.51.100.2, 198.51.100.3")));
        assertEquals("192.0.2.1", utility.getIpFromRequest(TestConfig.request("192.0.2.1", "X-Forwarded-For", "unknown")));
    }

    @Test
    void refusesAndCountsBlockedClients() {
        long blockedBefore = utility.getBlockedIPCount();
        // The blocked client is refused at once, raising both the total and that client's own
        // count by one.
        assertTrue(utility.isClientCrossedReqLimit(TestConfig.request("203.0.113.9", "X-Other", null)));
        assertEquals(blockedBefore + 1, utility.getBlockedIPCount());
        assertEquals(blockedBefore + 1, utility.getBlockedIPcountMap().get("203.0.113.9"));
    }

    @Test
    void refusesAClientPastTheRequestLimitAndCountsIt() throws InterruptedException {
        // Four requests within one window stay under the limit. After a pause of more than one
        // second, the fifth is expected to be refused.
        for (int i = 0; i < 4; i++) {
            assertFalse(utility.isClientCrossedReqLimit(TestConfig.request("198.51.100.7", "X-Other", null)));
        }
        Thread.sleep(1100);
        assertTrue(utility.isClientCrossedReqLimit(TestConfig.request("198.51.100.7", "X-Other", null)));
        assertEquals(1, utility.getHighContinousRequestCount());
        // The high-request count is expected to reset to 0 once it has been read.
        assertEquals(0, utility.getHighContinousRequestCount());
    }
}
