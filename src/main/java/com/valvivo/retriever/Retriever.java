package com.valvivo.retriever;

import com.valvivo.config.Config;
import com.valvivo.embed.Embedder;
import com.valvivo.store.VectorStore;

import java.sql.SQLException;
import java.util.List;

/**
 * Retriever is responsible for fetching the most relevant documents
 * from the vector store given a query embedding.
 *
 * It encapsulates the vector store query logic.
 */
public class Retriever {

    private final VectorStore store;
    private final Embedder embedder;

    /**
     * Constructor.
     *
     * @param store Vector store instance
     * @param embedder Embedder instance used to generate query embeddings
     */
    public Retriever(VectorStore store, Embedder embedder) {
        this.store = store;
        this.embedder = embedder;
    }

    /**
     * Exposed so callers can embed a query themselves and pass the vector to retrieve(float[]).
     */
    public Embedder getEmbedder() {
        return this.embedder;
    }

    /**
     * Retrieves the most relevant documents for a given query embedding.
     *
     * @param queryEmbedding The embedding of the query.
     * @return List of VectorSearchResult (document, metadata, score)
     * @throws SQLException
     */
    public List<VectorStore.VectorSearchResult> retrieve(float[] queryEmbedding) throws SQLException {
        // Rejected here because in the SQLite store an empty vector would score zero against every
        // stored row.
        if (queryEmbedding == null || queryEmbedding.length == 0) {
            throw new IllegalArgumentException("Query embedding is null or empty.");
        }

        // Always asks for the five best matches; fewer come back when the store holds fewer rows.
        return store.query(queryEmbedding, Config.TOP_K);
    }

    /**
     * Retrieves documents for a raw text query by generating embeddings internally.
     *
     * @param queryText User query text.
     * @return List of VectorSearchResult
     */
    public List<VectorStore.VectorSearchResult> retrieve(String queryText) throws SQLException {
        if (queryText == null || queryText.isBlank()) {
            throw new IllegalArgumentException("Query text is empty.");
        }

        // Embeds with the embedder given to the constructor, then goes through the same
        // empty-vector check and top-5 limit.
        float[] qvec = embedder.embed(queryText);
        return retrieve(qvec);
    }
}
