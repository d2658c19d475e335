package dev.bravatia.olauncher.launcher.runtime.file;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import lombok.Getter;

import net.minecraft.launcher.updater.DownloadInfo;

/**
 * A regular file, fetched by a RuntimeFileDownloadable rather than created here.
 */
public class RuntimeFileFile extends RuntimeFile {
    /**
     * Keyed by download kind; only the "raw" one is read here.
     */
    private Map<String, DownloadInfo> downloads;
    @Getter private boolean executable;

    /**
     * The uncompressed download, or null when the entry has none.
     */
    public DownloadInfo getRaw() {
        return downloads == null ? null : downloads.get("raw");
    }

    @Override
    public void create(Path path) throws IOException {
        // Callers must hand file entries to RuntimeFileDownloadable instead of calling this.
        throw new UnsupportedOperationException("Runtime files are downloaded, not created");
    }
}
