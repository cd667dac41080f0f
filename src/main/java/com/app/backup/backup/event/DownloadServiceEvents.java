/*
 * Carries a type string and a list of storage items. The type starts empty and has no setter. The
 * list starts as a new empty list and can be replaced through its setter.
 */
package com.app.backup.backup.event;

import com.amplifyframework.storage.StorageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored items a screen hands to the download service.
 */
public class DownloadServiceEvents {
    private String type = "";
    private List<StorageItem> storageItemList = new ArrayList<>();

    public String getType() {
        return type;
    }

    public List<StorageItem> getStorageItemList() {
        return storageItemList;
    }

    public void setStorageItemList(List<StorageItem> storageItemList) {
        this.storageItemList = storageItemList;
    }
}
