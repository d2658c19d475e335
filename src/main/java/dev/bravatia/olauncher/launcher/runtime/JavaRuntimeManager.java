package dev.bravatia.olauncher.launcher.runtime;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.launcher.Http;
import com.mojang.launcher.OperatingSystem;
import com.mojang.launcher.updater.ExceptionalThreadPoolExecutor;
import com.mojang.launcher.updater.download.DownloadJob;
import com.mojang.launcher.updater.download.Downloadable;

import dev.bravatia.olauncher.launcher.runtime.download.RuntimeFileDownloadable;
import dev.bravatia.olauncher.launcher.runtime.file.RuntimeFile;
import dev.bravatia.olauncher.launcher.runtime.file.RuntimeFileFile;
import dev.bravatia.olauncher.launcher.runtime.file.RuntimeFileList;
import dev.bravatia.olauncher.util.DeletingFileVisitor;
import dev.bravatia.olauncher.util.InstantTypeAdapter;
import dev.bravatia.olauncher.util.runtime.RuntimeFileDeserializer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Installs Java runtimes under workDir/olruntime/<platform>/<component>: files in "runtime", a
 * ".version" marker, and an "objects" folder that the downloads use and that is deleted after
 * install.
 */
public class JavaRuntimeManager {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Guarded by refreshingLock; while true, getRuntimes returns an empty list.
     */
    private boolean refreshing = false;
    private final Object refreshingLock = new Object();

    private final URL manifestUrl;
    private final Proxy proxy;
    private final Path runtimesDirectory;
    private final Path platformDirectory;

    private final Gson gson;
    private final String jrePlatformName;
    @Getter
    private final ThreadPoolExecutor executorService;

    /**
     * The currently in-use Runtime manifest. This will be null before the initial download.
     *
     * This manifest maps to a Platform name, which then maps to a list of Runtime objects.
     * These 'children' represent actual Java components. You download the URL inside the object
     * to get a RuntimeFileList document.
     */
    private Map<String, Map<String, List<RuntimesManifest.Runtime>>> manifest;

    public JavaRuntimeManager(URL manifestUrl, Proxy proxy, File workDir) {
        this.manifestUrl = manifestUrl;
        this.proxy = proxy;
        this.runtimesDirectory = workDir.toPath().resolve("olruntime");

        gson = new GsonBuilder()
            .registerTypeAdapter(Instant.class, new InstantTypeAdapter())
            .registerTypeAdapter(RuntimeFile.class, new RuntimeFileDeserializer())
            .create();

        // 64-bit is detected only by "64" in os.arch, e.g. "amd64".
        jrePlatformName = findPlatformName(System.getProperty("os.arch").contains("64"));
        platformDirectory = runtimesDirectory.resolve(jrePlatformName);

        executorService = new ExceptionalThreadPoolExecutor(4, 8, 30L, TimeUnit.SECONDS);
    }

    /**
     * Downloads and updates the manifest to report the currently available Java runtimes.
     */
    public void reloadRuntimes() throws IOException {
        // Set before the download, so readers get an empty list instead of a manifest that is
        // being replaced.
        synchronized (refreshingLock) {
            refreshing = true;
        }
        // refreshing is reset on every exit, so a failed reload leaves readers the previous manifest.
        try {
            manifest = gson.fromJson(
                    Http.performGet(manifestUrl, proxy),
                    new TypeToken<Map<String, Map<String, List<RuntimesManifest.Runtime>>>>(){}.getType()
            );

            LOGGER.info("Your java runtime platform is '" + jrePlatformName + "'.");

            // Only logged; reloading does not fail when the platform is missing.
            if (!manifest.containsKey(jrePlatformName)) {
                LOGGER.error("Your JVM platform (" + jrePlatformName + ") is NOT PRESENT in the runtime manifest! The launcher will now break spectacularly.");
            }

            LOGGER.info("Finished refreshing java runtime list.");
        } finally {
            synchronized (refreshingLock) {
                refreshing = false;
            }
        }
    }

    /**
     * Fetches a list of available Runtime objects.
     * <p>
     * When a refresh is in progress, this will always return
     * an empty list.
     *
     * @param component The Java component to fetch.
     */
    public List<RuntimesManifest.Runtime> getRuntimes(String component) {
        synchronized (refreshingLock) {
            if (refreshing)
                return Collections.emptyList();
        }
        // Requires at least one completed reloadRuntimes, since manifest is null before that. An
        // unknown platform or component gives an empty list.
        List<RuntimesManifest.Runtime> runtimes = manifest.getOrDefault(jrePlatformName, Collections.emptyMap()).get(component);
        if (runtimes == null)
            return Collections.emptyList();
        return Collections.unmodifiableList(runtimes);
    }

    /**
     * Checks if the client will need to download updates for a specific Runtime.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean shouldDownloadRuntime(String component, RuntimesManifest.Runtime runtime) throws IOException {
        Path componentFolder = platformDirectory.resolve(component);

        // No folder or no ".version" marker means the runtime is not installed.
        if (!Files.isDirectory(componentFolder))
            return true;

        Path descPath = componentFolder.resolve(".version");
        if (Files.notExists(descPath))
            return true;

        Instant updateTime;
        String version;
        // Marker format: an 8-byte release time in epoch millis, then the version name as modified
        // UTF-8. It must match what postDownloadRuntime writes.
        try (DataInputStream dis = new DataInputStream(Files.newInputStream(descPath))) {
            updateTime = Instant.ofEpochMilli(dis.readLong());
            version = dis.readUTF();
        }

        // An update is needed if the release is newer or the version name differs.
        return runtime.getVersion().getReleased().isAfter(updateTime) ||
                !runtime.getVersion().getName().equals(version);
    }

    /**
     * Gets the executable path, which should be passed to {@link Runtime#exec}, etc.
     * This works for both the MinecraftJava runtime and the other runtimes.
     * <p>
     * Runtimes should be downloaded before calling this function.
     */
    public Path getJavaExecutable(String component) {
        final Path runtimeDir = platformDirectory.resolve(component).resolve("runtime");
        final OperatingSystem os = OperatingSystem.getCurrentPlatform();

        // This component's executable sits directly in "runtime", not under "bin".
        if (component.equals("minecraft-java-exe")) {
            return runtimeDir.resolve("MinecraftJava.exe");
        } else {
            // javaw.exe runs without a console window.
            if (os == OperatingSystem.WINDOWS) {
                return runtimeDir.resolve("bin").resolve("javaw.exe");
            } else if (os == OperatingSystem.OSX) {
                // macOS runtimes are packaged as a bundle, so java lies inside
                // jre.bundle/Contents/Home.
                return runtimeDir.resolve("jre.bundle")
                        .resolve("Contents")
                        .resolve("Home")
                        .resolve("bin")
                        .resolve("java");
            } else {
                return runtimeDir.resolve("bin").resolve("java");
            }
        }
    }

    /**
     * Deletes a previously-installed runtime.
     */
    public void deleteRuntime(String component) throws IOException {
        Path componentDir = platformDirectory.resolve(component);

        // Nothing is done if the component was never installed.
        if (Files.isDirectory(componentDir)) {
            Files.walkFileTree(componentDir, DeletingFileVisitor.get());
        }
    }

    /**
     * Downloads a runtime manifest for this Runtime object and verifies its SHA-1 hash.
     */
    public RuntimeFileList downloadFileList(String component, RuntimesManifest.Runtime runtime) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) runtime.getManifest().getUrl().openConnection(proxy);

        // Integer division keeps the hundreds digit, so any non-2xx status such as 404 or 301 is
        // rejected.
        if (conn.getResponseCode() / 100 != 2) {
            throw new RuntimeException("Error downloading component manifest '" + component + "': " +
                    "Received response " + conn.getResponseCode() + " " + conn.getResponseMessage());
        }

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }

        RuntimeFileList files;
        // The digest is fed as Gson reads the body, so no second pass is needed.
        try (Reader reader = new BufferedReader(new InputStreamReader(new DigestInputStream(conn.getInputStream(), digest)))) {
            files = gson.fromJson(reader, RuntimeFileList.class);
        }

        // Formats the 160-bit SHA-1 as 40 zero-padded hex digits; signum 1 keeps it non-negative.
        // A digest starting 0x0a still prints a leading "0a".
        String hash = String.format("%1$040x", new BigInteger(1, digest.digest()));
        // On mismatch the parsed list is discarded and an exception is thrown.
        if (!hash.equalsIgnoreCase(runtime.getManifest().getSha1())) {
            throw new RuntimeException("Error downloading component manifest '"+component+"': The manifest hash does not match! " +
                "(Expected "+runtime.getManifest().getSha1()+", got "+hash+")");
        }

        return files;
    }

    /**
     * Creates every entry of the runtime that is not a regular file,
     * before the files themselves are downloaded.
     */
    public void preDownloadRuntime(String component, RuntimesManifest.Runtime runtime, RuntimeFileList files) throws IOException {
        Path componentDir = platformDirectory.resolve(component);
        Path runtimeRootDir = componentDir.resolve("runtime");

        for (Map.Entry<String, RuntimeFile> entry : files.getFiles().entrySet()) {
            // Regular files are queued by downloadRuntime; only other entries are created here.
            if (entry.getValue() instanceof RuntimeFileFile) {
                continue;
            }

            // Rejects entry names that resolve outside the runtime folder.
            entry.getValue().create(resolveInside(runtimeRootDir, entry.getKey()));
        }
    }

    /**
     * Finalizes the runtime and deletes obsolete hashed files.
     */
    public void postDownloadRuntime(String component, RuntimesManifest.Runtime runtime) throws IOException {
        Path componentFolder = platformDirectory.resolve(component);
        Path objectsFolder = componentFolder.resolve("objects");

        Path descPath = componentFolder.resolve(".version");
        if (Files.notExists(descPath)) {
            // Writes the fields shouldDownloadRuntime reads, in the same order.
            try (DataOutputStream dos = new DataOutputStream(Files.newOutputStream(descPath))) {
                dos.writeLong(runtime.getVersion().getReleased().toEpochMilli());
                dos.writeUTF(runtime.getVersion().getName());
            }
        }

        // The "objects" folder is only needed during download and is removed once the runtime is
        // finalised.
        if (Files.isDirectory(objectsFolder)) {
            Files.walkFileTree(objectsFolder, DeletingFileVisitor.get());
        }
    }

    /**
     * Adds one downloadable per regular file to the given job and returns the same job; other
     * entries come from preDownloadRuntime.
     */
    public DownloadJob downloadRuntime(DownloadJob job, String component, RuntimeFileList fileList) {
        Path componentFolder = platformDirectory.resolve(component);
        Path runtimeRoot = componentFolder.resolve("runtime");
        Path objectsRoot = componentFolder.resolve("objects");

        List<Downloadable> downloadables = new LinkedList<>();
        for (Map.Entry<String, RuntimeFile> entry : fileList.getFiles().entrySet()) {
            if (!(entry.getValue() instanceof RuntimeFileFile)) {
                continue;
            }

            RuntimeFileFile file = (RuntimeFileFile)entry.getValue();
            Path path = resolveInside(runtimeRoot, entry.getKey());
            // Entries without a raw download are only logged and are still queued.
            if (file.getRaw() == null) {
                LOGGER.warn(entry.getKey() + " AAAAAAAAa");
            }
            downloadables.add(new RuntimeFileDownloadable(proxy, entry.getKey(), objectsRoot, path, file));
        }

        job.addDownloadables(downloadables);
        return job;
    }

    /**
     * Rejects names that leave base after normalising. With base "/r/runtime", "../x" gives
     * "/r/x", which is rejected.
     */
    private static Path resolveInside(Path base, String name) {
        Path resolved = base.resolve(name);
        if (!resolved.toAbsolutePath().normalize().startsWith(base.toAbsolutePath().normalize())) {
            throw new IllegalArgumentException("Runtime file '" + name + "' lies outside of the runtime directory.");
        }
        return resolved;
    }

    /**
     * Returned names must match platform keys in the runtime manifest. macOS has one key for any
     * bitness, and other systems map to "gamecore".
     */
    private static String findPlatformName(boolean _64bit) {
        switch (OperatingSystem.getCurrentPlatform()) {
            case WINDOWS:
                return _64bit ? "windows-x64" : "windows-x86";
            case OSX:
                return "mac-os";
            case LINUX:
                return _64bit ? "linux" : "linux-i386";
            default:
                return "gamecore";
        }
    }
}
