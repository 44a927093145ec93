/*
 * Receives a listing's client, database version and endpoint strings, or an error code with its
 * message.
 */
package galvaVan;

import java.util.ArrayList;

public interface ColorsCSVFilesListingListener {
    void onFileListingSuccess(String client, String databaseVersion, ArrayList<String> endpoints);
    void onFileListingError(String errorCode, String errorMessage);
}
