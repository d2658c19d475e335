/*
 * Tests JavaRuntimeManager against a local HTTP mirror. Before each test a small runtime folder is
 * built under mirror/linux/<component> and served through StandInServers, and a manager is pointed
 * at the mirror's all.json with its work folder in the temp directory. The tests cover a full
 * install, its update and deletion, keeping loaded runtimes when a reload fails, and installing
 * through an HTTP proxy. They also check that a changed file list, a changed file and a path
 * leading out of the install folder are refused.
 */
package dev.bravatia.olauncher.launcher.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.GsonBuilder;
import com.mojang.launcher.updater.download.DownloadJob;
import com.sun.net.httpserver.HttpServer;

import dev.bravatia.olauncher.example.ExampleLauncher;
import dev.bravatia.olauncher.launcher.JavaVersionInfo;
import dev.bravatia.olauncher.launcher.runtime.file.RuntimeFile;
import dev.bravatia.olauncher.launcher.runtime.file.RuntimeFileList;
import dev.bravatia.olauncher.util.runtime.RuntimeFileDeserializer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServers;

class JavaRuntimeManagerTest {
    /**
     * The default Java component's name, used as the served folder under mirror/linux and as the
     * install folder under olruntime/linux.
     */
    private static final String COMPONENT = JavaVersionInfo.DEFAULT.getComponent();

    @TempDir
    Path tmp;
    private HttpServer mirror;
    private Path served;
    private JavaRuntimeManager manager;
    private Path installed;

    @BeforeEach
    void serveARuntime() throws IOException {
        served = tmp.resolve("mirror/linux").resolve(COMPONENT);
        // One executable file, one plain file, an empty directory and a relative symlink, so the
        // install can be checked for executable bits, empty folders and links.
        Files.createDirectories(served.resolve("bin"));
        Files.createDirectories(served.resolve("lib/empty"));
        Files.write(served.resolve("bin/java"), "#!/bin/sh\necho java\n".getBytes(StandardCharsets.UTF_8));
        // Setup fails if the file system cannot mark the file executable, since installsTheRuntime
        // checks that bit.
        assertTrue(served.resolve("bin/java").toFile().setExecutable(true));
        Files.write(served.resolve("lib/rt.jar"), "classes".getBytes(StandardCharsets.UTF_8));
        Files.createSymbolicLink(served.resolve("bin/jre"), Paths.get("java"));
        for (int i = 0; i < 20; i++) {
            // The same licence text in many folders, as a runtime has: downloaded at once, each lands.
            Files.createDirectories(served.resolve("legal/module" + i));
            Files.write(served.resolve("legal/module" + i + "/LICENSE"), "licence".getBytes(StandardCharsets.UTF_8));
        }

        // Port 0 lets the system choose a free port; the manifest URL uses the port actually
        // bound.
        mirror = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        StandInServers.serveRuntimes(mirror, tmp.resolve("mirror"));
        mirror.start();
        URL manifest = new URL("http://localhost:" + mirror.getAddress().getPort() + "/runtime/all.json");
        manager = new JavaRuntimeManager(manifest, Proxy.NO_PROXY, tmp.resolve("work").toFile());
        // The folder where the manager is expected to install this component inside its work
        // folder.
        installed = tmp.resolve("work/olruntime/linux").resolve(COMPONENT);
    }

    @AfterEach
    void stop() {
        // Stops the mirror at once and the manager's threads, so neither outlives the test; in the
        // proxy test this stops the replacement manager.
        mirror.stop(0);
        manager.getExecutorService().shutdownNow();
    }

    /**
     * Reloads the manifest from the mirror and takes the first runtime listed for the component,
     * which the tests treat as the latest.
     */
    private RuntimesManifest.Runtime latest() throws IOException {
        manager.reloadRuntimes();
        return manager.getRuntimes(COMPONENT).get(0);
    }

    @Test
    void installsTheRuntime() throws Exception {
        RuntimesManifest.Runtime runtime = latest();
        // Nothing is installed yet, so a download is needed.
        assertTrue(manager.shouldDownloadRuntime(COMPONENT, runtime));

        ExampleLauncher.install(manager, COMPONENT, runtime);

        Path java = manager.getJavaExecutable(COMPONENT);
        assertEquals(installed.resolve("runtime/bin/java"), java);
        assertEquals("#!/bin/sh\necho java\n", new String(Files.readAllBytes(java), StandardCharsets.UTF_8));
        assertTrue(Files.isExecutable(java));
        // Only the file served as executable comes out executable.
        assertFalse(Files.isExecutable(installed.resolve("runtime/lib/rt.jar")));
        assertTrue(Files.isDirectory(installed.resolve("runtime/lib/empty")));
        assertEquals("licence", new String(Files.readAllBytes(installed.resolve("runtime/legal/module19/LICENSE")), StandardCharsets.UTF_8));
        assertEquals(Paths.get("java"), Files.readSymbolicLink(installed.resolve("runtime/bin/jre")));
        // A .version file is written beside runtime, and no objects folder is left after the
        // install.
        assertTrue(Files.exists(installed.resolve(".version")));
        assertFalse(Files.exists(installed.resolve("objects")));
        // Once installed, the same runtime needs no download.
        assertFalse(manager.shouldDownloadRuntime(COMPONENT, latest()));

        // Changing a served file changes what the mirror lists, so the next reload offers an
        // update that needs a download and replaces the old content.
        Files.write(served.resolve("lib/rt.jar"), "new classes".getBytes(StandardCharsets.UTF_8));
        RuntimesManifest.Runtime update = latest();
        assertTrue(manager.shouldDownloadRuntime(COMPONENT, update));
        ExampleLauncher.install(manager, COMPONENT, update);
        assertEquals("new classes", new String(Files.readAllBytes(installed.resolve("runtime/lib/rt.jar")), StandardCharsets.UTF_8));
        assertFalse(manager.shouldDownloadRuntime(COMPONENT, update));

        // Deleting removes the whole component folder, .version included.
        manager.deleteRuntime(COMPONENT);
        assertFalse(Files.exists(installed));
    }

    @Test
    void keepsTheRuntimesWhenAReloadFails() throws Exception {
        latest();
        // With the mirror stopped, the reload throws IOException, but the runtimes from the
        // earlier load must stay available.
        mirror.stop(0);
        assertThrows(IOException.class, manager::reloadRuntimes);
        assertFalse(manager.getRuntimes(COMPONENT).isEmpty());
    }

    @Test
    void installsThroughTheLaunchersProxy() throws Exception {
        // The setup manager is stopped and replaced by one whose manifest host is under the
        // reserved .invalid domain and cannot resolve. With the mirror given as HTTP proxy, the
        // install works only if the manifest and every file are fetched through the proxy.
        manager.getExecutorService().shutdownNow();
        manager = new JavaRuntimeManager(new URL("http://runtimes.invalid/runtime/all.json"),
                new Proxy(Proxy.Type.HTTP, mirror.getAddress()), tmp.resolve("work").toFile());
        ExampleLauncher.install(manager, COMPONENT, latest());
        assertTrue(Files.isExecutable(manager.getJavaExecutable(COMPONENT)));
    }

    @Test
    void refusesWhatDoesNotMatch() throws Exception {
        RuntimesManifest.Runtime runtime = latest();
        // File list fetched while the served runtime still matches, kept to download after a file
        // changes.
        RuntimeFileList files = manager.downloadFileList(COMPONENT, runtime);

        // After rt.jar changes, the file list served for the runtime no longer matches the hash
        // the loaded manifest holds for it.
        Files.write(served.resolve("lib/rt.jar"), "changed".getBytes(StandardCharsets.UTF_8));
        RuntimeException listChanged = assertThrows(RuntimeException.class, () -> manager.downloadFileList(COMPONENT, runtime));
        assertTrue(listChanged.getMessage().contains("The manifest hash does not match!"));
        // Downloading with the older list fails inside the job; the IOException's cause names the
        // file whose content no longer matches.
        DownloadJob job = manager.downloadRuntime(new DownloadJob(COMPONENT), COMPONENT, files);
        IOException fileChanged = assertThrows(IOException.class, () -> job.run(manager.getExecutorService()));
        assertTrue(fileChanged.getCause().getMessage().startsWith("Runtime file 'lib/rt.jar' hash does not match!"));

        // A hand-made list with one directory entry "../x" that points outside the install's
        // runtime folder; preDownloadRuntime must refuse it with IllegalArgumentException.
        RuntimeFileList outside = new GsonBuilder().registerTypeAdapter(RuntimeFile.class, new RuntimeFileDeserializer()).create()
                .fromJson("{\"files\": {\"../x\": {\"type\": \"directory\"}}}", RuntimeFileList.class);
        assertThrows(IllegalArgumentException.class, () -> manager.preDownloadRuntime(COMPONENT, runtime, outside));
        // Files land under runtime/, so "../x" would resolve to installed/x, which must not have
        // been created.
        assertFalse(Files.exists(installed.resolve("x")));
    }
}
