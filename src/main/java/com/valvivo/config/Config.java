/*
 * Holds the application's fixed paths and settings, derived from the operating system, from where
 * the code is installed and from JVM system properties. Every value is read once at class
 * initialization, so any -D override must be set before Config is first used. The getters create
 * directories on demand. On the first call without a sqlite.path override, getSqlitePath also
 * copies the bundled chroma_db directory into the per-user db directory so it can be written.
 * Static fields are initialized in the order they appear, which is why each derived path comes
 * after the one it resolves against.
 */
package com.valvivo.config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.stream.Stream;

public class Config {

    public static final String KIBI_CHUNK_SEPARATOR = "KIBICHUNKSEPARATOR";
        
    /**
     * Matches any os.name containing "win" in any case. Every other system, Linux included, gets
     * the home-relative Library/Application Support layout below.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("win");
    
    public static final String BASE_DIR = resolveBaseDir();

    /**
     * Uses the parent directory of the code source location. For a jar, that is the folder holding
     * the jar. If the location cannot be turned into a file path, the working directory is used
     * instead.
     */
    private static String resolveBaseDir() {
        try {
            return new File(
                Config.class.getProtectionDomain().getCodeSource().getLocation().toURI()
            ).getParentFile().getAbsolutePath();
        } catch (Exception e) {
            return System.getProperty("user.dir");
        }
    }

    /**
     * On non-Windows systems, the icon is looked up in a Resources directory beside BASE_DIR's
     * parent directory, not inside BASE_DIR.
     */
    public static final String APP_ICON_PATH = IS_WINDOWS ?
        BASE_DIR + File.separator + "kibi_windows_icon.ico" :
        BASE_DIR + File.separator + ".." + File.separator + "Resources" + File.separator + "AppIcon.icns";
        
    public static final Path USER_FILEWATCHER_DOCS_DIR = IS_WINDOWS ?
        Path.of(System.getenv("LOCALAPPDATA"), "KIBI", "docs") :
        Path.of(System.getProperty("user.home"), "Library", "Application Support", "KIBI", "docs");
        
    public static final Path APP_SUPPORT_DIR =
        IS_WINDOWS ?
            Path.of(System.getenv("LOCALAPPDATA"), "KIBI") :
            Path.of(System.getProperty("user.home"), "Library", "Application Support", "KIBI");

    public static final Path MODELS_DIR =
            APP_SUPPORT_DIR.resolve("models");

    public static final Path EMBEDDINGS_DIR =
            MODELS_DIR.resolve("embeddings");

    public static final Path SQLITE_DIR =
            APP_SUPPORT_DIR.resolve("db");

    /**
     * The bundled data lives under BASE_DIR/data, next to the code, and is treated as read-only.
     * Writable copies go under APP_SUPPORT_DIR.
     */
    private static final Path BUNDLED_DATA_DIR =
            Path.of(BASE_DIR, "data");

    private static final Path BUNDLED_CHROMA_DB_DIR =
            BUNDLED_DATA_DIR.resolve("chroma_db");

    private static final Path BUNDLED_DOCS_DIR =
            BUNDLED_DATA_DIR.resolve("docs");

    public static final String MODEL_NAME =
            System.getProperty(
                "model.name",
                "mistral-7b-instruct-v0.2.Q4_K_M.gguf"
            );

    public static final String MODEL_PATH =
        System.getProperty(
            "model.path",
            MODELS_DIR.resolve(MODEL_NAME).toString()
    );

    public static final String ONNX_EMBED_MODEL =
    System.getProperty(
        "embed.model.path",
        EMBEDDINGS_DIR
            .resolve("all-MiniLM-L6-v2.onnx")
            .toString()
    );

    public static final String EMBEDDINGS_PATH =
    System.getProperty(
        "embeddings.path",
        EMBEDDINGS_DIR.toString()
    );

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case. Any other value, such as
     * "yes" or "1", leaves GPU use off.
     */
    public static final boolean USE_GPU =
        Boolean.parseBoolean(
            System.getProperty("kibi.gpu.enabled", "false")
    );

    public static final String LLAMA_BINARY =
        System.getProperty(
            "kibi.gpu.binary",
            System.getProperty("user.home") + "/llama.cpp/build/bin/llama-cli"
    );

    /**
     * A non-numeric kibi.gpu.layers value makes parseInt throw while the class is being
     * initialized. Any later use of Config then fails with an initialization error.
     */
    public static final int GPU_LAYERS =
        Integer.parseInt(
            System.getProperty("kibi.gpu.layers", "99")
    );

    public static final int TOP_K = 5;

    public static final int CHUNK_SIZE = 500;

    public static final int CHUNK_OVERLAP = 50;


    /**
     * An explicit sqlite.path is returned as is, even when blank, and the bundled-database copy is
     * then skipped. Otherwise the returned path is SQLITE_DIR/chroma_db/chroma.sqlite3. That file
     * exists only if the bundled directory was copied in.
     */
    public static String getSqlitePath() {

        // Allow explicit override
        String override = System.getProperty("sqlite.path");
        if (override != null) {
            return override;
        }

        initializeWritableDatabase();

        return SQLITE_DIR
                .resolve("chroma_db")
                .resolve("chroma.sqlite3")
                .toString();
    }

    /**
     * Synchronized so that two threads calling getSqlitePath at once cannot both start the copy.
     * Only the target directory's existence is checked, so once it exists it is never copied again
     * from the bundle.
     */
    private static synchronized void initializeWritableDatabase() {

        try {

            Path targetDbDir =
                    SQLITE_DIR.resolve("chroma_db");

            // Already initialized
            if (Files.exists(targetDbDir)) {
                return;
            }

            Files.createDirectories(SQLITE_DIR);

            Path sourceDbDir = getBundledChromaDbDir();

            // If the bundled directory is missing, the method returns without creating the target.
            // A later call will therefore try the copy again.
            if (!Files.exists(sourceDbDir)
                    || !Files.isDirectory(sourceDbDir)) {

                System.err.println(
                        "[Config] Bundled chroma_db directory not found at "
                                + sourceDbDir);

                return;
            }

            System.out.println(
                    "[Config] Copying bundled Chroma DB...");

            copyRecursive(sourceDbDir, targetDbDir);

            System.out.println(
                    "[Config] Chroma DB initialized at "
                            + targetDbDir);

        } catch (Exception e) {

            // Any I/O failure, including a RuntimeException raised inside copyRecursive, reaches
            // the caller as an unchecked exception.
            throw new RuntimeException(
                    "Failed to initialize Chroma DB",
                    e);
        }
    }

    /**
     * Files.walk visits a directory before its contents, so each destination directory exists
     * before files are copied into it. The source root relativizes to an empty path, which makes
     * the first step create the target directory itself.
     */
    private static void copyRecursive(Path source, Path target) throws Exception {

        // The walk stream holds open directory handles, so try-with-resources closes it even when
        // the copy fails partway.
        try (Stream<Path> paths = Files.walk(source)) {
            paths.forEach(src -> {

                try {

                    Path relative = source.relativize(src);
                    Path dest = target.resolve(relative);

                    if (Files.isDirectory(src)) {

                        Files.createDirectories(dest);

                    } else {

                        Files.copy(
                                src,
                                dest,
                                StandardCopyOption.REPLACE_EXISTING
                        );
                    }

                } catch (Exception e) {

                    // The forEach consumer cannot throw checked exceptions, so copy errors are
                    // wrapped here. They leave the walk at the first failing entry.
                    throw new RuntimeException(
                            "Failed copying " + src,
                            e
                    );
                }
            });
        }
    }

    /**
     * A blank chroma_db.path is ignored and the bundled default is used instead.
     */
    public static Path getBundledChromaDbDir() {

        String override =
                System.getProperty("chroma_db.path");

        if (override != null && !override.isBlank()) {

            return Path.of(override);
        }

        return BUNDLED_CHROMA_DB_DIR;
    }

    /**
     * Unlike getFileWatcherDocsDir, this returns the path without creating it.
     */
    public static Path getDocsDir() {

        // Allow explicit override
        String override =
                System.getProperty("docs.dir");

        if (override != null
                && !override.isBlank()) {

            return Path.of(override);
        }

        // Bundled default
        return BUNDLED_DOCS_DIR;
    }

    /**
     * Creates the chosen directory before returning it. Files.createDirectories does nothing when
     * the directory already exists, so calling this repeatedly is harmless. A failure to create it
     * surfaces as a RuntimeException.
     */
    public static Path getFileWatcherDocsDir() {

        String override = System.getProperty("filewatcher.dir");

        if (override != null && !override.isBlank()) {

            Path overridePath = Path.of(override);

            try {

                Files.createDirectories(overridePath);

                return overridePath;

            } catch (Exception e) {

                throw new RuntimeException(
                        "Failed to create filewatcher.dir: " + overridePath,
                        e
                );
            }
        }

        try {

            Files.createDirectories(USER_FILEWATCHER_DOCS_DIR);

            return USER_FILEWATCHER_DOCS_DIR;

        } catch (Exception e) {

            throw new RuntimeException(
                    "Failed to create user FileWatcher docs dir: "
                            + USER_FILEWATCHER_DOCS_DIR,
                    e
            );
        }
    }


    public static final Locale APP_LOCALE = resolveLocale();

    /**
     * kibi.lang is parsed as a BCP 47 language tag. For example, "de-CH" gives German for
     * Switzerland. A blank or missing value falls back to the JVM's default locale.
     */
    private static Locale resolveLocale() {

        String override =
                System.getProperty("kibi.lang");

        if (override != null && !override.isBlank()) {

            return Locale.forLanguageTag(override);
        }

        return Locale.getDefault();
    }
}
