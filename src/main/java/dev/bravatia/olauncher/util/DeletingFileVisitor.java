/*
 * A single stateless visitor for Files.walkFileTree that removes a whole tree bottom-up. The walk
 * visits a folder's entries before postVisitDirectory, so each folder is empty by the time it is
 * deleted.
 */
package dev.bravatia.olauncher.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Deletes what it walks: files and links as they are visited, each folder once it is empty.
 */
public final class DeletingFileVisitor extends SimpleFileVisitor<Path> {
    private static final DeletingFileVisitor INSTANCE = new DeletingFileVisitor();

    private DeletingFileVisitor() {}

    public static FileVisitor<Path> get() {
        return INSTANCE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        // The walk does not follow links by default, so a link reaches visitFile and is deleted,
        // not its target.
        Files.delete(file);
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        if (exc != null) {
            // An error while listing the folder is rethrown, since entries may remain and deleting
            // the folder would fail.
            throw exc;
        }
        Files.delete(dir);
        return FileVisitResult.CONTINUE;
    }
}
