/*
 * Tests how Microsoft accounts persist, both between launchers sharing one work folder and through
 * the saveForStorage and loadFromStorage maps. Each new launcher logs in the accounts signed in
 * earlier, until they are logged out. A stored map logs in with its Minecraft token while that
 * token is usable, and otherwise through the refresh token, which gives fresh tokens. An accounts
 * file holding only a client token yields no accounts.
 */
package dev.bravatia.olauncher.launcher.profile;

import static dev.bravatia.olauncher.StandIns.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.Agent;

import dev.bravatia.olauncher.auth.MicrosoftAuthenticationService;
import dev.bravatia.olauncher.auth.MicrosoftUserAuthentication;
import dev.bravatia.olauncher.example.ExampleLauncher;

import java.io.File;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SavedAccountsTest {
    /**
     * Expected summary line for each saved account, as logInSavedAccounts lists it: name, profile
     * id, user type, then ownership and online play.
     */
    private static final String STEVE = "Steve 5a2e0f3c-1b4d-4e6f-8a9b-0c1d2e3f4a5b MICROSOFT owns the game, can play online";
    /**
     * Guest's profile id is a UUID with zero high bits and 2535400000000123 as its low bits, and
     * its summary name is Player, not Guest.
     */
    private static final String GUEST = "Player " + new UUID(0, 2535400000000123L) + " MICROSOFT demo, can't play online";

    @TempDir
    File workDir;

    private MicrosoftUserAuthentication signInAs(String account) throws Exception {
        return signIn(new ExampleLauncher(workDir), account).get(60, TimeUnit.SECONDS);
    }

    /**
     * Builds the authentication from a fresh service with a random client token, so only the
     * stored map carries the account's state.
     */
    private static MicrosoftUserAuthentication fromStorage(Map<String, Object> stored) {
        MicrosoftUserAuthentication auth = (MicrosoftUserAuthentication)
                new MicrosoftAuthenticationService(Proxy.NO_PROXY, UUID.randomUUID().toString()).createUserAuthentication(Agent.MINECRAFT);
        auth.loadFromStorage(stored);
        return auth;
    }

    @Test
    void savedAccountsLogInAgainInANewLauncherUntilLoggedOut() throws Exception {
        MicrosoftUserAuthentication steve = signInAs("Steve");
        signInAs("Guest");

        ExampleLauncher next = new ExampleLauncher(workDir);
        // Both accounts are logged in again, in the order they were signed in.
        assertEquals(Arrays.asList(STEVE, GUEST), next.logInSavedAccounts());
        // After two sign-ins Guest, the last one, is selected; logging it out leaves Steve, whom
        // the next launcher selects with the same xuid and token.
        next.logOut();
        ExampleLauncher afterGuest = new ExampleLauncher(workDir);
        MicrosoftUserAuthentication selected = afterGuest.selectedAccount();
        assertEquals(steve.getXuid(), selected.getXuid());
        assertEquals(steve.getAuthenticatedToken(), selected.getAuthenticatedToken());
        afterGuest.logOut();
        // Logging out the last account also clears the object handed out earlier: it is neither
        // logged in nor able to log in, and no saved account is left.
        assertFalse(selected.isLoggedIn());
        assertFalse(selected.canLogIn());
        assertTrue(new ExampleLauncher(workDir).logInSavedAccounts().isEmpty());
    }

    @Test
    void logInFromStoredTokens() throws Exception {
        Map<String, Object> stored = signInAs("Alex").saveForStorage();

        MicrosoftUserAuthentication withMinecraftToken = fromStorage(stored);
        // The stored Minecraft token is still usable, so logIn keeps it and leaves the refresh
        // token unchanged.
        withMinecraftToken.logIn();
        assertEquals(stored.get("mojToken"), withMinecraftToken.getAuthenticatedToken());
        assertEquals(stored.get("refreshToken"), withMinecraftToken.saveForStorage().get("refreshToken"));

        Map<String, Object> refreshOnly = new HashMap<>(stored);
        // Expiry dates that cannot be parsed leave only the refresh token usable; the extra pass
        // through saveForStorage checks that this state survives being stored again.
        refreshOnly.put("xboxLiveTokenExpire", "not a date");
        refreshOnly.put("mojTokenExpire", "not a date");
        MicrosoftUserAuthentication withRefreshToken = fromStorage(fromStorage(refreshOnly).saveForStorage());
        assertFalse(withRefreshToken.isLoggedIn());
        withRefreshToken.logIn();
        assertTrue(withRefreshToken.canPlayOnline());
        // A login through the refresh token yields a new Minecraft token and a new refresh token.
        assertNotEquals(stored.get("mojToken"), withRefreshToken.getAuthenticatedToken());
        assertNotEquals(stored.get("refreshToken"), withRefreshToken.saveForStorage().get("refreshToken"));

        Map<String, Object> bothXuids = new HashMap<>(stored);
        // A plain decimal "xuid" entry becomes the low bits of a UUID: "123" gives new UUID(0,
        // 123).
        bothXuids.put("xuid", "123");
        assertEquals(new UUID(0, 123), fromStorage(bothXuids).getXuid());
    }

    @Test
    void accountsFileWithoutAuthenticationDatabaseLoads() throws Exception {
        // An accounts file with a client token but no account data must load without error and log
        // in no one.
        Files.write(new File(workDir, "launcher_accounts.json").toPath(),
                "{\"clientToken\": \"6f1b6b3e-0a52-4c2e-9a41-0b1f6f8a2d11\"}".getBytes(StandardCharsets.UTF_8));
        assertTrue(new ExampleLauncher(workDir).logInSavedAccounts().isEmpty());
    }
}
