package com.amplifyframework.datastore.generated.model;

import com.amplifyframework.core.model.Model;
import com.amplifyframework.core.model.annotations.ModelConfig;
import com.amplifyframework.core.model.annotations.ModelField;

/**
 * The API's Todo type: a user's name and storage figures under an id.
 */
@ModelConfig(pluralName = "Todos")
public final class Todo implements Model {
    private @ModelField(targetType = "ID", isRequired = true) String id;
    private @ModelField(targetType = "String") String name;
    /**
     * Space figures are kept as text, so a caller must parse them before comparing or adding them.
     */
    private @ModelField(targetType = "String") String spaceUsed;
    private @ModelField(targetType = "String") String totalSpace;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSpaceUsed() {
        return spaceUsed;
    }

    public String getTotalSpace() {
        return totalSpace;
    }
}
