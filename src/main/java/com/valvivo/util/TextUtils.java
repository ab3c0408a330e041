/*
 * Cuts text into fixed-size overlapping character windows for indexing.
 */
package com.valvivo.util;

import java.util.ArrayList;
import java.util.List;

public class TextUtils {

    /**
     * Splits text into pieces of at most chunkSize characters. Each piece starts chunkSize -
     * overlap characters after the one before, so neighbours share overlap characters.
     */
    public static List<String> chunkText(String text, int chunkSize, int overlap) {
        List<String> chunks = new ArrayList<>();
        // Must be positive, so overlap has to stay below chunkSize.
        int step = chunkSize - overlap;
        for (int start = 0; start < text.length(); start += step) {
            int end = Math.min(start + chunkSize, text.length());
            chunks.add(text.substring(start, end));
            // Stops at the window reaching the end: 1200 characters with size 500 and overlap 50
            // give 0–500, 450–950 and 900–1200.
            if (end == text.length()) break;
        }
        return chunks;
    }
}
