/*
 * Base for parsed responses: error and error_description hold OAuth-style errors, XErr and Message
 * hold Xbox-style errors, and subclasses add their own fields.
 */
package dev.bravatia.olauncher.auth.responses;

import lombok.Getter;

public class MSResponse {

    @Getter private String error;

    private String error_description;


    private long XErr;
    private String Message;

    public String getErrorDescription() {
        return this.error_description;
    }

    public long getXError() {
        return this.XErr;
    }

    public String getXMessage() {
        return this.Message;
    }
}
