/*
 * Gson-mapped record pairing a brand key and a collection name with an enabled flag. Identity is
 * the key pair alone: equals and hashCode ignore enabled, so entries that differ only in that flag
 * match each other in sets, maps and contains checks.
 */
package com.dalsatra.nixpaint.util;

import com.google.gson.annotations.SerializedName;

/*
  Brand and collection key pair with a flag
  indicating whether it is enabled
 */

public class BrandCollection
{
    @SerializedName("brandKey") public String brandKey;
    @SerializedName("collectionName") public String collectionName;
    @SerializedName("enabled") public Boolean enabled;

    /**
     * Package-private constructor that sets the flag explicitly; the public constructor always
     * starts enabled.
     */
    BrandCollection(String brandKey, String collectionName, boolean enable)
    {
        this.brandKey = brandKey;
        this.collectionName = collectionName;
        this.enabled = enable;
    }

    public BrandCollection(String brandKey, String collectionName)
    {
        this.brandKey = brandKey;
        this.collectionName = collectionName;
        this.enabled = true;
    }

    public void setEnabled(Boolean enabled)
    {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object) return true;
        if (!(object instanceof BrandCollection)) return false;
        BrandCollection brandCollection = (BrandCollection) object;
        return brandKey.equals(brandCollection.brandKey) &&
                collectionName.equals(brandCollection.collectionName);
    }

    @Override
    public int hashCode()
    {
        // Concatenation lets pairs such as "ab"+"c" and "a"+"bc" share a hash, and equals still
        // tells them apart.
        String key = brandKey + collectionName;
        return key.hashCode();
    }
}
