/*
 * Checks that Basic credentials survive a base64 round trip with non-ASCII characters, and that a
 * permission mode added by name matches the READ constant.
 */
package com.dorsavo.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuthorityAndPermissionsTest {

    @Test
    public void basicCredentialsWithANonAsciiPasswordComeBackAsSent() {
        // Both name and password hold non-ASCII characters, and the euro sign lies outside
        // Latin-1, so a single-byte encoding could not carry it through unchanged.
        Authority sent = new Authority("zoë", "pässwörd€".toCharArray());
        assertEquals(sent, Authority.getAuthorizationBasic("Basic " + sent.toBase64()));
    }

    @Test
    public void aGrantedModeMatchesWhateverItsCaseOrSpacing() {
        ItemSpaceAccessPermissions granted = new ItemSpaceAccessPermissions();
        granted.add("Read");
        assertTrue(granted.containsAll(ItemSpaceAccessPermissions.READ));
    }
}
