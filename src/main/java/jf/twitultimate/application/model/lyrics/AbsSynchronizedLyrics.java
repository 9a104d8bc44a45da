/*
 * Time-synchronized lyrics kept in a SparseArray that maps a start time in milliseconds to a line
 * of text. Callers read lines, offset and valid only after parse has run; isValid and getText both
 * call parse first.
 */
package jf.twitultimate.application.model.lyrics;

import android.util.SparseArray;

public abstract class AbsSynchronizedLyrics extends Lyrics {
    private static final int TIME_OFFSET_MS = 500;
    protected final SparseArray<String> lines = new SparseArray<>();
    protected int offset = 0;

    /**
     * SparseArray keeps its keys sorted, so the loop keeps the last key not after the shifted
     * time. For example, with keys 0, 5000 and 9000 and a position of 4600, the shifted time is
     * 5100 and the line at 5000 is returned. A time before the first key returns the first line.
     */
    public String getLine(int timePosition) {
        timePosition += offset + TIME_OFFSET_MS;

        int previousKey = lines.keyAt(0);
        for (int i = 0; i < lines.size(); i++) {
            int key = lines.keyAt(i);
            if (timePosition < key) break;
            previousKey = key;
        }
        return lines.get(previousKey);
    }

    @Override
    public boolean isValid() {
        parse(true);
        return valid;
    }

    @Override
    public String getText() {
        parse(false);

        if (!valid) {
            return super.getText();
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            builder.append(lines.valueAt(i));
            builder.append("\r\n");
        }
        // Trims the joined text and collapses three or more line breaks into one blank line.
        return builder.toString().trim().replaceAll("(\r?\n){3,}", "\r\n\r\n");
    }

    @Override
    public boolean isSynchronized() {
        return true;
    }
}
