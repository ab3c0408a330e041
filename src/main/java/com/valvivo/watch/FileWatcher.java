/*
 * Blocks on a WatchService for one folder and passes each created or modified document file to the
 * Ingestor, one event at a time on the watcher's own thread.
 */
package com.valvivo.watch;

import com.valvivo.ingest.Ingestor;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

/**
 * Ingests each .txt, .md or .kibi file that is created or changed in the watched folder. Runs
 * until its thread is interrupted.
 */
public class FileWatcher implements Runnable {
    private final Path dir;
    private final Ingestor ingestor;

    public FileWatcher(Path dir, Ingestor ingestor) {
        this.dir = dir;
        this.ingestor = ingestor;
    }

    @Override
    public void run() {
        try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
            // Registers the folder itself only; files inside its subfolders raise no events for
            // those files here.
            dir.register(watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
            System.out.println("[watch] Watching " + dir);
            while (true) {
                WatchKey key = watchService.take();
                for (WatchEvent<?> event : key.pollEvents()) {
                    // Overflow means events were lost and carries no file name, so there is
                    // nothing to ingest.
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) continue;
                    // The event gives the name relative to the watched folder.
                    Path file = dir.resolve((Path) event.context());
                    if (!Ingestor.isDocument(file)) continue;
                    // A failure on one file is logged and the watch goes on.
                    try {
                        ingestor.ingestFile(file);
                    } catch (Exception e) {
                        System.err.println("[watch] ingest failed for " + file + " : " + e.getMessage());
                    }
                }
                // Without the reset the key stops reporting and the loop would block forever in
                // take.
                key.reset();
            }
        } catch (InterruptedException e) {
            // take is where an interrupt lands; the flag is set again for whoever owns the thread.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            System.err.println("[watch] Failed to watch " + dir + " : " + e.getMessage());
        }
    }
}
