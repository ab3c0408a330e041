/*
 * Starts the desktop application by setting the Swing look and feel, making sure the model and
 * embedding files are present, and then building the embedder, the SQLite vector store and the
 * ingestor, which runs one bulk ingestion. A daemon thread then runs a file watcher on the watched
 * documents directory with that same ingestor, and the chat window is built last on the Swing
 * event thread. The static fields hold the shared objects that the watcher receives. Each stage
 * catches its own failures and logs them. Only a failed model download ends the process.
 */
package com.valvivo;

import com.formdev.flatlaf.FlatLightLaf;
import com.valvivo.config.Config;
import com.valvivo.embed.Embedder;
import com.valvivo.ingest.Ingestor;
import com.valvivo.model.ModelDownloader;
import com.valvivo.store.SQLiteVectorStore;
import com.valvivo.ui.ChatUI;
import com.valvivo.watch.FileWatcher;

import java.nio.file.Path;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class App {
    /**
     * Set only inside the second startup block. If a step there throws, the fields after it stay
     * null, and startup still goes on to the watcher and the UI.
     */
    private static Embedder embedder;
    private static SQLiteVectorStore store;
    private static Ingestor ingestor;

    public static void main(String[] args) {
        // Print app-level info
        System.out.println("BUNDLED_CHROMA_DB_DIR:  " + Config.getBundledChromaDbDir());

        // Initialize FlatLaf for modern UI look and feel
        try {
            // Runs before any Swing component is created, so every window built later uses this
            // look and feel.
            FlatLightLaf.setup();

            // --- macOS: integrate menu bar at screen top ---
            if (System.getProperty("os.name").toLowerCase().contains("mac")) {
                System.setProperty("apple.laf.useScreenMenuBar", "true");
                System.setProperty("apple.awt.application.name", "KIBI Helper");
            }
        } catch (Exception e) {
            System.err.println("[startup] Failed to initialize FlatLaf: " + e.getMessage());
            e.printStackTrace();
        }

        try{
            // Ensure model and embeddings vocab are present before anything else
            try {
                // Runs first because the Embedder below opens the ONNX model, vocab.txt and
                // tokenizer.json from the configured embeddings paths.
                ModelDownloader.ensureModelAndEmbeddings(null);
            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(null,
                        "Failed to download model or embeddings: " + e.getMessage(),
                        "Download Error",
                        JOptionPane.ERROR_MESSAGE);
                // Exits with status 1, because nothing after this point can work without the model
                // files.
                System.exit(1);
            }

            // The vocabulary and tokenizer files are found by appending their names to
            // EMBEDDINGS_PATH, so both must sit directly in that directory.
            embedder = new Embedder(Config.ONNX_EMBED_MODEL,
                           Config.EMBEDDINGS_PATH + "/vocab.txt",
                           Config.EMBEDDINGS_PATH + "/tokenizer.json");
            store = new SQLiteVectorStore(Config.getSqlitePath());
            ingestor = new Ingestor(embedder, store);

            // Perform initial bulk ingestion
            System.out.println("[startup] Ingesting documents...");
            ingestor.bulkIngest();
            System.out.println("[startup] Ingestion complete.");
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Failed to ingest files : " + e.getMessage());
        }

        // --- Start FileWatcher with Ingestor ---
        try {
            Path fileWatcherDocsDir = Config.getFileWatcherDocsDir();
            FileWatcher watcher = new FileWatcher(fileWatcherDocsDir, ingestor);
            Thread watcherThread = new Thread(watcher, "docs-file-watcher");
            // As a daemon, the watcher thread does not keep the JVM running once the other
            // non-daemon threads, such as the Swing event thread, have finished.
            watcherThread.setDaemon(true);
            watcherThread.start();
        } catch (Exception e) {
            System.err.println("[startup] Failed to start FileWatcher: " + e.getMessage());
            e.printStackTrace();
        }

        // Swing UI must be started on the EDT
        try {
            // The lambda runs later on the event dispatch thread. An exception from the ChatUI
            // constructor is caught inside the lambda, and the outer catch only covers the
            // scheduling call.
            SwingUtilities.invokeLater(() -> {
                try {
                    new ChatUI();
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(null,
                            "Failed to start ChatUI: " + e.getMessage(),
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null,
                    "Failed to start: " + e.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
