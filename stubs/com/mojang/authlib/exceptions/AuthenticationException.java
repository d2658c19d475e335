// Stand-in for the sign-in library's AuthenticationException (com.mojang.authlib.exceptions), written from its callers here.
package com.mojang.authlib.exceptions;

/**
 * Lacks the library's no-argument constructor.
 */
public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }
}
