/*
 * Token response carrying an access token and a refresh token, along with the inherited error
 * fields.
 */
package dev.bravatia.olauncher.auth.responses;

public class MSTokenAuthResponse extends MSResponse {

    private String access_token;
    private String refresh_token;

    public String getAccessToken() {
        return this.access_token;
    }

    public String getRefreshToken() {
        return this.refresh_token;
    }
}
