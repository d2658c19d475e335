/*
 * Makes a symbolic link to the stored target, kept as written so a relative target resolves from
 * the link's folder, after creating missing parent folders.
 */
package dev.bravatia.olauncher.launcher.runtime.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class RuntimeFileLink extends RuntimeFile {
    private String target;

    @Override
    public void create(Path path) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        Files.createSymbolicLink(path, Paths.get(target));
    }
}
