/*
 * Starts a FileWatcher on a temporary folder and checks that a Markdown file dropped there is
 * ingested while a PDF written alongside it is not.
 */
package com.valvivo.watch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valvivo.config.Config;
import com.valvivo.embed.Embedder;
import com.valvivo.ingest.Ingestor;
import com.valvivo.store.SQLiteVectorStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileWatcherTest {

    @Test
    void fileWrittenIntoWatchedFolderIsIngested(@TempDir Path watched, @TempDir Path db) throws Exception {
        try (Embedder embedder = new Embedder(Config.ONNX_EMBED_MODEL,
                Config.EMBEDDINGS_PATH + "/vocab.txt", Config.EMBEDDINGS_PATH + "/tokenizer.json");
             SQLiteVectorStore store = new SQLiteVectorStore(db.resolve("test.sqlite3").toString())) {
            Thread watcher = new Thread(new FileWatcher(watched, new Ingestor(embedder, store)), "docs-file-watcher");
            // A daemon thread cannot keep the JVM alive if the interrupt does not end it.
            watcher.setDaemon(true);
            watcher.start();

            Path note = watched.resolve("dropped.md");
            // Written again until it shows, since the watch starts on the watcher's own thread.
            for (int i = 0; i < 40 && store.countDocuments() == 0; i++) {
                // Rewritten every round, so it has as many chances as the note to be picked up.
                Files.writeString(watched.resolve("ignored.pdf"), "not a text document " + i);
                Files.writeString(note, "A note dropped into the docs folder " + i);
                Thread.sleep(250);
            }
            watcher.interrupt();
            // Exactly one entry even though the note may have been ingested several times.
            assertEquals(List.of(note.toString()), store.listAllDocuments());
        }
    }
}
