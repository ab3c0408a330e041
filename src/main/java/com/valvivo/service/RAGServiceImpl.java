/*
 * Answers questions and runs slash commands over one SQLite-backed document collection.
 * initialize() builds the embedder, store, retriever, model client and document service, then sets
 * the flag that the query and command methods check first. Queries are embedded, matched against
 * stored chunks, and the matched texts are passed to the model together with the question.
 * Commands are recognised by static helper checks, and the document service lists or deletes
 * stored chunks. shutdown() closes the store and clears the flag, so initialize() can build
 * everything again.
 */
package com.valvivo.service;

import com.valvivo.config.Config;
import com.valvivo.embed.Embedder;
import com.valvivo.helper.DocumentService;
import com.valvivo.helper.HelperMessageService;
import com.valvivo.llm.LlamaClient;
import com.valvivo.retriever.Retriever;
import com.valvivo.store.SQLiteVectorStore;
import com.valvivo.store.VectorStore;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RAGServiceImpl implements RAGService {
    
    private static final Logger logger = LoggerFactory.getLogger(RAGServiceImpl.class);
    
    private Embedder embedder;
    private SQLiteVectorStore store;
    private Retriever retriever;
    private LlamaClient llama;
    private DocumentService documentService;
    
    /**
     * Written only after every component is built, and cleared by shutdown(); the query and
     * command methods refuse to run while it is false.
     */
    private volatile boolean initialized = false;

    @Override
    public void initialize() throws Exception {

        // A second call returns without rebuilding anything, so the existing components and the
        // open store stay in use.
        if (initialized) {
            logger.warn("RAGService already initialized");
            return;
        }
        
        logger.info("Initializing RAG Service...");
        
        try {
            // Log the db path override system property
            String override = System.getProperty("chroma_db.path"); 
            logger.info("***** testing ... chroma_db.path = " + override); 

            // Initialize embedder
            logger.info("Loading embedder from: {}", Config.ONNX_EMBED_MODEL);
            this.embedder = new Embedder(
                Config.ONNX_EMBED_MODEL,
                Config.EMBEDDINGS_PATH + "/vocab.txt",
                Config.EMBEDDINGS_PATH + "/tokenizer.json"
            );

            // Initialize vector store - SQLite
            logger.info("Opening vector store: {}", Config.getSqlitePath());
            // The store keeps one open connection until shutdown() closes it; the retriever and
            // the document service both share this same instance.
            this.store = new SQLiteVectorStore(Config.getSqlitePath());


            this.retriever = new Retriever(this.store, this.embedder);
 
            logger.info("Initializing LLM client...");
            this.llama = LlamaClient.getInstance();

            // Initializing Document Service
            this.documentService = new DocumentService(store); 
            
            // Set last, so a failure in any earlier step leaves the service marked uninitialized.
            initialized = true;
            logger.info("RAG Service initialized successfully");
            
        } catch (Exception e) {
            logger.error("Failed to initialize RAG Service", e);
            // Closes the store if it was opened, so a retry does not leave it open.
            shutdown();
            // The original exception is kept as the cause, and its message is also repeated in the
            // new message.
            throw new Exception("RAG Service initialization failed: " + e.getMessage(), e);
        }
    }

    @Override
    public String processQuery(String query) throws Exception {

        // Runs the full query path and drops the source list.
        RAGResponse response = processQueryWithSources(query);
        return response.getAnswer();
    }

    @Override
    public RAGResponse processQueryWithSources(String query) throws Exception {
        
        // Both guards sit outside the try block, so their exceptions reach the caller as they are
        // rather than wrapped as "Failed to process query".
        if (!initialized) {
            throw new IllegalStateException("RAGService not initialized. Call initialize() first.");
        }
        
        if (query == null || query.trim().isEmpty()) {
            throw new IllegalArgumentException("Query cannot be null or empty");
        }
        
        logger.info("Processing query: {}", query);
        
        try {
            // 1. Embed the query
            float[] queryEmbedding = retriever.getEmbedder()
                .embed(query);
            
            // 2. Retrieve relevant documents
            List<VectorStore.VectorSearchResult> results = retriever.retrieve(queryEmbedding);
            
            // 3. Extract document texts for context and sources
            List<String> contexts = results.stream()
                .map(r -> r.document)
                .collect(Collectors.toList());
            
            // Extract sources with scores
            List<String> sources = results.stream()
                .map(r -> {
                    // Each source label combines the stored file name with the similarity score to
                    // two decimals, using the default locale; for example, a source "a.pdf" with
                    // score 0.8734 becomes "a.pdf (score: 0.87)".
                    String source = r.metadata != null && r.metadata.containsKey("source") 
                        ? r.metadata.get("source").toString() 
                        : "Unknown source";
                    return source + " (score: " + String.format("%.2f", r.score) + ")";
                })
                .collect(Collectors.toList());
            
            // 4. Ask the LLM with retrieved context
            String answer = llama.ask(query, contexts);
            
            logger.info("Query processed successfully. Answer length: {}, Sources: {}", 
                answer.length(), sources.size());
            
            return new RAGResponse(answer, sources);

        } catch (Exception e) {
            logger.error("Error processing query: {}", e.getMessage(), e);
            // Any failure from embedding, retrieval or the model is rethrown as a plain Exception,
            // with the cause attached.
            throw new Exception("Failed to process query: " + e.getMessage(), e);
        }
    }

    @Override
    public long getDocumentCount() {

        // A return of 0 can mean not initialized, a failed count or an empty store; the caller
        // cannot tell these apart.
        if (!initialized || store == null) {
            logger.warn("RAGService not initialized, returning 0 for document count");
            return 0;
        }
        
        try {
            // This counts stored chunks, not distinct files, so one file split into five chunks
            // adds 5.
            return store.countDocuments();
        } catch (Exception e) {
            logger.error("Error getting document count", e);
            return 0;
        }
    }

    @Override
    public boolean isSystemCommand(String query) {

        // Needs no initialization, because it only calls static helper checks and touches no
        // component.
        if (query == null || query.trim().isEmpty()) {
            return false;
        }
        
        // Use HelperMessageService for command detection
        if (HelperMessageService.isHelpCommand(query)) {
            return true;
        }
        
        if (HelperMessageService.isDocumentCommand(query)) {
            return true;
        }
        
        return false;
    }

    @Override
    public CommandResponse processCommand(String query) throws Exception {

        if (!initialized) {
            throw new IllegalStateException("RAGService not initialized. Call initialize() first.");
        }
        
        if (query == null || query.trim().isEmpty()) {
            throw new IllegalArgumentException("Query cannot be null or empty");
        }
        
        logger.info("Processing system command: {}", query);
        
        try {
            // Handle help command
            if (HelperMessageService.isHelpCommand(query)) {
                String helpMessage = HelperMessageService.buildHelperMessage();
                return new CommandResponse(helpMessage, true);
            }
            
            // Handle document commands
            if (HelperMessageService.isDocumentCommand(query)) {
                HelperMessageService.DocumentCommand cmd = HelperMessageService.parseDocumentCommand(query);
                
                // A null command or an unparsable one is reported as a failed response, not
                // thrown, and the usage text is attached.
                if (cmd == null || cmd.action == HelperMessageService.DocumentAction.INVALID) {
                    String errorMsg = "Invalid document command. " + HelperMessageService.getDocumentCommandHelp();
                    return new CommandResponse(errorMsg, false);
                }
                
                switch (cmd.action) {
 
                    case LIST:
                        List<String> docs = documentService.listDocuments();
                        String listMessage = DocumentService.formatDocumentList(docs);
                        return new CommandResponse(listMessage, true);
                        
                    case DELETE_FILE:
                        // The parameter is passed as typed and is matched against stored sources
                        // by file name.
                        int deletedChunks = documentService.deleteDocumentByFilename(cmd.parameter);
                        // Zero removed chunks means no stored source had that file name; this is
                        // reported as a failed response, not thrown.
                        if (deletedChunks > 0) {
                            String successMsg = String.format(
                                "Successfully deleted '%s' (%d chunks removed from the system).", 
                                cmd.parameter, deletedChunks
                            );
                            return new CommandResponse(successMsg, true);
                        } else {
                            String notFoundMsg = String.format(
                                "No document found matching '%s'. Use '/documents list' to see available documents.", 
                                cmd.parameter
                            );
                            return new CommandResponse(notFoundMsg, false);
                        } 

                    case DELETE_ALL:
                        // Removes every chunk from the store, and the message reports how many
                        // rows were deleted.
                        int totalDeleted = documentService.deleteAllDocuments();
                        String deleteAllMsg = String.format(
                            "All documents deleted. Removed %d chunks from the system.", 
                            totalDeleted
                        );
                        return new CommandResponse(deleteAllMsg, true);
 
                    case HELP:
                        String commandHelp = HelperMessageService.getDocumentCommandHelp();
                        return new CommandResponse(commandHelp, true);
 
                    default:
                        return new CommandResponse("Unknown command action.", false);
                }
            }
            
            // Should never reach here if isSystemCommand is checked first
            return new CommandResponse("Unknown system command: " + query, false);

        } catch (Exception e) {
            logger.error("Error processing command: {}", e.getMessage(), e);
            throw new Exception("Failed to process command: " + e.getMessage(), e);
        }
    }
    
    @Override
    public void shutdown() {

        logger.info("Shutting down RAG Service...");
        
        try {
            // The store is null only if initialize() never reached the point where it opens it.
            if (store != null) {
                store.close();
            }
            // If close() throws, this line is skipped, so the flag keeps its previous value.
            initialized = false;
            logger.info("RAG Service shut down successfully");
        } catch (Exception e) {
            logger.error("Error during RAG Service shutdown", e);
        }
    }
}
