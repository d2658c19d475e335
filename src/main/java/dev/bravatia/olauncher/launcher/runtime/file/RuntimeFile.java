package dev.bravatia.olauncher.launcher.runtime.file;

import java.io.IOException;
import java.nio.file.Path;

/**
 * One entry of a runtime's file list.
 */
public abstract class RuntimeFile {
    /**
     * Creates this entry at the given path.
     */
    public abstract void create(Path path) throws IOException;
}
