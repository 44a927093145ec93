/*
 * Callback contract for a file download's start and completion, and for failures reported by
 * numeric code.
 */
package galvaVan;

public interface ColorsCSVFileDownloadListener {
    public static final int LISTING_ERROR = 1;
    public static final int DOWNLOAD_ERROR = 2;
    public void onFileDownloadStarted(String fileName, String fileUrl);
    public void onFileDownloadCompleted(String fileName, String fileUrl);
    /**
     * The code is LISTING_ERROR or DOWNLOAD_ERROR.
     */
    public void onError(int errorCode);
}
