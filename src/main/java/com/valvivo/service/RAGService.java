/*
 * Declares what the chat window calls: initialize once before any query or command, use
 * isSystemCommand to choose between processCommand and processQueryWithSources, and call shutdown
 * at the end, with the two nested classes carrying results back.
 */
package com.valvivo.service;

import java.util.List;

/**
 * Answers questions from the indexed documents and runs the chat's system commands.
 */
public interface RAGService {

    void initialize() throws Exception;

    String processQuery(String query) throws Exception;

    RAGResponse processQueryWithSources(String query) throws Exception;

    long getDocumentCount();

    boolean isSystemCommand(String query);

    CommandResponse processCommand(String query) throws Exception;

    void shutdown();

    /**
     * The model's answer and one "source (score: n.nn)" line per retrieved chunk, best first.
     */
    class RAGResponse {
        private final String answer;
        /**
         * Kept as passed, not copied, so later changes the caller makes to the list show through
         * getSources.
         */
        private final List<String> sources;

        public RAGResponse(String answer, List<String> sources) {
            this.answer = answer;
            this.sources = sources;
        }

        public String getAnswer() {
            return answer;
        }

        public List<String> getSources() {
            return sources;
        }
    }

    /**
     * A command's reply text and whether it succeeded; a failed command still carries a message to
     * show.
     */
    class CommandResponse {
        private final String message;
        private final boolean success;

        public CommandResponse(String message, boolean success) {
            this.message = message;
            this.success = success;
        }

        public String getMessage() {
            return message;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
