/*
 * Checks GPU mode end to end: initialize must fail while the llama-cli binary is missing, then,
 * with the binary linked to the program under stubs, a question over one indexed file must come
 * back as a clean answer with one source.
 */
package com.valvivo.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvivo.config.Config;
import com.valvivo.embed.Embedder;
import com.valvivo.ingest.Ingestor;
import com.valvivo.store.SQLiteVectorStore;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs in a JVM of its own with kibi.gpu.enabled=true and kibi.gpu.binary under target/gpu, where
 * the test links stubs/llama-cli.
 */
class GpuModeTest {

    @Test
    void questionIsAnsweredThroughLlamaCliAndAMissingBinaryFails(@TempDir Path docs) throws Exception {
        Path binary = Path.of(Config.LLAMA_BINARY);
        Files.deleteIfExists(binary);
        Exception missing = assertThrows(Exception.class, () -> new RAGServiceImpl().initialize());
        assertTrue(missing.getMessage().contains("llama-cli not found"), missing.getMessage());

        Files.createDirectories(binary.getParent());
        // The target is resolved from the working directory, so the test must run from the project
        // root.
        Files.createSymbolicLink(binary, Path.of("stubs", "llama-cli").toAbsolutePath());
        Files.writeString(docs.resolve("garden.md"), "Water the tomato plants every morning.");
        System.setProperty("docs.dir", docs.toString());
        try (Embedder embedder = new Embedder(Config.ONNX_EMBED_MODEL,
                Config.EMBEDDINGS_PATH + "/vocab.txt", Config.EMBEDDINGS_PATH + "/tokenizer.json");
             SQLiteVectorStore store = new SQLiteVectorStore(Config.getSqlitePath())) {
            store.deleteAll();
            new Ingestor(embedder, store).bulkIngest();
        }

        // A fresh instance, built after the link exists.
        RAGServiceImpl service = new RAGServiceImpl();
        service.initialize();
        RAGService.RAGResponse response = service.processQueryWithSources("When do I water the tomatoes?");
        service.shutdown();

        assertFalse(response.getAnswer().isBlank());
        // The footer lines llama-cli prints after the reply, and any "Assistant:" label, must not
        // reach the answer.
        assertFalse(response.getAnswer().contains("Exiting...") || response.getAnswer().contains("[ Prompt:"), response.getAnswer());
        assertFalse(response.getAnswer().contains("Assistant:"), response.getAnswer());
        // garden.md is the only chunk in the store, so there is exactly one source.
        assertEquals(1, response.getSources().size());
        assertTrue(response.getSources().get(0).startsWith(docs.resolve("garden.md") + " (score: "));
    }
}
