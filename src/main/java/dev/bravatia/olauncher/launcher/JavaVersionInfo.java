/*
 * Describes which Java runtime component and major version are needed; DEFAULT names the legacy
 * component at major version 8, and the copy constructor duplicates both fields.
 */
package dev.bravatia.olauncher.launcher;

import lombok.Getter;

@Getter
public class JavaVersionInfo {
    public static final JavaVersionInfo DEFAULT = new JavaVersionInfo();
    static {
        DEFAULT.component = "jre-legacy";
        DEFAULT.majorVersion = 8;
    }

    public JavaVersionInfo() {
    }

    public JavaVersionInfo(JavaVersionInfo other) {
        component = other.component;
        majorVersion = other.majorVersion;
    }

    private String component;
    private int majorVersion;
}
