/*
 * Declares the REST calls on the colorfiles path of the annotated endpoint: a GET whose body maps
 * to the listing model, and an OPTIONS whose body maps to Empty.
 */
package galvaVan;

import galvaVan.model.ColorsCSVFilesResponse;
import galvaVan.model.Empty;

import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;

@Service(endpoint="https://api.colorvendor.example/csv")
public interface ColorsCSVFilesClient {
    @Operation(method = "GET", path = "/colorfiles")
    ColorsCSVFilesResponse colorfilesGet();
    @Operation(method = "OPTIONS", path = "/colorfiles")
    Empty colorfilesOptions();

    /**
     * Sends a caller-built request and returns the raw response, without mapping it to a model.
     */
    ApiResponse execute(ApiRequest request);

}
