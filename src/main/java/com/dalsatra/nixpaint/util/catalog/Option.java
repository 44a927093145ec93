/*
 * Holds a selectable option with an id, label and enabled flag, created only through its Builder
 * since the constructor is private.
 */
package com.dalsatra.nixpaint.util.catalog;

public class Option {

    public String label;
    public Boolean enabled;
    public long id;

    private Option (long id, String label, String description, boolean enabled) {
        this.label = label;
        this.enabled = enabled;
        this.id = id;
    }

    public static class Builder {

        private long id;
        private String label;
        private String description;
        private Boolean enabled;

        /**
         * Defaults are an empty label, disabled and id -1, so an Option built with no setters has
         * id -1.
         */
        public Builder() {
            label = "";
            description = "";
            enabled = false;
            id = -1;
        }

        /**
         * The enabled field starts false and its setter takes a primitive, so the unboxing here
         * never meets null.
         */
        public Option build() {
            return new Option(id, label, description, enabled);
        }

        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }
    }

}
