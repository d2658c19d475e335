/*
 * Carries the reply fields from starting a device-code login, filled by field name from the
 * reply's snake_case JSON keys and exposed through camel-case getters. A key missing from the
 * reply leaves its field null or zero.
 */
package dev.bravatia.olauncher.auth.responses;

/**
 * Reply to the start of a device-code login; error fields come from MSResponse.
 */
public class MSDeviceCodeResponse extends MSResponse {

    private String device_code;
    private String user_code;
    private String verification_uri;
    private int expires_in;
    private int interval;
    private String message;

    public String getDeviceCode() {
        return this.device_code;
    }

    public String getUserCode() {
        return this.user_code;
    }

    public String getVerificationUri() {
        return this.verification_uri;
    }

    public int getInterval() {
        return this.interval;
    }

    public String getMessage() {
        return this.message;
    }
}
