/*
 * Builds the launcher's version description once, at class load, from two git properties resources
 * on the classpath, and shares it as a single instance. If either resource is missing or reading
 * or parsing fails, the failure is logged and a placeholder instance is used instead, so a load
 * failure still leaves an instance to read. toString combines the sanitized tag, a dev marker, the
 * abbreviated commit and a dirty marker, and caches the result.
 */
package dev.bravatia.olauncher.launcher;

import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

import lombok.Getter;
import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An object representing the version of the launcher.
 */
public final class LauncherVersion {
    private static final LauncherVersion INSTANCE;
    @Getter private final String tag;
    @Getter private final String commitId;
    private final String tagSan;
    @Getter private final boolean dirty;
    @Getter private final boolean devVersion;
    /**
     * Filled by the first toString call; every field it reads is final, so the cached text stays
     * valid.
     */
    private transient String toStringCache;

    private static final Logger LOGGER = LogManager.getLogger();

    static {
        LauncherVersion ver = null;
        try {
            ver = loadVersion();
        } catch (Exception ex) {
            LOGGER.warn("Failed to load launcher version.", ex);
            ver = new LauncherVersion();
        } finally {
            // Assigned in finally so the final field is set once on both the success path and the
            // fallback path.
            INSTANCE = ver;
        }
    }

    /**
     * Fetches the launcher version number. It is not guaranteed to be a string of
     * digits.
     */
    public static String getVersion() {
        return getInstance().toString();
    }

    /**
     * Fetches the instance containing the launcher's version info.
     */
    public static LauncherVersion getInstance() {
        return INSTANCE;
    }

    @SneakyThrows
    private static LauncherVersion loadVersion() {
        final Properties innerProps = new Properties();
        final Properties outerProps = new Properties();
        try (InputStream innerIS = LauncherVersion.class.getResourceAsStream("/ver/git-inner.properties");
             InputStream outerIS = LauncherVersion.class.getResourceAsStream("/ver/git-outer.properties")) {
            // A missing resource throws here, and the static initializer catches it and falls back
            // to the placeholder version.
            Objects.requireNonNull(innerIS, "The /ver/git-inner.properties resource was not found. Version information will be missing.");
            Objects.requireNonNull(outerIS, "The /ver/git-outer.properties resource was not found. Version information will be missing.");
            innerProps.load(innerIS);
            outerProps.load(outerIS);
        }
        return new LauncherVersion(innerProps, outerProps);
    }

    private LauncherVersion(Properties inner, Properties outer) {
        tag = outer.getProperty("git.closest.tag.name");
        // Drops a leading 'v', so tag 'v1.2' becomes '1.2'; a missing or empty tag gives '???'.
        if (tag != null && !tag.isEmpty()) {
            if (tag.startsWith("v")) {
                tagSan = tag.substring(1);
            } else {
                tagSan = tag;
            }
        } else {
            tagSan = "???";
        }
        final String dist = outer.getProperty("git.closest.tag.commit.count");
        // Any commit count since the closest tag other than '0' marks a development build, e.g.
        // '3' gives true.
        devVersion = !dist.equals("0");
        // The build counts as dirty if either properties resource reports uncommitted changes.
        dirty = inner.getProperty("git.dirty").equalsIgnoreCase("true") ||
                outer.getProperty("git.dirty").equalsIgnoreCase("true");
        commitId = outer.getProperty("git.commit.id.abbrev"); // this may be confusing when the two commits differ, but it's not important.
    }

    private LauncherVersion() {
        tag = "???";
        tagSan = "???";
        devVersion = true;
        dirty = false;
        commitId = "???"; // toString will return ???-dev-???
    }

    /**
     * Return a string respresentation of the version number.
     */
    public String toString() {
        if (toStringCache != null) {
            return toStringCache;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(tagSan);
        if (devVersion) {
            sb.append("-dev");
        }
        // Example: tag 'v1.2', 3 commits past it, commit 'abc1234', clean gives '1.2-dev-abc1234';
        // at the tag and dirty gives '1.2-abc1234-dirty'; at the tag and clean gives just '1.2'.
        if (devVersion || dirty) {
            sb.append("-");
            sb.append(commitId);
        }
        if (dirty) {
            sb.append("-dirty");
        }
        return toStringCache = sb.toString();
    }

    /**
     * Fetches the launcher name.
     */
    @SuppressWarnings("WeakerAccess")
    public static String getLauncherName() {
        return "OLauncher";
    }
}
