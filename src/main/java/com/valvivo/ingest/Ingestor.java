/*
 * Reads document files, splits them into chunks, embeds each chunk and upserts it into the SQLite
 * vector store. bulkIngest walks the configured docs directory recursively and hands each matching
 * regular file to ingestFile. When one file fails, it logs the error and moves on. ingestFile
 * picks the splitter by extension: .kibi files are cut on a configured separator, and other files
 * go through the size-and-overlap chunker.
 */
package com.valvivo.ingest;

import com.valvivo.config.Config;
import com.valvivo.embed.Embedder;
import com.valvivo.store.SQLiteVectorStore;
import com.valvivo.util.TextUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Ingestor {
    private final Embedder embedder;
    private final SQLiteVectorStore store;

    public Ingestor(Embedder embedder, SQLiteVectorStore store) {
        this.embedder = embedder;
        this.store = store;
    }

    public void bulkIngest() throws IOException, SQLException {
        Path docs = Config.getDocsDir();
        // A missing docs directory only logs a warning and returns, so startup continues with
        // whatever the store already holds.
        if (!Files.exists(docs)) {
            System.out.println("[warn] Docs directory not found: " + docs.toAbsolutePath());
            return;
        }
        // try-with-resources closes the walk stream, which keeps directory handles open while it
        // is being consumed.
        try (Stream<Path> files = Files.walk(docs)) {
            files.filter(Files::isRegularFile)
                    .filter(Ingestor::isDocument)
                    .forEach(p -> {
                        // The lambda cannot throw checked exceptions, so each file's failure is
                        // caught here. The rest of the walk keeps going.
                        try { ingestFile(p); }
                        catch (Exception e) {
                            System.err.println("[error] ingest failed for " + p + " : " + e.getMessage());
                            e.printStackTrace();
                        }
                    });
        }
    }

    /**
     * A .txt, .md or .kibi file. The extension check ignores case, so "README.MD" is included.
     */
    public static boolean isDocument(Path p) {
        String s = p.toString().toLowerCase();
        return s.endsWith(".txt") || s.endsWith(".md") || s.endsWith(".kibi");
    }

    public void ingestFile(Path path) throws IOException, SQLException {
        // readString decodes as UTF-8 and throws on malformed bytes. During a bulk run, that error
        // ends up in the per-file catch.
        String raw = Files.readString(path);
        if (raw == null || raw.trim().isEmpty()) {
            System.out.println("[skip] Empty file: " + path.getFileName());
            return;
        }
        List<String> chunks;
        if (path.toString().toLowerCase().endsWith(".kibi")) {
            chunks = splitKibiChunks(raw);
        } else {
            chunks = TextUtils.chunkText(raw, Config.CHUNK_SIZE, Config.CHUNK_OVERLAP);
        }
        int count = 0;
        // i counts every chunk, including skipped blank ones, so stored indexes can have gaps.
        // count only counts chunks actually stored.
        for (int i = 0; i < chunks.size(); i++) {
            String chunk = chunks.get(i).trim();
            if (chunk.isEmpty()) continue;
            float[] emb = embedder.embed(chunk);
            // The id is the file's path plus the chunk index, so files of the same name in
            // different folders keep their own chunks. Re-ingesting the same file upserts over
            // earlier chunks that have matching indexes.
            String id = path.toString() + "::chunk_" + i;
            store.upsert(id, emb, chunk, path.toString(), i);
            count++;
        }
        System.out.println("[ingest] Stored " + count + " chunks from " + path.getFileName());
    }

    private List<String> splitKibiChunks(String raw) {
        // String.split treats the separator as a regular expression. Pieces are trimmed, and empty
        // ones, such as text before a leading separator, are dropped.
        return Arrays.stream(raw.split(Config.KIBI_CHUNK_SEPARATOR))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }
}
