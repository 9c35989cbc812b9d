/*
 * Holds, without change after construction, the page waiting on a volume download: the page code
 * plus the ids, names and flag to reopen it with. The constructor stores each value as given, and
 * the getters return them as stored, except getFilename.
 */
package app.data;

/**
 * The page the app is waiting for while a volume downloads (AppState.setLibraryData): the page
 * code the user asked for and the positions to open it at once the download completes
 * (DownloadCompleteListener passes them on to MainActivity.openPageWithHistory as the phrase ids,
 * the verse and the flag).
 */
public class LibraryIndex {
    private final String filename;
    private final String volumeId;
    private final String pageId;
    private final String bookName;
    private final String section;
    private final boolean language;

    public LibraryIndex(String filename, String volumeId, String pageId, String bookName, String section, boolean language) {
        this.filename = filename;
        this.volumeId = volumeId;
        this.pageId = pageId;
        this.bookName = bookName;
        this.section = section;
        this.language = language;
    }

    /** The page code (file name stem) asked for, such as "tal-bav-vil-ber-2a". */
    public String getFilename() {
        // A null page code comes back as an empty string, so callers can compare or concatenate it
        // without a null check; the other getters may still return null.
        return filename == null ? "" : filename;
    }

    public String getVolumeId() {
        return volumeId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getBookName() {
        return bookName;
    }

    public String getSection() {
        return section;
    }

    public boolean getLanguage() {
        return language;
    }
}
