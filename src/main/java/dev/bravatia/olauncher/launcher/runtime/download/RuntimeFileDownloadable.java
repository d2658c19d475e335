/*
 * Downloads the raw form of one RuntimeFileFile entry into a temporary file, named after its
 * SHA-1, under the objects root, hashing the bytes while they are copied. Only once the hash
 * matches is the file moved over the target path and, for executable entries, marked executable. A
 * mismatch deletes the temporary file and fails with IOException. toString returns the entry name.
 */
package dev.bravatia.olauncher.launcher.runtime.download;

import com.mojang.launcher.updater.download.Downloadable;

import dev.bravatia.olauncher.launcher.runtime.file.RuntimeFileFile;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.minecraft.launcher.updater.DownloadInfo;

/**
 * Fetches one runtime file into the objects folder, checks its SHA-1, then moves it into place.
 */
public class RuntimeFileDownloadable extends Downloadable {
    private final Proxy proxy;
    private final String name;
    private final Path objectsRoot;
    private final Path target;
    private final RuntimeFileFile file;

    public RuntimeFileDownloadable(Proxy proxy, String name, Path objectsRoot, Path target, RuntimeFileFile file) {
        this.proxy = proxy;
        this.name = name;
        this.objectsRoot = objectsRoot;
        this.target = target;
        this.file = file;
    }

    @Override
    public void download() throws IOException {
        DownloadInfo raw = file.getRaw();
        // An entry without a raw download cannot be fetched, so this download fails with
        // IOException.
        if (raw == null) {
            throw new IOException("Runtime file '" + name + "' has no download");
        }

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide SHA-1, so the checked exception is only wrapped
            // here.
            throw new RuntimeException(ex);
        }

        Files.createDirectories(objectsRoot);
        // A file of its own, since files of the same content download at the same time.
        Path object = Files.createTempFile(objectsRoot, raw.getSha1().toLowerCase(), null);
        HttpURLConnection conn = (HttpURLConnection) raw.getUrl().openConnection(proxy);
        // Any status outside 2xx fails before the body is read. For example, 404 / 100 gives 4 and
        // fails, while 204 / 100 gives 2 and passes.
        if (conn.getResponseCode() / 100 != 2) {
            throw new IOException("Error downloading runtime file '" + name + "': Received response " + conn.getResponseCode() + " " + conn.getResponseMessage());
        }
        // The digest is updated as Files.copy reads, so the hash covers exactly the bytes written.
        // REPLACE_EXISTING is needed because createTempFile has already made the empty file.
        try (InputStream is = new DigestInputStream(conn.getInputStream(), digest)) {
            Files.copy(is, object, StandardCopyOption.REPLACE_EXISTING);
        }

        // A BigInteger with signum 1 is never negative, and %040x pads it with zeros to 40 hex
        // digits, so leading zero bytes of the digest are kept: a digest starting 0x00 0x1a
        // formats as 001a followed by the rest.
        String hash = String.format("%1$040x", new BigInteger(1, digest.digest()));
        if (!hash.equalsIgnoreCase(raw.getSha1())) {
            Files.delete(object);
            throw new IOException("Runtime file '" + name + "' hash does not match! (Expected " + raw.getSha1() + ", got " + hash + ")");
        }

        // toAbsolutePath gives a bare relative name such as java a parent folder; without it,
        // getParent would return null.
        Files.createDirectories(target.toAbsolutePath().getParent());
        Files.move(object, target, StandardCopyOption.REPLACE_EXISTING);
        if (file.isExecutable() && !target.toFile().setExecutable(true)) {
            throw new IOException("Could not make runtime file '" + name + "' executable");
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
