/*
 * Immutable record assembled through the nested Builder: each builder method stores one value and
 * returns the builder so calls chain, and build() passes all six values to the private
 * constructor. Getters return the stored values unchanged. The ModelField annotation marks only id
 * as required, and every field is typed as a plain String, the storage figures included. build()
 * checks nothing, so a builder that never had id() called yields an object whose id is null.
 */
package com.amplifyframework.datastore.generated.model;

import com.amplifyframework.core.model.Model;
import com.amplifyframework.core.model.annotations.ModelConfig;
import com.amplifyframework.core.model.annotations.ModelField;

/**
 * The app's user record in the API (GraphQL type BackupAppUserInfo): one per phone number, which
 * is its id.
 */
@ModelConfig(pluralName = "BackupAppUserInfos")
public final class BackupAppUserInfo implements Model {
    /**
     * The ID-typed key, and the only field whose annotation marks it as required.
     */
    private final @ModelField(targetType = "ID", isRequired = true) String id;
    private final @ModelField(targetType = "String") String name;
    private final @ModelField(targetType = "String") String s3LocationPath;
    private final @ModelField(targetType = "String") String spaceUsed;
    private final @ModelField(targetType = "String") String totalSpace;
    private final @ModelField(targetType = "String") String totalLogins;

    /**
     * Private, so instances can only come from Builder.build().
     */
    private BackupAppUserInfo(String id, String name, String s3LocationPath, String spaceUsed,
                              String totalSpace, String totalLogins) {
        this.id = id;
        this.name = name;
        this.s3LocationPath = s3LocationPath;
        this.spaceUsed = spaceUsed;
        this.totalSpace = totalSpace;
        this.totalLogins = totalLogins;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getS3LocationPath() {
        return s3LocationPath;
    }

    public String getSpaceUsed() {
        return spaceUsed;
    }

    public String getTotalSpace() {
        return totalSpace;
    }

    public String getTotalLogins() {
        return totalLogins;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Builder fields start as null, and each setter overwrites the previous value, so the last
         * call wins.
         */
        private String id;
        private String name;
        private String s3LocationPath;
        private String spaceUsed;
        private String totalSpace;
        private String totalLogins;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder s3LocationPath(String s3LocationPath) {
            this.s3LocationPath = s3LocationPath;
            return this;
        }

        public Builder spaceUsed(String spaceUsed) {
            this.spaceUsed = spaceUsed;
            return this;
        }

        public Builder totalSpace(String totalSpace) {
            this.totalSpace = totalSpace;
            return this;
        }

        public Builder totalLogins(String totalLogins) {
            this.totalLogins = totalLogins;
            return this;
        }

        /**
         * Any value that was never set stays null in the built object.
         */
        public BackupAppUserInfo build() {
            return new BackupAppUserInfo(id, name, s3LocationPath, spaceUsed, totalSpace, totalLogins);
        }
    }
}
