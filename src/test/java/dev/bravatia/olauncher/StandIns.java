package dev.bravatia.olauncher;

import dev.bravatia.olauncher.auth.MicrosoftUserAuthentication;
import dev.bravatia.olauncher.auth.ui.MSLoginDialog;
import dev.bravatia.olauncher.example.ExampleLauncher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import standin.StandInServers;

/**
 * Test helpers: the stand-in servers in this JVM, and a user who plays the browser and clicks the dialogs.
 */
public final class StandIns {
    /**
     * Guarded by the class lock in start, so the servers start only once per JVM.
     */
    private static boolean started;

    private StandIns() {}

    public static synchronized void start() throws Exception {
        if (!started) {
            new StandInServers(Paths.get("stubs/accounts.json")).start(443, 80, Paths.get("stubs/runtime"));
            started = true;
        }
    }

    public interface Job<T> {
        T call() throws Exception;
    }

    /**
     * Runs the job on a new thread. Any Throwable, errors included, completes the future
     * exceptionally, so a test's get sees it.
     */
    public static <T> Future<T> background(Job<T> job) {
        CompletableFuture<T> future = new CompletableFuture<>();
        new Thread(() -> {
            try {
                future.complete(job.call());
            } catch (Throwable ex) {
                future.completeExceptionally(ex);
            }
        }).start();
        return future;
    }

    /** GET as a browser would (redirects followed); returns the body, or "HTTP <code>" for an error. */
    public static String get(String url) throws Exception {
        // HttpURLConnection follows redirects by default. Reading the code first lets an error be
        // returned instead of thrown by getInputStream.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (conn.getResponseCode() >= 400) {
            return "HTTP " + conn.getResponseCode();
        }
        try (InputStream is = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = is.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Waits for a showing window of the type. */
    public static <T extends Window> T awaitWindow(Class<T> type) throws Exception {
        // 300 tries of 100 ms, so it gives up after about 30 seconds.
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    return type.cast(window);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + type.getSimpleName() + " was shown");
    }

    /** Clicks the button once it is enabled. */
    public static void click(Container window, String text) throws Exception {
        AbstractButton button = find(window, text);
        // Waits up to about 30 seconds, then clicks whether or not the button is enabled.
        for (int i = 0; i < 300 && !button.isEnabled(); i++) {
            Thread.sleep(100);
        }
        // doClick runs on the event thread, as Swing requires, and this waits until it has
        // finished.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /** Clicks a "Copy ..." button and returns what it put on the clipboard. */
    public static String copy(Container window, String text) throws Exception {
        click(window, text);
        // Reads the system clipboard, so the test needs a display, and nothing else may copy at
        // the same time.
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    /**
     * Depth-first through nested containers. Returns the first button whose text matches exactly,
     * or null.
     */
    private static AbstractButton find(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
                return (AbstractButton) component;
            }
            if (component instanceof Container) {
                AbstractButton found = find((Container) component, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Starts the example's browser sign-in, then plays the browser for the account.
     */
    public static Future<MicrosoftUserAuthentication> signIn(ExampleLauncher launcher, String account) throws Exception {
        start();
        // The login blocks waiting for the dialog, so it runs in the background while this thread
        // acts as the browser.
        Future<MicrosoftUserAuthentication> login = background(launcher::loginBrowser);
        pickAccount(account);
        return login;
    }

    /**
     * Plays the browser: opens the sign-in dialog's link and follows the page's link for the account (or "Cancel").
     */
    public static void pickAccount(String account) throws Exception {
        String page = get(copy(awaitWindow(MSLoginDialog.class), "Copy Link"));
        // The account name goes into the pattern unescaped, so it must hold no regex characters.
        // The match is the href whose link text is exactly the name.
        Matcher link = Pattern.compile("href=\"([^\"]+)\">" + account + "<").matcher(page);
        if (!link.find()) {
            throw new AssertionError("No link for " + account + " in " + page);
        }
        get(link.group(1));
    }
}
