package dev.bravatia.olauncher.launcher.runtime.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class RuntimeFileLink extends RuntimeFile {
    private String target;

    /**
     * Makes the symbolic link, replacing whatever stands at the path.
     */
    @Override
    public void create(Path path) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        Files.deleteIfExists(path);
        Files.createSymbolicLink(path, Paths.get(target));
    }
}
