/*
 * Poll result of the device-code flow: on success it holds the tokens and their lifetime, while a
 * pending poll uses only the inherited error and the optional interval.
 */
package dev.bravatia.olauncher.auth.responses;

import lombok.Getter;

public class MSDeviceCodeHeartbeatResponse extends MSResponse {

    private String token_type;

    @Getter private String scope;
    private int expires_in;

    private String access_token;
    private String refresh_token;

    /**
     * Boxed so that an absent value stays null, in which case DeviceCodeDialog falls back to the
     * device code's own interval.
     */
    @Getter private Integer interval;

    public String getTokenType() {
        return this.token_type;
    }

    public int getExpiresIn() {
        return this.expires_in;
    }

    public String getAccessToken() {
        return this.access_token;
    }

    public String getRefreshToken() {
        return this.refresh_token;
    }
}
