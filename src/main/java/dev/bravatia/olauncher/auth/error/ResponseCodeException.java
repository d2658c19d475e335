/*
 * Authentication failure that carries the parsed error body of a failed request, plus an HTTP
 * status code and message that are set afterwards through fill.
 */
package dev.bravatia.olauncher.auth.error;

import com.mojang.authlib.exceptions.AuthenticationException;

import dev.bravatia.olauncher.auth.responses.MSResponse;

import java.io.IOException;

import lombok.Getter;

@Getter
public class ResponseCodeException extends AuthenticationException {

    /**
     * May be null; DeviceCodeDialog rethrows the exception unchanged when it is.
     */
    private final MSResponse response;

    private int code;
    private String httpMessage;

    /**
     * Mutates and returns the same instance, so it can be used inline in a throw; until then code
     * is 0 and httpMessage is null.
     */
    public static ResponseCodeException fill(ResponseCodeException ex, int code, String message) throws IOException {
        ex.code = code;
        ex.httpMessage = message;
        return ex;
    }

    public ResponseCodeException(String message, MSResponse response) {
        super(message);
        this.response = response;
    }

    public ResponseCodeException(Throwable cause, MSResponse response) {
        super(cause);
        this.response = response;
    }

    public ResponseCodeException(String message, Throwable cause, MSResponse response) {
        super(message, cause);
        this.response = response;
    }
}
