// Stand-in for the launcher core's DownloadJob (com.mojang.launcher.updater.download), written from its callers
// here.
package com.mojang.launcher.updater.download;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class DownloadJob {
    private final String name;
    private final List<Downloadable> downloadables = new ArrayList<>();

    public DownloadJob(String name) {
        this.name = name;
    }

    public void addDownloadables(Collection<? extends Downloadable> downloadables) {
        this.downloadables.addAll(downloadables);
    }

    /**
     * Downloads everything on the executor and waits for all; throws if any download failed.
     */
    public void run(ExecutorService executor) throws IOException, InterruptedException {
        List<Future<?>> futures = new ArrayList<>();
        for (Downloadable downloadable : downloadables) {
            futures.add(executor.submit(() -> {
                downloadable.download();
                return null;
            }));
        }
        IOException failure = null;
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (ExecutionException ex) {
                if (failure == null) {
                    failure = new IOException("Job '" + name + "' failed to download some files", ex.getCause());
                } else {
                    failure.addSuppressed(ex.getCause());
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
