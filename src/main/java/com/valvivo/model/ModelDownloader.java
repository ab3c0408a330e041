/*
 * Makes sure the local language model file and the embedding model files exist, and downloads any
 * that are missing behind a modal progress dialog. ensureModelAndEmbeddings checks both, then
 * builds DownloadDialog, whose constructor starts a background thread that fetches files from the
 * base URL. Showing the modal dialog blocks the caller until that thread hides it. A failure
 * raises an exception; a success tells the user to restart and exits the JVM. Each file goes to a
 * .part sibling first, and all widget updates are posted to the Swing event thread with
 * invokeLater.
 */
package com.valvivo.model;

import com.valvivo.config.Config;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ModelDownloader {
    /**
     * Can be overridden with the model.download.url system property. Remote paths are appended
     * directly, so the base must end with '/'.
     */
    private static final String S3_BASE =
            System.getProperty("model.download.url", "https://downloads.example/models/");
    /**
     * Remote paths for the embedding files. Locally only the file name part is used, so both the
     * check and the download put them flat in EMBEDDINGS_PATH.
     */
    private static final String[] EMBEDDING_FILES = {
            "embeddings/all-MiniLM-L6-v2.onnx",
            "embeddings/config.json",
            "embeddings/special_tokens_map.json",
            "embeddings/tokenizer.json",
            "embeddings/tokenizer_config.json",
            "embeddings/vocab.txt"
    };

    public static void ensureModelAndEmbeddings(Frame parent) throws Exception {
        boolean modelExists = checkModelExists();
        boolean embeddingsExist = checkEmbeddingsExists();

        if (modelExists && embeddingsExist) {
            System.out.println("[ModelDownloader] Model and embeddings already present.");
            return;
        }

        DownloadDialog dlg = new DownloadDialog(parent, !modelExists, !embeddingsExist);
        // The dialog is modal, so this call returns only after the worker thread's finally block
        // hides it.
        dlg.setVisible(true);
        // Read after the dialog closes; failed is volatile, so the worker thread's write is
        // visible here.
        if (dlg.downloadFailed()) {
            throw new RuntimeException("Model or embeddings download failed: " + dlg.getFailureMessage());
        }

        JOptionPane.showMessageDialog(parent,
                "Download complete. Please restart the application to finish initialization.",
                "Download Complete",
                JOptionPane.INFORMATION_MESSAGE);
        System.out.println("[ModelDownloader] Download completed - exiting to allow restart.");
        // After a successful download the process ends here, so callers never get control back on
        // this path.
        System.exit(0);
    }

    private static boolean checkModelExists() {
        Path modelFile = Path.of(Config.MODEL_PATH);
        // A zero-length file counts as missing, which triggers a fresh download.
        return Files.exists(modelFile) && Files.isRegularFile(modelFile) && modelFile.toFile().length() > 0;
    }

    private static boolean checkEmbeddingsExists() {
        Path embDir = Path.of(Config.EMBEDDINGS_PATH);
        if (!Files.exists(embDir) || !Files.isDirectory(embDir)) {
            return false;
        }
        for (String f : EMBEDDING_FILES) {
            String filename = Path.of(f).getFileName().toString();
            Path candidate = embDir.resolve(filename);
            if (!Files.exists(candidate) || !Files.isRegularFile(candidate)) {
                System.out.println("[ModelDownloader] Missing embedding file: " + candidate.toString());
                return false;
            }
        }
        return true;
    }

    private static class DownloadDialog extends JDialog {
        private final JProgressBar progressBar;
        private final JLabel statusLabel;
        private volatile boolean failed = false;
        private volatile String failureMessage = "";

        DownloadDialog(Frame parent, boolean needModel, boolean needEmbeddings) {
            // true makes the dialog modal.
            super(parent, "Downloading AI model", true);
            setLayout(new BorderLayout(8, 8));
            statusLabel = new JLabel("Preparing download...");
            progressBar = new JProgressBar(0, 100);
            progressBar.setStringPainted(true);

            JPanel panel = new JPanel(new BorderLayout(4, 4));
            panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            panel.add(new JLabel("<html><b>AI model or embeddings are missing.</b><br>" +
                    "They will be downloaded now (this may take ~5 minutes).<br>Please wait — do not quit the app.</html>"), BorderLayout.NORTH);
            panel.add(statusLabel, BorderLayout.CENTER);
            panel.add(progressBar, BorderLayout.SOUTH);

            add(panel, BorderLayout.CENTER);
            setSize(480, 180);
            setLocationRelativeTo(parent);

            // The worker starts in the constructor, before the caller shows the dialog. It always
            // ends by closing the dialog from the event thread.
            new Thread(() -> {
                try {
                    if (needModel) {
                        // The model is fetched under a fixed remote name but saved to
                        // Config.MODEL_PATH.
                        downloadSingleFile("mistral-7b-instruct-v0.2.Q4_K_M.gguf", Config.MODEL_PATH);
                    }
                    if (needEmbeddings) {
                        Path embDir = Path.of(Config.EMBEDDINGS_PATH);
                        Files.createDirectories(embDir);
                        for (String remote : EMBEDDING_FILES) {
                            String name = Path.of(remote).getFileName().toString();
                            // The remote path is rebuilt as "embeddings/" plus the file name,
                            // which matches the array entries.
                            String remotePath = "embeddings/" + name;
                            Path localPath = embDir.resolve(name);
                            downloadSingleFile(remotePath, localPath.toString());
                        }
                    }
                } catch (Exception e) {
                    // The first failure stops the remaining downloads and records the message for
                    // the caller.
                    failed = true;
                    failureMessage = e.getMessage();
                    e.printStackTrace();
                } finally {
                    SwingUtilities.invokeLater(() -> {
                        setVisible(false);
                        dispose();
                    });
                }
            }, "model-downloader-thread").start();

        }

        boolean downloadFailed() {
            return failed;
        }

        String getFailureMessage() {
            return failureMessage;
        }

        private void downloadSingleFile(String remotePath, String localPath) throws Exception {
            String urlStr = S3_BASE + remotePath;
            System.out.println("[ModelDownloader] Downloading: " + urlStr + " -> " + localPath);
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // HttpURLConnection does not follow redirects that change protocol. Such a response
            // reaches the status check below as a non-200 code and fails.
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(60_000);

            int responseCode = conn.getResponseCode();
            // Any code other than 200 fails the whole download, including partial-content replies.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Failed to download " + remotePath + " - HTTP " + responseCode);
            }

            long contentLength = conn.getContentLengthLong();
            // A missing length is reported as -1. A length of 0 is also treated as unknown, so the
            // bar switches to indeterminate mode.
            boolean knownSize = contentLength > 0;
            Path target = Path.of(localPath);
            Files.createDirectories(target.getParent());

            // The body goes to "name.part" first, so the existence checks never see a half-written
            // file under the real name.
            Path part = target.resolveSibling(target.getFileName().toString() + ".part");
            SwingUtilities.invokeLater(() -> {
                statusLabel.setText("Downloading " + target.getFileName().toString());
                if (!knownSize) {
                    progressBar.setIndeterminate(true);
                    progressBar.setString("Downloading...");
                } else {
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(0);
                    progressBar.setString("0%");
                }
            });

            try (InputStream in = new BufferedInputStream(conn.getInputStream());
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(part.toFile()))) {

                byte[] buf = new byte[262_144];
                long totalRead = 0;
                int read;
                long lastUpdate = System.currentTimeMillis();
                // The file is copied in 256 KiB reads.
                while ((read = in.read(buf)) != -1) {
                    out.write(buf, 0, read);
                    totalRead += read;
                    if (knownSize) {
                        // The multiplication is done in long, so large files do not overflow. For
                        // example, 50 MiB of 200 MiB gives 5242880000 / 209715200 = 25%.
                        int pct = (int) ((totalRead * 100) / contentLength);
                        long now = System.currentTimeMillis();
                        // UI updates are throttled to one every 300 ms, with the last byte always
                        // reported so the bar reaches its final value.
                        if (now - lastUpdate > 300 || totalRead == contentLength) {
                            lastUpdate = now;
                            // A copy is needed because the lambda can capture only effectively
                            // final values.
                            long totalReadSnapshot = totalRead;
                            SwingUtilities.invokeLater(() -> {
                                progressBar.setValue(pct);
                                progressBar.setString(pct + "%");
                                statusLabel.setText(String.format("Downloading %s — %s / %s",
                                        target.getFileName().toString(),
                                        humanReadableBytes(totalReadSnapshot),
                                        humanReadableBytes(contentLength)));
                            });
                        }
                    } else {
                        long now = System.currentTimeMillis();
                        // With an unknown size there is no percentage, only a byte count,
                        // refreshed once per second.
                        if (now - lastUpdate > 1000) {
                            lastUpdate = now;
                            long totalReadSnapshot = totalRead;
                            SwingUtilities.invokeLater(() -> {
                                statusLabel.setText("Downloading " + target.getFileName().toString() +
                                        " — " + humanReadableBytes(totalReadSnapshot));
                            });
                        }
                    }
                }
                out.flush();
            } finally {
                // The connection is closed even when reading fails. Any .part file left behind is
                // truncated by FileOutputStream on the next attempt.
                conn.disconnect();
            }

            // The finished file replaces any existing target in one move.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("[ModelDownloader] Saved " + target.toString());
            SwingUtilities.invokeLater(() -> {
                statusLabel.setText("Saved " + target.getFileName().toString());
                progressBar.setIndeterminate(false);
                progressBar.setValue(100);
                progressBar.setString("100%");
            });
            // Pauses 250 ms after each file, which keeps the 100% state on screen before the next
            // file resets the bar. An interrupt just ends the pause.
            try { Thread.sleep(250); } catch (InterruptedException ignored) {}
        }

        private String humanReadableBytes(long bytes) {
            if (bytes < 1024) return bytes + " B";
            // exp is the floor of the base-1024 logarithm and picks the unit letter. For example,
            // 1536 gives exp 1 and "1.5 KB", and 5242880 gives exp 2 and "5.0 MB". The decimal
            // mark follows the default locale.
            int exp = (int) (Math.log(bytes) / Math.log(1024));
            String pre = "KMGTPE".charAt(exp-1) + "B";
            return String.format("%.1f %s", bytes / Math.pow(1024, exp), pre);
        }
    }
}
