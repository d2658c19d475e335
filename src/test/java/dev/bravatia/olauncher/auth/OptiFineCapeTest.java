/*
 * Checks the OptiFine cape features of a signed-in Microsoft account. Each test signs an account
 * in and reads it back as the selected account of a fresh launcher on the same work folder. Steve
 * has a 64 by 32 cape and a cape editor whose page is refused with HTTP 403 once its s value is
 * altered. Alex has no cape, and Guest is refused the editor with an AuthenticationException.
 */
package dev.bravatia.olauncher.auth;

import static dev.bravatia.olauncher.StandIns.get;
import static dev.bravatia.olauncher.StandIns.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.exceptions.AuthenticationException;

import dev.bravatia.olauncher.example.ExampleLauncher;

import java.io.File;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OptiFineCapeTest {
    @TempDir
    File workDir;

    /**
     * Signs in with one launcher and returns the account that a second launcher on the same folder
     * selects, so the tests see the account as a new launcher finds it; the sign-in may take up to
     * 60 seconds.
     */
    private MicrosoftUserAuthentication signedIn(String account) throws Exception {
        signIn(new ExampleLauncher(workDir), account).get(60, TimeUnit.SECONDS);
        return new ExampleLauncher(workDir).selectedAccount();
    }

    @Test
    void capeAndCapeEditorOfTheSelectedAccount() throws Exception {
        MicrosoftUserAuthentication steve = signedIn("Steve");
        steve.refreshOptiFineCape();
        assertTrue(steve.hasOptiFineCape());
        assertEquals(64, steve.getOptiFineCapeTexture().getWidth());
        assertEquals(32, steve.getOptiFineCapeTexture().getHeight());

        URL editor = steve.createOptiFineCapeEditor();
        // The regex keeps only the text of the page's h1 heading.
        assertEquals("Cape editor for Steve", get(editor.toString()).replaceAll(".*<h1>(.*)</h1>.*", "$1"));
        // With the hex s value replaced by 0 the same link must give HTTP 403, so the editor page
        // depends on that value.
        assertEquals("HTTP 403", get(editor.toString().replaceFirst("s=[0-9a-f]+", "s=0")));
    }

    @Test
    void noCapeAndNoEditorWithoutThem() throws Exception {
        MicrosoftUserAuthentication alex = signedIn("Alex");
        alex.refreshOptiFineCape();
        assertFalse(alex.hasOptiFineCape());

        MicrosoftUserAuthentication guest = signedIn("Guest");
        AuthenticationException refused = assertThrows(AuthenticationException.class, guest::createOptiFineCapeEditor);
        assertEquals("You must be logged in to open the cape editor", refused.getMessage());
    }
}
