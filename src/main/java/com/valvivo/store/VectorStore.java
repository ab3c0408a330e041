/*
 * Defines how chunk embeddings are stored and searched: upsert writes one chunk by id, and query
 * returns up to topK scored results.
 */
package com.valvivo.store;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface VectorStore {
    void upsert(String id, float[] embedding, String document, String docName, int chunkIndex) throws SQLException;

    List<VectorSearchResult> query(float[] qvec, int topK) throws SQLException;

    static class VectorSearchResult {
        public final String id;
        /**
         * Higher means more similar; the SQLite store fills this with cosine similarity.
         */
        public final double score;
        public final String document;
        public final Map<String,Object> metadata;
        public VectorSearchResult(String id, double score, String document, Map<String,Object> metadata) {
            this.id=id; this.score=score; this.document=document; this.metadata=metadata;
        }
    }
}
