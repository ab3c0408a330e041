/*
 * Converts text into fixed-length token id and attention mask arrays using a WordPiece vocabulary
 * file, in which each line's zero-based position is its token id. Text is lowercased and split on
 * whitespace, and a small set of punctuation marks is split off as separate tokens. Each resulting
 * word is then broken greedily into the longest subwords found in the vocabulary. tokenize wraps
 * the token sequence in [CLS] and [SEP], drops any tokens past maxLen and pads the rest with the
 * pad id under a zero mask.
 */
package com.valvivo.embed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HuggingFaceTokenizer {

    private final Map<String, Integer> vocab = new HashMap<>();
    private final Map<Integer, String> invVocab = new HashMap<>();

    private final int padTokenId;
    private final int clsTokenId;
    private final int sepTokenId;

    public HuggingFaceTokenizer(String vocabPath, String tokenizerConfigPath) throws IOException {
        loadVocab(vocabPath);

        // If a special token is missing from the vocabulary, these fixed fallback ids are used
        // instead.
        this.padTokenId = vocab.getOrDefault("[PAD]", 0);
        this.clsTokenId = vocab.getOrDefault("[CLS]", 101);
        this.sepTokenId = vocab.getOrDefault("[SEP]", 102);
    }

    private void loadVocab(String path) throws IOException {
        // Each line is trimmed before use. If a line repeats an earlier token, the later line's
        // index replaces the earlier one in the vocab map.
        List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
        int index = 0;

        for (String token : lines) {
            vocab.put(token.trim(), index);
            invVocab.put(index, token.trim());
            index++;
        }
    }

    private List<String> basicTokenize(String text) {
        // Simple whitespace + punctuation splitting
        text = text.toLowerCase(Locale.ROOT);
        // Each listed punctuation mark gets spaces on both sides, so it becomes its own token. For
        // example, "Hi, there!" becomes the tokens hi , there !.
        text = text.replaceAll("([.,!?;:()\"'])", " $1 ");
        String[] parts = text.trim().split("\\s+");
        return Arrays.asList(parts);
    }

    /**
     * If the whole word is in the vocabulary, it is kept as is. Otherwise the longest matching
     * prefix is taken, and each later piece is looked up with a "##" prefix. For example, with
     * "play" and "##ing" but not "playing" in the vocabulary, "playing" yields play then ##ing.
     */
    private List<String> wordpieceTokenize(String token) {
        List<String> result = new ArrayList<>();

        if (vocab.containsKey(token)) {
            result.add(token);
            return result;
        }

        int start = 0;

        while (start < token.length()) {
            String longest = null;

            for (int end = token.length(); end > start; end--) {
                String sub = token.substring(start, end);

                if (start > 0) {
                    sub = "##" + sub;
                }

                if (vocab.containsKey(sub)) {
                    longest = sub;
                    break;
                }
            }

            // A position with no match appends [UNK] and ends the word. Any pieces already matched
            // stay in the result before it.
            if (longest == null) {
                result.add("[UNK]");
                return result;
            }

            result.add(longest);
            // The cursor advances by the matched characters only, not counting the "##" marker. In
            // the example, "##ing" moves it by 3, from 4 to 7.
            start += longest.startsWith("##") ? longest.length() - 2 : longest.length();
        }

        return result;
    }

    public static class Tokenized {
        public final int[] inputIds;
        public final int[] attentionMask;

        public Tokenized(int[] inputIds, int[] attentionMask) {
            this.inputIds = inputIds;
            this.attentionMask = attentionMask;
        }
    }

    public Tokenized tokenize(String text, int maxLen) {

        List<String> tokens = new ArrayList<>();

        tokens.add("[CLS]");

        // Empty text splits into a single empty string, which yields no pieces unless the
        // vocabulary has an empty line, so the sequence is just [CLS] [SEP].
        for (String tok : basicTokenize(text)) {
            tokens.addAll(wordpieceTokenize(tok));
        }

        tokens.add("[SEP]");

        int[] inputIds = new int[maxLen];
        int[] attentionMask = new int[maxLen];

        int i = 0;

        for (String tok : tokens) {
            if (i >= maxLen) break;

            // Special tokens are looked up here by their strings, not through clsTokenId or
            // sepTokenId.
            inputIds[i] =
                    vocab.getOrDefault(tok, vocab.get("[UNK]"));

            attentionMask[i] = 1;

            i++;
        }

        // For example, with maxLen 5 and text "Hi!", the tokens [CLS] hi ! [SEP] fill four slots
        // with mask 1, and the last slot gets the pad id with mask 0.
        for (; i < maxLen; i++) {
            inputIds[i] = padTokenId;
            attentionMask[i] = 0;
        }

        return new Tokenized(inputIds, attentionMask);
    }
}
