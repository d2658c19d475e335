/*
 * Gson-populated shapes for one runtime entry of the runtime manifest: download info for its file
 * list, plus its version name and release time.
 */
package dev.bravatia.olauncher.launcher.runtime;

import java.time.Instant;

import lombok.Getter;

import net.minecraft.launcher.updater.DownloadInfo;

public final class RuntimesManifest {
    private RuntimesManifest() {}

    public static class Runtime {
        @Getter private DownloadInfo manifest;
        @Getter private Version version;
    }

    public static class Version {
        @Getter private String name;
        @Getter private Instant released;
    }
}
