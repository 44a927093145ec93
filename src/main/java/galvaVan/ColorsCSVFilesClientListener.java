/*
 * Callback that receives the parsed colorfiles listing response.
 */
package galvaVan;

import galvaVan.model.ColorsCSVFilesResponse;

public interface ColorsCSVFilesClientListener {
    void onApiResponse(ColorsCSVFilesResponse colorsCSVFilesResponse);

}
