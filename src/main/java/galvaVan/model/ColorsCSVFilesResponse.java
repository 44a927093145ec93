package galvaVan.model;

import java.util.List;

public class ColorsCSVFilesResponse {

  /**
   * Gets or Sets client
   */
  @com.google.gson.annotations.SerializedName("client")
  private String client = null;

  /**
   * Gets or Sets databaseVersion
   */
  @com.google.gson.annotations.SerializedName("database_version")
  private String databaseVersion = null;

  /**
   * Gets or Sets endpoints
   */
  @com.google.gson.annotations.SerializedName("endpoints")
  private List<ColorsCSVFilesResponseEndpointsItem> endpoints = null;

  /**
   * Get client
   * @return client
   **/
  
  public String getClient() {
    return client;
  }

  /**
   * Get databaseVersion
   * @return databaseVersion
   **/
  
  public String getDatabaseVersion() {
    return databaseVersion;
  }

  /**
   * Get endpoints
   * @return endpoints
   **/
  
  public List<ColorsCSVFilesResponseEndpointsItem> getEndpoints() {
    // May be null when the response has no endpoints key. This is the stored list itself, so
    // changes to it change this object.
    return endpoints;
  }


  /**
   * Set the client
   * @param client the client to set
   **/
  public void setClient(String client) {
    this.client = client;
  }

  /**
   * Set the databaseVersion
   * @param databaseVersion the databaseVersion to set
   **/
  public void setDatabaseVersion(String databaseVersion) {
    this.databaseVersion = databaseVersion;
  }

  /**
   * Set the endpoints
   * @param endpoints the endpoints to set
   **/
  public void setEndpoints(List<ColorsCSVFilesResponseEndpointsItem> endpoints) {
    // Stores the given list as is, so later changes the caller makes are seen here.
    this.endpoints = endpoints;
  }

}
