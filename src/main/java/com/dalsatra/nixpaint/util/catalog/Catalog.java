/*
 * Top-level catalog JSON shape, with the brand and region lists under the keys "brands" and
 * "regions".
 */
package com.dalsatra.nixpaint.util.catalog;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Catalog {

    @SerializedName("brands")
    public List<Brand> brands;

    @SerializedName("regions")
    public List<Region> regions;
}
