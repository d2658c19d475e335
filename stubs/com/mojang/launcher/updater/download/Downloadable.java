// Stand-in for the launcher core's Downloadable (com.mojang.launcher.updater.download), written from its callers
// here.
package com.mojang.launcher.updater.download;

import java.io.IOException;

/**
 * One file that a DownloadJob fetches.
 */
public abstract class Downloadable {
    public abstract void download() throws IOException;
}
