/*
 * Describes a paint brand tied to a region and read from catalog JSON, with Gson matching each
 * field to the snake_case key in its @SerializedName annotation. The constructor is private, so
 * outside code builds a Brand through Builder, setting fields in any order before calling build.
 */
package com.dalsatra.nixpaint.util.catalog;

import com.google.gson.annotations.SerializedName;

public class Brand {
    @SerializedName("brand_id")
    public long brandId;

    @SerializedName("region_id")
    public long regionId;

    @SerializedName("brand_key")
    public String brandKey;

    @SerializedName("brand_name")
    public String brandName;

    @SerializedName("stores_url")
    public String storesUrl;

    private Brand(long brandId, long regionId, String brandKey, String brandName, String storesUrl) {
        this.brandId = brandId;
        this.regionId = regionId;
        this.brandKey = brandKey;
        this.brandName = brandName;
        this.storesUrl = storesUrl;
    }

    /**
     * Any setter left uncalled leaves its field at the Java default, so the id fields become 0 and
     * the strings null.
     */
    public static class Builder {
        private long brandId;
        private long regionId;
        private String brandKey;
        private String brandName;
        private String storesUrl;

        /**
         * Each call returns a new Brand from the Builder's current values.
         */
        public Brand build() {
            return new Brand(brandId, regionId, brandKey, brandName, storesUrl);
        }

        public Builder setBrandId(long brandId) {
            this.brandId = brandId;
            return this;
        }

        public Builder setBrandKey(String brandKey) {
            this.brandKey = brandKey;
            return this;
        }

        public Builder setBrandName(String brandName) {
            this.brandName = brandName;
            return this;
        }

        public Builder setRegionId(long regionId) {
            this.regionId = regionId;
            return this;
        }

        public Builder setStoresUrl(String storesUrl) {
            this.storesUrl = storesUrl;
            return this;
        }
    }

}
