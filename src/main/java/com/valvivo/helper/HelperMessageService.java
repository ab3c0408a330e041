/*
 * Builds the localized welcome text and recognizes the chat's help and /documents commands.
 * isDocumentCommand only decides whether input is a document command. parseDocumentCommand uses it
 * as a gate, then splits off an action word and an optional argument. It returns a DocumentCommand
 * holding a DocumentAction and, for a single-file delete only, the target name. All message text
 * comes from the bundle that LanguageManager picks for the configured locale.
 */
package com.valvivo.helper;

import com.valvivo.config.Config;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class HelperMessageService {

    public static String buildHelperMessage() {
        ResourceBundle bundle = LanguageManager.getBundle();

        String hello = bundle.getString("helper.hello");
        String helpHint = bundle.getString("helper.helpHint");
        String docs = MessageFormat.format(bundle.getString("helper.docs"),
                Config.USER_FILEWATCHER_DOCS_DIR.toString());
        String model = MessageFormat.format(bundle.getString("helper.model"), Config.MODEL_PATH);
        String commands = bundle.getString("helper.commands");

        // Sections are joined with blank lines in this order: greeting, hint, docs folder,
        // commands, model path. A trailing blank line is appended.
        return String.join("\n\n", hello, helpHint, docs, commands, model) + "\n\n";
    }

    public static boolean isHelpCommand(String input) {
        if (input == null) return false;
        // Matching ignores case and surrounding whitespace, so " HELP " and "?" both count.
        String trimmed = input.trim().toLowerCase();
        return trimmed.equals("help") || trimmed.equals("?");
    }

    public static boolean isDocumentCommand(String input) {
        if (input == null) return false;
        String trimmed = input.trim().toLowerCase();
        // Requiring a following space or an exact match keeps input such as "/documentsx" from
        // being treated as the command.
        return trimmed.startsWith("/documents ") || trimmed.equals("/documents");
    }

    public static DocumentCommand parseDocumentCommand(String input) {
        if (input == null || !isDocumentCommand(input)) {
            return null;
        }

        String trimmed = input.trim();
        // The prefix is cut from the trimmed input without lowercasing it, so the argument keeps
        // its original case and filenames reach the store unchanged.
        String afterCommand = trimmed.substring("/documents".length()).trim();

        if (afterCommand.isEmpty()) {
            return new DocumentCommand(DocumentAction.HELP, null);
        }

        // The limit of 2 keeps everything after the action word as one argument. For example,
        // "delete my notes.txt" gives ["delete", "my notes.txt"].
        String[] parts = afterCommand.split("\\s+", 2);
        String action = parts[0].toLowerCase();

        switch (action) {
            case "list":
                return new DocumentCommand(DocumentAction.LIST, null);
            case "delete":
                if (parts.length < 2) {
                    return new DocumentCommand(DocumentAction.INVALID, null);
                }
                String target = parts[1].trim();
                // "all" in any case means delete everything, so this path never yields a
                // DELETE_FILE for a target spelled "all".
                if (target.equalsIgnoreCase("all")) {
                    return new DocumentCommand(DocumentAction.DELETE_ALL, null);
                }
                return new DocumentCommand(DocumentAction.DELETE_FILE, target);
            default:
                return new DocumentCommand(DocumentAction.INVALID, null);
        }
    }

    public enum DocumentAction {
        LIST,
        DELETE_FILE,
        DELETE_ALL,
        HELP,
        INVALID
    }

    /**
     * Parsed result; parameter is null for every action except DELETE_FILE.
     */
    public static class DocumentCommand {
        public final DocumentAction action;
        public final String parameter;

        public DocumentCommand(DocumentAction action, String parameter) {
            this.action = action;
            this.parameter = parameter;
        }
    }

    public static String getDocumentCommandHelp() {
        ResourceBundle bundle = LanguageManager.getBundle();
        return bundle.getString("helper.commands");
    }
}
