/*
 * Stores text chunks with their embeddings in a single SQLite table and ranks them by cosine
 * similarity. Each embedding is written as a blob of 4-byte floats and read back the same way. A
 * query loads every row, scores it in Java, sorts all rows by score and keeps the first topK. The
 * remaining methods count, list and delete rows.
 */
package com.valvivo.store;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SQLiteVectorStore implements VectorStore, AutoCloseable {
    private final Connection conn;

    public SQLiteVectorStore(String dbPath) throws SQLException {
        // Checked before connecting, because opening the connection creates a missing database
        // file; the table is created only for a file that did not exist before.
        boolean exists = Files.exists(Path.of(dbPath));
        conn = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
        if(!exists) initSchema();
    }

    private void initSchema() throws SQLException {
        String sql = "CREATE TABLE IF NOT EXISTS vectors (" +
                "id TEXT PRIMARY KEY," +
                "embedding BLOB NOT NULL," +
                "doc TEXT NOT NULL," +
                "source TEXT," +
                "chunk_index INTEGER" +
                ");";
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }

    private byte[] floatArrayToBytes(float[] v) {
        // The default ByteBuffer order is big-endian at 4 bytes per float, so a 3-element vector
        // becomes 12 bytes.
        ByteBuffer bb = ByteBuffer.allocate(v.length * 4);
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(v);
        return bb.array();
    }

    private float[] bytesToFloatArray(byte[] b) {
        // Produces length/4 floats in the same big-endian order, and any 1 to 3 trailing bytes are
        // ignored.
        FloatBuffer fb = ByteBuffer.wrap(b).asFloatBuffer();
        float[] arr = new float[fb.remaining()];
        fb.get(arr);
        return arr;
    }

    @Override
    public void upsert(String id, float[] embedding, String doc, String source, int chunkIndex) throws SQLException {
        // id is the primary key, so writing an existing id replaces that whole row, not only its
        // embedding.
        String sql = "INSERT OR REPLACE INTO vectors (id, embedding, doc, source, chunk_index) VALUES (?, ?, ?, ?, ?)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, id); // embedding id
            ps.setBytes(2, floatArrayToBytes(embedding)); // embedding
            ps.setString(3, doc); // document chunk
            ps.setString(4, source); // source name
            ps.setInt(5, chunkIndex);   // chunk index
            ps.executeUpdate();
        }
    }

    @Override
    public List<VectorSearchResult> query(float[] qvec, int topK) throws SQLException {
        List<VectorSearchResult> all = new ArrayList<>();
        String sql = "SELECT id, embedding, doc, source, chunk_index FROM vectors";
        // Scans every row with no filter, so query time grows with the number of stored chunks.
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {          
            while (rs.next()) {
                String id = rs.getString(1); 
                byte[] b = rs.getBytes(2);
                String doc = rs.getString(3); 
                String source = rs.getString(4);
                int chunkIndex = rs.getInt(5);
                float[] vec = bytesToFloatArray(b);
                double sim = cosineSim(qvec, vec);
                // Each result's metadata holds the row's source and chunk index.
                all.add(new VectorSearchResult(id, sim, doc, Map.of("source", source, "chunk_index", chunkIndex)));
            }
        }
        // Sorts by descending score, so the most similar chunk comes first.
        all.sort((a,b) -> Double.compare(b.score, a.score));
        // The returned value is a view of the sorted list rather than a new list; with 10 rows and
        // topK 4, the rows at indexes 0 to 3 are returned.
        if(all.size() > topK) return all.subList(0, topK);
        return all;
    }

    private double cosineSim(float[] a, float[] b) {
        double dot = 0, na = 0, nb = 0;
        // Only the shorter vector's length is compared, so extra dimensions in the longer vector
        // are ignored.
        for(int i=0;i<Math.min(a.length,b.length);i++) {
            dot += a[i]*b[i];
            na += a[i]*a[i];
            nb += b[i]*b[i];
        }
        // A zero-length vector gets score 0.0 instead of dividing by zero. For example, a=(1,0)
        // and b=(1,1) give dot 1, na 1, nb 2, so the score is 1/√2 ≈ 0.707.
        if(na == 0 || nb == 0) return 0.0;
        return dot / (Math.sqrt(na)*Math.sqrt(nb));
    }

    @Override
    public void close() throws Exception { 
        conn.close(); 
    }

    //  Methods for /documents command 
    
    /**
     * Count total number of documents (chunks) in the collection
     */
    public long countDocuments() {
        String sql = "SELECT COUNT(*) FROM vectors";
        try (PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                // COUNT(*) counts rows, which means chunks; on an SQL error the method prints to
                // stderr and returns 0.
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            System.err.println("Error counting documents: " + e.getMessage());
        }
        return 0;
    }
    
    /**
     * List all unique document sources in the collection
     * Returns a list of unique source names (filenames)
     */
    public List<String> listAllDocuments() throws SQLException {
        List<String> documents = new ArrayList<>();
        String sql = "SELECT DISTINCT source FROM vectors ORDER BY source";
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                // A row with a null source adds a null entry to the list.
                documents.add(rs.getString(1));
            }
        }
        return documents;
    }
    
    /**
     * Delete all chunks belonging to a specific document (by filename)
     */
    public int deleteByFilename(String filename) throws SQLException {
        String sql = "DELETE FROM vectors WHERE source LIKE ? OR source LIKE ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // Matches the name itself or the name under any directory prefix, but not a longer name
            // that ends with it; % and _ inside it act as LIKE wildcards.
            ps.setString(1, filename);
            ps.setString(2, "%/" + filename);
            // Returns the number of chunk rows removed, which the service treats as "not found"
            // when it is 0.
            return ps.executeUpdate();
        }
    }
    
    /**
     * Delete all documents from the collection.
     */
    public int deleteAll() throws SQLException {
        String sql = "DELETE FROM vectors";
        try (Statement st = conn.createStatement()) {
            // Returns the number of rows removed, which is 0 for an empty table; the table itself
            // stays in place.
            return st.executeUpdate(sql);
        }
    }
}
