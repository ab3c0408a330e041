/*
 * Thin wrapper over the SQLite vector store for listing and deleting ingested documents. A static
 * helper turns the store's list of document paths into a numbered text listing.
 */
package com.valvivo.helper;

import com.valvivo.store.SQLiteVectorStore;

import java.sql.SQLException;
import java.util.List;

public class DocumentService {

    private final SQLiteVectorStore store;

    public DocumentService(SQLiteVectorStore store) {
        this.store = store;
    }

    public List<String> listDocuments() throws SQLException {
        return store.listAllDocuments();
    }

    /**
     * Passes the filename straight to the store and returns the count the store reports.
     */
    public int deleteDocumentByFilename(String filename) throws SQLException {
        return store.deleteByFilename(filename);
    }

    public int deleteAllDocuments() throws SQLException {
        return store.deleteAll();
    }

    public static String formatDocumentList(List<String> documents) {
        if (documents.isEmpty()) {
            return "No documents found in the system.";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Documents in the system (").append(documents.size()).append(" total):\n\n");

        for (int i = 0; i < documents.size(); i++) {
            String doc = documents.get(i);
            // lastIndexOf gives -1 when there is no '/', so the whole string is kept. For
            // "docs/a/notes.md" the shown name is "notes.md". Backslash separators are not split.
            String filename = doc.substring(doc.lastIndexOf('/') + 1);
            sb.append(String.format("%d. %s\n   Full path: %s\n",
                i + 1, filename, doc));
        }

        return sb.toString();
    }
}
