// Stand-in for the sign-in library's HttpAuthenticationService (com.mojang.authlib), written from its callers here.
package com.mojang.authlib;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

/**
 * An authentication service that talks HTTP through the launcher's proxy.
 */
public abstract class HttpAuthenticationService {
    private final Proxy proxy;

    protected HttpAuthenticationService(Proxy proxy) {
        this.proxy = proxy;
    }

    /**
     * A URL written in the code, which cannot be malformed.
     */
    public static URL constantURL(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException ex) {
            throw new Error("Couldn't create constant for " + url, ex);
        }
    }

    public Proxy getProxy() {
        return proxy;
    }

    public abstract UserAuthentication createUserAuthentication(Agent agent);

    public HttpURLConnection createUrlConnection(URL url) throws IOException {
        // Sets no timeouts, unlike the library's version, which also turns caching off.
        return (HttpURLConnection) url.openConnection(proxy);
    }
}
