// Stand-in for the launcher core's DownloadInfo (net.minecraft.launcher.updater), written from its callers here.
package net.minecraft.launcher.updater;

import java.net.URL;

/**
 * Where a file is downloaded from, with its SHA-1; Gson fills it.
 */
public class DownloadInfo {
    private URL url;
    private String sha1;

    public URL getUrl() {
        return url;
    }

    public String getSha1() {
        return sha1;
    }
}
