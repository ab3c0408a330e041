/*
 * Runs a real bulk ingest over a temporary docs folder into a fresh SQLite store and checks which
 * files become documents and how their text is cut into chunks.
 */
package com.valvivo.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valvivo.config.Config;
import com.valvivo.embed.Embedder;
import com.valvivo.store.SQLiteVectorStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IngestorTest {

    @Test
    void bulkIngestChunksTextSplitsKibiAndSkipsBlankAndOtherFiles(@TempDir Path docs, @TempDir Path db) throws Exception {
        // 1200 characters with no white space, so trimming leaves every chunk as it was cut.
        String longText = IntStream.range(0, 240).mapToObj(i -> String.format("w%04d", i)).collect(Collectors.joining());
        Files.writeString(docs.resolve("long.txt"), longText);
        // The empty piece between the two adjacent separators must not become a chunk, leaving
        // three cards.
        Files.writeString(docs.resolve("cards.kibi"), "first card KIBICHUNKSEPARATOR second card\nKIBICHUNKSEPARATOR  KIBICHUNKSEPARATOR third card");
        // Only white space, so it yields no chunk and is not listed.
        Files.writeString(docs.resolve("blank.txt"), "  \n\t ");
        Files.writeString(docs.resolve("scan.pdf"), "not a text document");
        Files.createDirectories(docs.resolve("sub"));
        // Same file name in two subfolders: both are listed by full path, and the upper-case
        // extension still counts.
        Files.writeString(docs.resolve("sub").resolve("NOTES.MD"), "Notes kept in a subfolder.");
        Files.createDirectories(docs.resolve("more"));
        Files.writeString(docs.resolve("more").resolve("NOTES.MD"), "Notes of the same name in another subfolder.");
        // bulkIngest is pointed at the temporary folder through this property.
        System.setProperty("docs.dir", docs.toString());

        try (Embedder embedder = new Embedder(Config.ONNX_EMBED_MODEL,
                Config.EMBEDDINGS_PATH + "/vocab.txt", Config.EMBEDDINGS_PATH + "/tokenizer.json");
             SQLiteVectorStore store = new SQLiteVectorStore(db.resolve("test.sqlite3").toString())) {
            new Ingestor(embedder, store).bulkIngest();

            // Listed sorted by full path, without blank.txt or scan.pdf.
            assertEquals(List.of(docs.resolve("cards.kibi").toString(), docs.resolve("long.txt").toString(),
                    docs.resolve("more").resolve("NOTES.MD").toString(), docs.resolve("sub").resolve("NOTES.MD").toString()),
                    store.listAllDocuments());
            // 3 cards, 3 windows of long.txt and one chunk for each NOTES.MD.
            assertEquals(8, store.countDocuments());
            assertEquals(Set.of("first card", "second card", "third card"), chunksOf(store, embedder, docs.resolve("cards.kibi")));
            // 500-character chunks, each starting 450 after the one before.
            assertEquals(Set.of(longText.substring(0, 500), longText.substring(450, 950), longText.substring(900)),
                    chunksOf(store, embedder, docs.resolve("long.txt")));
        }
    }

    private static Set<String> chunksOf(SQLiteVectorStore store, Embedder embedder, Path source) throws Exception {
        // A limit of 100 exceeds the 8 chunks, so every chunk comes back and the query text does
        // not matter; filtering by source then keeps one file's chunks.
        return store.query(embedder.embed("card"), 100).stream()
                .filter(r -> r.metadata.get("source").equals(source.toString()))
                .map(r -> r.document)
                .collect(Collectors.toSet());
    }
}
