/*
 * Request body for the first Xbox Live step, which sends the sign-in access token as an RPS ticket
 * to the fixed user-authentication relying party.
 */
package dev.bravatia.olauncher.auth.requests;

public class XboxLiveAuthRequest {

    private final TagProperties Properties;
    private final String RelyingParty;
    private final String TokenType;

    public XboxLiveAuthRequest(final String accessToken, boolean devicePasswordHack) {
        this.Properties = new TagProperties(accessToken, devicePasswordHack);
        this.RelyingParty = "http://auth.xboxlive.com";
        this.TokenType = "JWT";
    }

    public static class TagProperties {

        private final String AuthMethod;
        private final String SiteName;
        private final String RpsTicket;

        /**
         * Private, so only the outer constructor builds these properties.
         */
        private TagProperties(final String accessToken, boolean devicePasswordHack) {
            this.AuthMethod = "RPS";
            this.SiteName = "user.auth.xboxlive.com";
            // With devicePasswordHack the ticket gets a d= prefix, so token abc is sent as d=abc;
            // otherwise the token is sent unchanged.
            if (devicePasswordHack) {
                this.RpsTicket = "d=" + accessToken;
            }
          else {
                this.RpsTicket = accessToken;
            }
        }
    }
}
