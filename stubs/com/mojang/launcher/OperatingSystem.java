// Stand-in for the launcher core's OperatingSystem (com.mojang.launcher), written from its callers here.
package com.mojang.launcher;

import java.awt.Desktop;
import java.net.URI;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum OperatingSystem {
    WINDOWS, OSX, LINUX, UNKNOWN;

    private static final Logger LOGGER = LogManager.getLogger();

    public static OperatingSystem getCurrentPlatform() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return WINDOWS;
        } else if (name.contains("mac")) {
            return OSX;
        } else if (name.contains("linux") || name.contains("unix")) {
            return LINUX;
        }
        return UNKNOWN;
    }

    /**
     * Opens the link in the desktop's browser; where there is none, logs it for the user to open.
     */
    public static void openLink(URI link) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(link);
                return;
            }
        } catch (Exception ex) {
            LOGGER.warn("Couldn't open the browser", ex);
        }
        LOGGER.info("Open this link in your browser: {}", link);
    }
}
