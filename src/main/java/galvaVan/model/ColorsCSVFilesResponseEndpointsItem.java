/*
 * Gson model of one endpoint entry with getters only; bucket and prefix come from the keys of the
 * same names and stay null when a key is absent.
 */
package galvaVan.model;

public class ColorsCSVFilesResponseEndpointsItem {

  /**
   * Gets or Sets bucket
   */
  @com.google.gson.annotations.SerializedName("bucket")
  private String bucket = null;

  /**
   * Gets or Sets prefix
   */
  @com.google.gson.annotations.SerializedName("prefix")
  private String prefix = null;

  /**
   * Get bucket
   * @return bucket
   **/
  
  public String getBucket() {
    return bucket;
  }

  /**
   * Get prefix
   * @return prefix
   **/
  
  public String getPrefix() {
    return prefix;
  }

}
