/*
 * Game-services login result: the access token for later calls and expires_in as a long.
 */
package dev.bravatia.olauncher.auth.responses;

public class MinecraftXboxLoginResponse extends MSResponse {

    private String access_token;
    private long expires_in;

    public String getAccessToken() {
        return this.access_token;
    }

    public long getExpiresIn() {
        return this.expires_in;
    }
}
