package jf.twitultimate.application.model.lyrics;

/**
 * Plain lyrics: the raw text, valid when it holds anything but blanks. Synchronized lyrics
 * override parse to fill their timed lines.
 */
public class Lyrics {
    public String text;
    protected boolean valid = false;

    public void parse(boolean check) {
        valid = text != null && !text.trim().isEmpty();
    }

    public boolean isValid() {
        parse(true);
        return valid;
    }

    public String getText() {
        return text == null ? "" : text.trim();
    }

    public boolean isSynchronized() {
        return false;
    }
}
