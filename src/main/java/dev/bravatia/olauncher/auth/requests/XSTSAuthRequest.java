/*
 * Request body that exchanges an Xbox Live user token for an XSTS token scoped to the given
 * relying party. The token type is always JWT.
 */
package dev.bravatia.olauncher.auth.requests;

import java.util.Collections;
import java.util.List;

public class XSTSAuthRequest {

    private final TagProperties Properties;
    private final String RelyingParty;
    private final String TokenType;

    public static final String RP_MINECRAFT = "rp://api.minecraftservices.com/";
    public static final String RP_XBL = "http://xboxlive.com";

    /**
     * relyingParty is normally one of the RP_ constants above.
     */
    public XSTSAuthRequest(final String xblToken, final String relyingParty) {
        this.Properties = new TagProperties(xblToken);
        this.RelyingParty = relyingParty;
        this.TokenType = "JWT";
    }

    public static class TagProperties {

        private final String SandboxId;
        private final List<String> UserTokens;

        public TagProperties(final String xblToken) {
            SandboxId = "RETAIL";
            // The one token is wrapped as a single-element, unmodifiable list, and the sandbox is
            // fixed to RETAIL.
            UserTokens = Collections.singletonList(xblToken);
        }
    }
}
