package com.valvivo.pipeline;

import com.valvivo.embed.Embedder;
import com.valvivo.llm.LlamaClient;
import com.valvivo.retriever.Retriever;
import com.valvivo.store.VectorStore;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * RAGPipeline provides a high-level interface for answering queries using
 * Retrieval-Augmented Generation (RAG).
 *
 * It coordinates:
 * <ul>
 * <li>Embedding the user query</li>
 * <li>Retrieving relevant documents from the vector store</li>
 * <li>Building context for the LLM</li>
 * <li>Generating the final answer with document sources</li>
 * </ul>
 */
public class RAGPipeline {

    private final Embedder embedder;
    private final Retriever retriever;
    private final LlamaClient llm;

    /**
     * Result object containing both answer and source documents
     */
    public static class RAGResult {
        public final String answer;
        public final List<Map<String, Object>> sources;

        public RAGResult(String answer, List<Map<String, Object>> sources) {
            this.answer = answer;
            this.sources = sources;
        }
    }

    public RAGPipeline(Embedder embedder, Retriever retriever, LlamaClient llm) {
        this.embedder = embedder;
        this.retriever = retriever;
        this.llm = llm;
    }

    /**
     * Answers a user query using the RAG pipeline.
     *
     * @param query The natural language question from the user
     * @return The generated answer with source information
     */
    public RAGResult answer(String query) throws SQLException {
        // Blank input is rejected here, before any embedding work is spent on it.
        if (query == null || query.isBlank()) {
            throw new IllegalArgumentException("Query is empty");
        }

        // 1. Embed the query
        float[] qvec = embedder.embed(query);

        // 2. Retrieve relevant context
        List<VectorStore.VectorSearchResult> results = retriever.retrieve(qvec);

        // 3. Extract documents and sources
        List<String> contexts = new ArrayList<>();
        // Kept parallel to contexts: index i of both lists comes from the same search result, in
        // the order the retriever returned them.
        List<Map<String, Object>> sources = new ArrayList<>();

        // An empty result list still reaches the model, with no context entries, and the result
        // then carries no sources.
        for (VectorStore.VectorSearchResult r : results) {
            contexts.add(r.document);
            sources.add(r.metadata);
        }

        // 4. Ask the model
        String answer = llm.ask(query, contexts);

        return new RAGResult(answer, sources);
    }
}
