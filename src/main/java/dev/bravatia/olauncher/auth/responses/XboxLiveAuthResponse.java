/*
 * Xbox Live user token with its NotAfter expiry and the user hash from the display claims.
 */
package dev.bravatia.olauncher.auth.responses;

import java.time.Instant;
import java.util.List;

public class XboxLiveAuthResponse extends MSResponse {

    private String Token;

    private Instant NotAfter;
    private TagDisplayClaims DisplayClaims;

    public String getToken() {
        return this.Token;
    }

    /**
     * Reads only the first claim, so the xui list must be present and non-empty, or the call
     * throws.
     */
    public String getUserHash() {
        return this.DisplayClaims.xui.get(0).uhs;
    }

    public Instant getExpireInstant() {
        return this.NotAfter;
    }

    public static class TagDisplayClaims {

        private List<TagUserHashContainer> xui;

        public static class TagUserHashContainer {

            private String uhs;
        }
    }
}
