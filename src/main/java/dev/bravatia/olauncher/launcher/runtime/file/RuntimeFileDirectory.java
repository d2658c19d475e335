/*
 * Creates a directory entry along with any missing parents; a directory that already exists is
 * left as it is, without error.
 */
package dev.bravatia.olauncher.launcher.runtime.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class RuntimeFileDirectory extends RuntimeFile {
    @Override
    public void create(Path path) throws IOException {
        Files.createDirectories(path);
    }
}
