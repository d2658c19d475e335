/*
 * Performs the JSON and form-encoded HTTP calls of a sign-in chain against fixed token,
 * authorization and profile endpoints, built on authlib's Yggdrasil service. The typed helpers
 * serialize a body with the shared Gson, pass it to makeRequest together with a mapping function
 * that parses the reply into the requested class. makeRequest opens the connection, adds an
 * optional bearer token and body, and hands over to readResponse, which reads the normal or the
 * error stream and turns failures into authentication exceptions. The nested builders produce
 * form-encoded request bodies.
 */
package dev.bravatia.olauncher.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.authlib.Agent;
import com.mojang.authlib.UserAuthentication;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService;

import dev.bravatia.olauncher.auth.error.ResponseCodeException;
import dev.bravatia.olauncher.auth.responses.MSResponse;
import dev.bravatia.olauncher.util.BetterUUIDTypeAdapter;
import dev.bravatia.olauncher.util.InstantTypeAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MicrosoftAuthenticationService extends YggdrasilAuthenticationService {
    private static final Logger LOGGER;
    public static final URL ROUTE_LOGIN_LIVE_TOKEN;
    public static final URL ROUTE_XBOXLIVE_AUTH;
    public static final URL ROUTE_XBOXLIVE_XSTS;
    public static final URL ROUTE_MINECRAFT_XBOX_LOGIN;
    public static final URL ROUTE_MINECRAFT_PROFILE;
    public static final URL ROUTE_MINECRAFT_PROFILE_SKINS_ACTIVE;
    public static final URL DEVICE_CODE_URL;
    public static final URL DEVICE_CODE_HEARTBEAT_URL;
    public static final URL ENTITLEMENTS_URL;
    /**
     * Holds the project's own adapters, so UUID and Instant fields of request and response classes
     * are converted through them.
     */
    private final Gson gson;

    public MicrosoftAuthenticationService(final Proxy proxy, final String token) {
        super(proxy, token);
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(UUID.class, new BetterUUIDTypeAdapter());
        builder.registerTypeAdapter(Instant.class, new InstantTypeAdapter());
        this.gson = builder.create();
    }

    @Override
    public UserAuthentication createUserAuthentication(final Agent agent) {
        return new MicrosoftUserAuthentication(this, agent);
    }

    /**
     * Collects every byte before decoding, so a multi-byte UTF-8 character split across two
     * 4096-byte reads still decodes correctly; read returns -1 at end of stream, which ends the
     * loop.
     */
    private String readStreamFully(final InputStream is) throws IOException {
        byte[] arr = new byte[4096];
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            int nread;
            while((nread = is.read(arr)) > 0) {
                baos.write(arr, 0, nread);
            }

            return new String(baos.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * getResponseCode sends the request if it has not gone out yet and waits for the status line;
     * code and message are kept for the error path.
     */
    private <T> T readResponse(final HttpURLConnection conn, final Function<String, T> mappingFunc) throws IOException, AuthenticationException {
        LOGGER.debug("[rq {}] Reading response data", conn.getURL());
        int code = conn.getResponseCode();
        String message = conn.getResponseMessage();
        LOGGER.debug("[rq {}] Response is {} {}", conn.getURL(), code, message);

        try {
            // HttpURLConnection throws IOException from getInputStream for status 400 and above,
            // which sends those replies to the error stream below.
            try (InputStream is = conn.getInputStream()) {
                LOGGER.debug("[rq {}] Reading normal stream.", conn.getURL());
                String fullRes = this.readStreamFully(is);
                LOGGER.debug("[rq {}] Returned data ({} characters)", conn.getURL(), fullRes.length());
                return mappingFunc.apply(fullRes);
            }
        } catch (IOException ex) {
            LOGGER.debug("[rq {}] Error reading input stream. Reading error stream instead.", conn.getURL());
            LOGGER.debug(ex);
            // The error stream is null when the reply has no body.
            try (InputStream ierr = conn.getErrorStream()) {
                String fullError = ierr == null ? "" : this.readStreamFully(ierr);
                LOGGER.debug("[rq {}] Returned error data: {}", conn.getURL(), fullError);
                // The error body goes through the same mapping. If it yields an MSResponse, that
                // object is attached to the exception so callers can inspect the server's error
                // fields; an empty body yields none.
                Object res = mappingFunc.apply(fullError);
                // For example, a 400 reply whose body the mapping turns into an MSResponse gives
                // an exception carrying that object together with 400 and its reason phrase; any
                // other mapped type leaves it null.
                throw ResponseCodeException.fill(new ResponseCodeException("Server responded with " + code + " " + message, ex, res instanceof MSResponse ? (MSResponse)res : null), code, message);
            }
        }
    }

    /**
     * Same as the five-argument form without a bearer token.
     */
    public <T> T makeRequest(final URL url, final String data, final String type, final Function<String, T> mappingFunc) throws AuthenticationException {
        return this.makeRequest(url, data, type, null, mappingFunc);
    }

    /**
     * With data null no body is written, so the request keeps whatever method createUrlConnection
     * gave it.
     */
    public <T> T makeRequest(final URL url, final String data, final String type, final String bearer, final Function<String, T> mappingFunc) throws AuthenticationException {
        HttpURLConnection conn = null;

        try {
            conn = this.createUrlConnection(url);
            if (bearer != null) {
                conn.setRequestProperty("Authorization", "Bearer " + bearer);
            }

            if (data != null) {
                byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
                // The length counts UTF-8 bytes, not characters: "é" is one character but two
                // bytes.
                conn.setRequestProperty("Content-Length", "" + dataBytes.length);
                conn.setRequestProperty("Content-Type", type);
                // Once output is enabled and the output stream is requested, HttpURLConnection
                // sends POST if the method was still the default GET.
                conn.setDoOutput(true);
                LOGGER.debug("[rq {}]: Writing POST data ({} bytes)", url, dataBytes.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(dataBytes);
                }
            }

            return this.readResponse(conn, mappingFunc);
        } catch (IOException ex) {
            // Failures while connecting, writing or reading are rethrown as
            // AuthenticationException with the cause kept.
            throw new AuthenticationException("I/O exception for request", ex);
        } finally {
            // Runs on every path, including when readResponse throws.
            if (conn != null) {
                conn.disconnect();
            }

        }
    }

    protected <T> T post(final URL url, final Object body, final Class<T> clazz) throws AuthenticationException {
        return this.makeRequest(url, this.gson.toJson(body), "application/json", (json) -> {
            return this.gson.fromJson(json, clazz);
        });
    }

    /**
     * The caller fills the form through the consumer before the body is built, e.g.
     * fb.append("scope", "a b") sends "scope=a+b".
     */
    protected <T> T postForm(final URL url, final Consumer<MicrosoftAuthenticationService.FormBuilder> formProvider, final Class<T> clazz) throws AuthenticationException {
        MicrosoftAuthenticationService.FormBuilder fb = new MicrosoftAuthenticationService.FormBuilder();
        formProvider.accept(fb);
        return this.makeRequest(url, fb.build(), "application/x-www-form-urlencoded", (json) -> {
            return this.gson.fromJson(json, clazz);
        });
    }

    protected <T> T get(final URL url, final Class<T> clazz) throws AuthenticationException {
        return this.makeRequest(url, null, null, (json) -> {
            return this.gson.fromJson(json, clazz);
        });
    }

    /**
     * Same as get, with the token sent as a bearer Authorization header.
     */
    protected <T> T getAuthenticated(final URL url, final String token, final Class<T> clazz) throws AuthenticationException {
        return this.makeRequest(url, null, null, token, (json) -> {
            return this.gson.fromJson(json, clazz);
        });
    }

    static {
        // Each route is built once when the class loads and stays fixed for the life of the
        // process.
        LOGGER = LogManager.getLogger();
        ROUTE_LOGIN_LIVE_TOKEN = constantURL("https://login.live.com/oauth20_token.srf");
        ROUTE_XBOXLIVE_AUTH = constantURL("https://user.auth.xboxlive.com/user/authenticate");
        ROUTE_XBOXLIVE_XSTS = constantURL("https://xsts.auth.xboxlive.com/xsts/authorize");
        ROUTE_MINECRAFT_XBOX_LOGIN = constantURL("https://api.minecraftservices.com/authentication/login_with_xbox");
        ROUTE_MINECRAFT_PROFILE = constantURL("https://api.minecraftservices.com/minecraft/profile");
        ROUTE_MINECRAFT_PROFILE_SKINS_ACTIVE = constantURL("https://api.minecraftservices.com/minecraft/profile/skins/active");
        DEVICE_CODE_URL = constantURL("https://login.microsoftonline.com/consumers/oauth2/v2.0/devicecode");
        DEVICE_CODE_HEARTBEAT_URL = constantURL("https://login.microsoftonline.com/consumers/oauth2/v2.0/token");
        ENTITLEMENTS_URL = constantURL("https://api.minecraftservices.com/entitlements");
    }

    /**
     * The first pair follows the base directly with no separator, e.g. base "x?" then append("a
     * b", "c") and append("d", "e") give "x?a+b=c&d=e".
     */
    protected static class FormURLEncodedBuilder {
        private final StringBuilder data;
        private boolean firstParam = true;

        public FormURLEncodedBuilder(final String base) {
            this.data = new StringBuilder(base);
        }

        /**
         * Encodes key and value as UTF-8 form data and returns this for chaining.
         */
        public FormURLEncodedBuilder append(final String key, final String val) {
            if (this.firstParam) {
                this.firstParam = false;
            } else {
                this.data.append("&");
            }

            try {
                this.data.append(URLEncoder.encode(key, "UTF-8"));
                this.data.append("=");
                this.data.append(URLEncoder.encode(val, "UTF-8"));
                return this;
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
        }

        public String build() {
            return this.data.toString();
        }
    }

    /**
     * Its constructor and build are private, so only the enclosing service creates one and reads
     * the result, as postForm does.
     */
    public static class FormBuilder {
        private final StringBuilder builder;

        private FormBuilder() {
            this.builder = new StringBuilder();
        }

        /**
         * Writes key and value as given, so the caller must pass text already encoded, since a raw
         * '&' or '=' would split the pair; '&' is added whenever something was written before.
         */
        public void appendNoEncode(final String key, final String value) {
            if (this.builder.length() > 0) {
                this.builder.append('&');
            }

            this.builder.append(key);
            this.builder.append("=");
            this.builder.append(value);
        }

        /**
         * UTF-8 is a charset every Java platform must support, so the undeclared rethrow is not
         * expected to fire.
         */
        @SneakyThrows({UnsupportedEncodingException.class})
        public void append(final String key, final String value) {
            // Both parts are encoded before being written, e.g. append("a&b", "c d") writes
            // "a%26b=c+d".
            this.appendNoEncode(URLEncoder.encode(key, "UTF-8"), URLEncoder.encode(value, "UTF-8"));
        }

        private String build() {
            return this.builder.toString();
        }
    }
}
