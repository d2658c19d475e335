/*
 * Drives the example launcher's browser sign-in from start to finish against local servers, with
 * StandIns acting as the user in the browser and the dialogs. Each sign-in uses a fresh
 * ExampleLauncher on a temporary work folder and runs in the background. The test waits up to 60
 * seconds for the result and unwraps failures from ExecutionException. The cases are a full
 * account, an account without the game, error replies, stray connections to the redirect server,
 * and the retry after a missing profile.
 */
package dev.bravatia.olauncher.auth;

import static dev.bravatia.olauncher.StandIns.awaitWindow;
import static dev.bravatia.olauncher.StandIns.background;
import static dev.bravatia.olauncher.StandIns.click;
import static dev.bravatia.olauncher.StandIns.pickAccount;
import static dev.bravatia.olauncher.StandIns.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.io.ByteStreams;
import com.mojang.authlib.UserType;
import com.sun.net.httpserver.HttpServer;

import dev.bravatia.olauncher.StandIns;
import dev.bravatia.olauncher.auth.error.ResponseCodeException;
import dev.bravatia.olauncher.auth.ui.GameProfileFixDialog;
import dev.bravatia.olauncher.auth.ui.MSLoginDialog;
import dev.bravatia.olauncher.example.ExampleLauncher;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrowserSignInTest {
    @TempDir
    File workDir;

    /**
     * Returns the signed-in account; a failure inside loginBrowser surfaces from get as an
     * ExecutionException.
     */
    private MicrosoftUserAuthentication signInAs(String account) throws Exception {
        return signIn(new ExampleLauncher(workDir), account).get(60, TimeUnit.SECONDS);
    }

    /**
     * Expects the sign-in to fail and returns the exception thrown inside loginBrowser, taken as
     * the cause of the ExecutionException.
     */
    private Throwable failureFor(String account) throws Exception {
        Future<MicrosoftUserAuthentication> login = signIn(new ExampleLauncher(workDir), account);
        return assertThrows(ExecutionException.class, () -> login.get(60, TimeUnit.SECONDS)).getCause();
    }

    @Test
    void signsInThroughTheBrowserDialog() throws Exception {
        MicrosoftUserAuthentication auth = signInAs("Steve");

        UUID id = UUID.fromString("5a2e0f3c-1b4d-4e6f-8a9b-0c1d2e3f4a5b");
        assertEquals("Steve", auth.getSelectedProfile().getName());
        assertEquals(id, auth.getSelectedProfile().getId());
        // The user id is the profile id's 32 hex digits without dashes.
        assertEquals("5a2e0f3c1b4d4e6f8a9b0c1d2e3f4a5b", auth.getUserID());
        assertEquals(UserType.MICROSOFT, auth.getUserType());
        // getXuid is compared with a UUID whose most significant half is zero.
        assertEquals(new UUID(0, 2535412345678901L), auth.getXuid());
        assertTrue(auth.canPlayOnline());
        assertFalse(auth.getSelectedProfile().getProperties().get("textures").isEmpty());
    }

    @Test
    void accountWithoutTheGameGetsTheDemoProfile() throws Exception {
        MicrosoftUserAuthentication auth = signInAs("Guest");

        // A demo account has no selected profile but still has profile info. Its user id is the
        // number in plain hex, and since Long.toHexString writes no leading zeros, that id is
        // shorter than 32 digits.
        assertNull(auth.getSelectedProfile());
        assertFalse(auth.canPlayOnline());
        assertEquals("Player", auth.getProfileInfo().getName());
        assertEquals(new UUID(0, 2535400000000123L), auth.getProfileInfo().getId());
        assertEquals(Long.toHexString(2535400000000123L), auth.getUserID());
    }

    @Test
    void signInFailures() throws Exception {
        // Each account name picks a link on the sign-in page, and each failing sign-in surfaces as
        // the exception message checked here.
        assertEquals("The user has denied access. (access_denied)", failureFor("Cancel").getMessage());
        assertTrue(failureFor("NoXbox").getMessage().startsWith("Account is not on Xbox. 2148916233"));
        assertTrue(failureFor("Minor").getMessage().startsWith("Account is held by a minor outside of a family."));

        // Port 0 picks a free port. A length of -1 sends the 401 with no body, which checks that
        // makeRequest still raises ResponseCodeException with the code when there is no body to
        // parse; json -> json passes the reply through unchanged.
        HttpServer noBody = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noBody.createContext("/", ex -> {
            ex.sendResponseHeaders(401, -1);
            ex.close();
        });
        noBody.start();
        try {
            URL url = new URL("http://127.0.0.1:" + noBody.getAddress().getPort() + "/entitlements");
            MicrosoftAuthenticationService service = new MicrosoftAuthenticationService(Proxy.NO_PROXY, UUID.randomUUID().toString());
            assertEquals(401, assertThrows(ResponseCodeException.class, () -> service.makeRequest(url, null, null, json -> json)).getCode());
        } finally {
            noBody.stop(0);
        }
    }

    @Test
    void otherConnectionsToTheRedirectServerLeaveItListening() throws Exception {
        // The servers are started directly, without signIn, so that the test can open its own
        // connections before choosing an account.
        StandIns.start();
        Future<MicrosoftUserAuthentication> login = background(new ExampleLauncher(workDir)::loginBrowser);
        awaitWindow(MSLoginDialog.class);
        // The idle connection sends nothing. The server must close it so that read returns -1
        // within the ten-second timeout; otherwise a SocketTimeoutException fails the test.
        try (Socket idle = new Socket("localhost", 6183)) {
            idle.setSoTimeout(10000);
            assertEquals(-1, idle.getInputStream().read());
        }
        try (Socket favicon = new Socket("localhost", 6183)) {
            // A request for any other path gets a bare 404. The sign-in still completes
            // afterwards, which shows that neither connection stopped the redirect server.
            favicon.getOutputStream().write("GET /favicon.ico HTTP/1.1\r\nHost: localhost:6183\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            assertEquals("HTTP/1.1 404 Not Found\r\n\r\n", new String(ByteStreams.toByteArray(favicon.getInputStream()), StandardCharsets.UTF_8));
        }

        pickAccount("Steve");
        assertEquals("Steve", login.get(60, TimeUnit.SECONDS).getSelectedProfile().getName());
    }

    @Test
    void missingProfileShowsTheFixDialogThenLogsInAgain() throws Exception {
        Future<MicrosoftUserAuthentication> login = signIn(new ExampleLauncher(workDir), "Newbie");
        GameProfileFixDialog dialog = awaitWindow(GameProfileFixDialog.class);
        // The half-second pause shows that the login is still blocked while the fix dialog is
        // open.
        Thread.sleep(500);
        assertFalse(login.isDone());

        // Retry lets the second login run. The account still has no profile, so the second 404
        // reaches the caller unchanged.
        click(dialog, "Retry");

        Throwable failure = assertThrows(ExecutionException.class, () -> login.get(60, TimeUnit.SECONDS)).getCause();
        assertEquals(404, assertInstanceOf(ResponseCodeException.class, failure).getCode());
    }
}
