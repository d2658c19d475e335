/*
 * Checks the version info built into the launcher against the checkout. It asks git for the HEAD
 * commit and expects the name OLauncher, a version other than ???-dev-???, and a commit id of at
 * least seven characters that starts HEAD. The test needs git on the path and a repository in the
 * working folder.
 */
package dev.bravatia.olauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bravatia.olauncher.launcher.LauncherVersion;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.jupiter.api.Test;

class LauncherVersionTest {
    @Test
    void versionIsMadeFromGit() throws Exception {
        Process git = new ProcessBuilder("git", "rev-parse", "HEAD").start();
        String head = new BufferedReader(new InputStreamReader(git.getInputStream())).readLine();
        String commit = LauncherVersion.getInstance().getCommitId();

        assertEquals("OLauncher", LauncherVersion.getLauncherName());
        assertNotEquals("???-dev-???", LauncherVersion.getVersion());
        assertTrue(commit.length() >= 7 && head.startsWith(commit), commit + " is not HEAD " + head);
        // The check passes when the version contains the commit id or is not a dev version, so
        // only dev versions must name the commit.
        assertTrue(LauncherVersion.getVersion().contains(commit) || !LauncherVersion.getInstance().isDevVersion());
    }
}
