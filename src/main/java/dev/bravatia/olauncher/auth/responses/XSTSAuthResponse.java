/*
 * XSTS result holding the token and the xui display claims from which the user hash and XID are
 * read.
 */
package dev.bravatia.olauncher.auth.responses;

import java.util.List;

public class XSTSAuthResponse extends MSResponse {

    private String Token;
    private TagDisplayClaims DisplayClaims;

    public String getToken() {
        return this.Token;
    }

    /**
     * Scans the claims in order and returns the first non-null uhs, or null if none has one;
     * DisplayClaims and its list must be present, or a NullPointerException is thrown.
     */
    public String getUserHash() {
        for (TagDisplayClaims.TagDisplayClaim claim : this.DisplayClaims.xui) {
            if (claim.uhs != null) {
                return claim.uhs;
            }
        }
        return null;
    }

    /**
     * Same scan as getUserHash but for xid, so the hash and the XID may come from different
     * claims.
     */
    public String getXID() {
        for (TagDisplayClaims.TagDisplayClaim claim : this.DisplayClaims.xui) {
            if (claim.xid != null) {
                return claim.xid;
            }
        }
        return null;
    }

    public static class TagDisplayClaims {

        private List<TagDisplayClaim> xui;

        public static class TagDisplayClaim {

            private String uhs;
            private String xid;
        }
    }
}
