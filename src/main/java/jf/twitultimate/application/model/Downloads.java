package jf.twitultimate.application.model;

/**
 * A downloaded episode: the fields of a search row plus the size of its file.
 */
public class Downloads extends Search {
    private String fileSize;

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }
}
