/*
 * Gson model of one region: a numeric id plus up to six localized names. It is filled either by
 * deserializing region_id and the region_name_ keys, or by chaining Builder setters and calling
 * build. The Builder keeps the values in its own fields and copies them into the private
 * constructor only at build. One Builder can therefore build several Regions, each with the values
 * set so far.
 */
package com.dalsatra.nixpaint.util.catalog;

import com.google.gson.annotations.SerializedName;

/**
 * One region ID with a display name per language, each mapped from a region_name_ key by its
 * suffix.
 */
public class Region {

    /**
     * Read from the region_id key; if the key is missing, the field stays 0.
     */
    @SerializedName("region_id")
    public long regionId;

    /**
     * Each name field maps to one JSON key; a language absent from the JSON leaves its field null.
     */
    @SerializedName("region_name_en")
    public String nameEn;

    @SerializedName("region_name_fr")
    public String nameFr;

    @SerializedName("region_name_es")
    public String nameEs;

    @SerializedName("region_name_in")
    public String nameIn;

    @SerializedName("region_name_ja")
    public String nameJa;

    @SerializedName("region_name_ko")
    public String nameKo;

    /**
     * Private; code outside the class creates instances only through Builder.
     */
    private Region(long regionId, String regionNameEn, String regionNameFr, String regionNameEs,
                    String regionNameIn, String regionNameJa, String regionNameKo) {
        this.regionId = regionId;
        this.nameEn = regionNameEn;
        this.nameFr = regionNameFr;
        this.nameEs = regionNameEs;
        this.nameIn = regionNameIn;
        this.nameJa = regionNameJa;
        this.nameKo = regionNameKo;
    }

    /**
     * Unset names stay null and regionId stays 0; build checks nothing.
     */
    public static class Builder {
        private long regionId;
        private String nameEn;
        private String nameFr;
        private String nameEs;
        private String nameIn;
        private String nameJa;
        private String nameKo;

        public Region build() {
            // Argument order must match the constructor, since all six names are Strings and a
            // swap would still compile.
            return new Region(regionId, nameEn, nameFr, nameEs, nameIn, nameJa, nameKo);
        }

        /**
         * Each setter returns the same Builder so calls can chain, and setting a field twice keeps
         * the last value. For example, new Builder().setRegionId(2).setNameEn(name).build() gives
         * a Region whose other five names are null.
         */
        public Builder setRegionId(long regionId) {
            this.regionId = regionId;
            return this;
        }

        public Builder setNameEn(String nameEn) {
            this.nameEn = nameEn;
            return this;
        }

        public Builder setNameFr(String nameFr) {
            this.nameFr = nameFr;
            return this;
        }

        public Builder setNameEs(String nameEs) {
            this.nameEs = nameEs;
            return this;
        }

        public Builder setNameIn(String nameIn) {
            this.nameIn = nameIn;
            return this;
        }

        public Builder setNameJa(String nameJa) {
            this.nameJa = nameJa;
            return this;
        }

        public Builder setNameKo(String nameKo) {
            this.nameKo = nameKo;
            return this;
        }
    }

}
