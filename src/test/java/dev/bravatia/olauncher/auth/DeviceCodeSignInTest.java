/*
 * Runs a device-code sign-in from start to end. The launcher's loginDevice runs in the background
 * while the test waits for the DeviceCodeDialog window and reads its code and link through
 * StandIns.copy with the "Copy Code" and "Copy Link" labels. Requesting the link with that code
 * approves the account Alex. The login future must then finish within four seconds with Alex's
 * profile, user id and online play.
 */
package dev.bravatia.olauncher.auth;

import static dev.bravatia.olauncher.StandIns.awaitWindow;
import static dev.bravatia.olauncher.StandIns.background;
import static dev.bravatia.olauncher.StandIns.copy;
import static dev.bravatia.olauncher.StandIns.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bravatia.olauncher.StandIns;
import dev.bravatia.olauncher.auth.ui.DeviceCodeDialog;
import dev.bravatia.olauncher.example.ExampleLauncher;

import java.io.File;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeviceCodeSignInTest {
    @TempDir
    File workDir;

    @Test
    void signsInOnceTheCodeIsApproved() throws Exception {
        StandIns.start();
        ExampleLauncher launcher = new ExampleLauncher(workDir);
        // loginDevice only returns once sign-in ends, so it runs on another thread while the test
        // works the dialog.
        Future<MicrosoftUserAuthentication> login = background(launcher::loginDevice);
        DeviceCodeDialog dialog = awaitWindow(DeviceCodeDialog.class);
        String code = copy(dialog, "Copy Code");
        String link = copy(dialog, "Copy Link");

        // The dialog has polled once by now and been told authorization_pending; it keeps polling.
        Thread.sleep(1500);
        // Nothing is approved yet, so the dialog must still be open after the wait; a dialog that
        // closed on a pending answer fails here.
        assertTrue(dialog.isShowing());
        // This request approves the code for Alex, and the reply must start with "Signed in as
        // Alex".
        assertTrue(get(link + "?code=" + code + "&account=Alex").startsWith("Signed in as Alex"));

        // Within a poll or two of the approval: the dialog doesn't wait on its own poll to close.
        MicrosoftUserAuthentication auth = login.get(4, TimeUnit.SECONDS);
        assertEquals("Alex", auth.getSelectedProfile().getName());
        assertEquals("9c8b7a6f5e4d4c3ba291807f6e5d4c3b", auth.getUserID());
        assertTrue(auth.canPlayOnline());
    }
}
