package dev.bravatia.olauncher.launcher.runtime.file;

import java.util.Map;

import lombok.Getter;

/**
 * A runtime's file list: entry name to entry.
 */
public class RuntimeFileList {
    /**
     * Gson fills the map; each value's kind is chosen by RuntimeFileDeserializer.
     */
    @Getter private Map<String, RuntimeFile> files;
}
