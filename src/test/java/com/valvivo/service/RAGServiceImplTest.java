/*
 * Exercises RAGServiceImpl, RAGPipeline and Retriever against real embeddings and the real model.
 * A shared service is initialized once for the class, and before each test the store it reads is
 * emptied and refilled from three files, so every test starts from the same seven chunks. Tests
 * cover sourced answers, refusals of blank or premature calls, the help command and the /documents
 * commands.
 */
package com.valvivo.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvivo.config.Config;
import com.valvivo.embed.Embedder;
import com.valvivo.helper.HelperMessageService;
import com.valvivo.ingest.Ingestor;
import com.valvivo.llm.LlamaClient;
import com.valvivo.pipeline.RAGPipeline;
import com.valvivo.retriever.Retriever;
import com.valvivo.store.SQLiteVectorStore;
import com.valvivo.store.VectorStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the service as the chat window does, on the store that Config names and the tiny model.
 */
class RAGServiceImplTest {
    private static final String QUESTION = "How often should I water the tomatoes?";

    /**
     * Static, so all tests share one folder and each ingest rewrites the same three files.
     */
    @TempDir
    static Path docs;
    static Embedder embedder;
    static SQLiteVectorStore store;
    /**
     * One instance for every test, initialized once in the method below.
     */
    static final RAGServiceImpl service = new RAGServiceImpl();

    @BeforeAll
    static void initialize() throws Exception {
        embedder = new Embedder(Config.ONNX_EMBED_MODEL,
                Config.EMBEDDINGS_PATH + "/vocab.txt", Config.EMBEDDINGS_PATH + "/tokenizer.json");
        // Same path the service uses, so chunks ingested through this store are what the service
        // answers from.
        store = new SQLiteVectorStore(Config.getSqlitePath());
        service.initialize();
    }

    @AfterAll
    static void shutdown() throws Exception {
        service.shutdown();
        store.close();
        embedder.close();
    }

    /** Seven chunks: one in garden.md, three in kitchen.kibi, three in trains.txt. */
    @BeforeEach
    void ingest() throws Exception {
        // Clears what earlier tests added or deleted so the counts below hold.
        store.deleteAll();
        Files.writeString(docs.resolve("garden.md"),
                "Water the tomato plants every morning and give them more water on hot summer days.");
        Files.writeString(docs.resolve("kitchen.kibi"), "Bake the bread at 220 degrees for forty minutes."
                + " KIBICHUNKSEPARATOR Store flour in a dry, closed jar."
                + " KIBICHUNKSEPARATOR Sharpen kitchen knives once a month.");
        // 41 characters repeated 30 times is 1230 characters; with 500-character windows starting
        // 450 apart that is three chunks, at 0, 450 and 900.
        Files.writeString(docs.resolve("trains.txt"), "The night train to Vienna leaves at ten. ".repeat(30));
        System.setProperty("docs.dir", docs.toString());
        new Ingestor(embedder, store).bulkIngest();
    }

    @Test
    void questionIsAnsweredByTheModelWithItsBestSourcesFirst() throws Exception {
        RAGService.RAGResponse response = service.processQueryWithSources(QUESTION);

        assertFalse(response.getAnswer().isBlank());
        // Seven chunks are indexed but only the best five come back.
        assertEquals(5, response.getSources().size());
        assertTrue(response.getSources().get(0).startsWith(docs.resolve("garden.md") + " (score: "));
        double previous = Double.MAX_VALUE;
        for (String source : response.getSources()) {
            // Accepts either decimal mark, so the check does not depend on how the score is
            // formatted.
            Matcher m = Pattern.compile(".+ \\(score: (-?\\d+[.,]\\d\\d)\\)").matcher(source);
            assertTrue(m.matches(), source);
            double score = Double.parseDouble(m.group(1).replace(',', '.'));
            // Equal scores are allowed; only a rise fails.
            assertTrue(score <= previous, "sources are not best first: " + response.getSources());
            previous = score;
        }
        assertFalse(service.processQuery(QUESTION).isBlank());
    }

    @Test
    void blankQuestionsAndQuestionsBeforeInitializeAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> service.processQueryWithSources("  "));
        // Blank input is not a command either, so it falls to the query path and is refused there.
        assertFalse(service.isSystemCommand("  "));
        assertThrows(IllegalStateException.class, () -> new RAGServiceImpl().processQueryWithSources(QUESTION));
        // Commands need initialize too, not only queries.
        assertThrows(IllegalStateException.class, () -> new RAGServiceImpl().processCommand("help"));
    }

    @Test
    void helpAndQuestionMarkGiveTheHelperMessage() throws Exception {
        // Surrounding white space is ignored, and "?" works like "help".
        for (String help : List.of("help", " ? ")) {
            assertTrue(service.isSystemCommand(help));
            RAGService.CommandResponse response = service.processCommand(help);
            assertTrue(response.isSuccess());
            // The help text names the watched docs folder, the delete-all command and the model
            // path.
            assertTrue(response.getMessage().contains(Config.USER_FILEWATCHER_DOCS_DIR.toString()));
            assertTrue(response.getMessage().contains("/documents delete all"));
            assertTrue(response.getMessage().contains(Config.MODEL_PATH));
        }
    }

    @Test
    void documentCommandsListDeleteAndExplain(@TempDir Path other) throws Exception {
        assertEquals(7, service.getDocumentCount());
        String list = service.processCommand("/documents list").getMessage();
        assertTrue(list.startsWith("Documents in the system (3 total):"), list);
        // Entries are numbered and show the file name, then its full path on the next line.
        assertTrue(list.contains("1. garden.md\n   Full path: " + docs.resolve("garden.md")), list);

        // A name that ends with the deleted one is another document and stays.
        new Ingestor(embedder, store).ingestFile(Files.writeString(other.resolve("nighttrains.txt"), "Sleeper cabins have two beds."));
        // 7 chunks plus the one from nighttrains.txt is 8; removing the three trains.txt chunks
        // leaves 5.
        RAGService.CommandResponse deleted = service.processCommand("/documents delete trains.txt");
        assertTrue(deleted.isSuccess());
        assertTrue(deleted.getMessage().contains("(3 chunks removed"), deleted.getMessage());
        assertEquals(5, service.getDocumentCount());
        // A second delete finds nothing and reports failure.
        RAGService.CommandResponse missing = service.processCommand("/documents delete trains.txt");
        assertFalse(missing.isSuccess());
        assertTrue(missing.getMessage().startsWith("No document found matching 'trains.txt'"));

        assertEquals("All documents deleted. Removed 5 chunks from the system.",
                service.processCommand("/documents DELETE all").getMessage());
        assertEquals(0, service.getDocumentCount());
        assertEquals("No documents found in the system.", service.processCommand("/documents list").getMessage());

        // A bare /documents is answered with the document help text.
        assertEquals(HelperMessageService.getDocumentCommandHelp(), service.processCommand("/documents").getMessage());
        // An unknown subcommand and delete without a name both fail with the list of commands.
        for (String invalid : List.of("/documents rename a b", "/documents delete")) {
            RAGService.CommandResponse response = service.processCommand(invalid);
            assertFalse(response.isSuccess());
            assertTrue(response.getMessage().startsWith("Invalid document command. Commands:"), response.getMessage());
        }
    }

    @Test
    void pipelineAnswersWithSourcesAndRetrieverGivesTheBestFive(@TempDir Path other) throws Exception {
        Retriever retriever = new Retriever(store, embedder);
        // Builds the pipeline by hand over the same store, without going through the service.
        RAGPipeline.RAGResult result = new RAGPipeline(embedder, retriever, LlamaClient.getInstance()).answer(QUESTION);
        assertFalse(result.answer.isBlank());
        assertEquals(5, result.sources.size());
        // Sources here are the metadata maps: full path under source and the chunk's position
        // under chunk_index, 0 for garden.md's only chunk.
        assertEquals(docs.resolve("garden.md").toString(), result.sources.get(0).get("source"));
        assertEquals(0, result.sources.get(0).get("chunk_index"));

        List<VectorStore.VectorSearchResult> results = retriever.retrieve(QUESTION);
        assertEquals(5, results.size());
        assertTrue(results.get(0).document.startsWith("Water the tomato plants"));
        for (int i = 1; i < results.size(); i++) {
            assertTrue(results.get(i).score <= results.get(i - 1).score);
        }
        // The retriever itself refuses blank text.
        assertThrows(IllegalArgumentException.class, () -> retriever.retrieve(" "));

        // A text that only shares the topic ranks below all three chunks of the one that answers.
        new Ingestor(embedder, store).ingestFile(Files.writeString(other.resolve("faq.md"), "How do trains work?"));
        for (VectorStore.VectorSearchResult train : retriever.retrieve("When does the train to Vienna leave?").subList(0, 3)) {
            assertEquals(docs.resolve("trains.txt").toString(), train.metadata.get("source"));
        }
    }
}
