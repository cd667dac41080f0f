package com.app.backup.backup.Models;

import java.util.Date;

/**
 * A photo or video stored in the cloud: the key of the original, the key of its thumbnail, its
 * date and size, and whether it is selected.
 */
public class BackupPhotoModel {
    private final String originalKey;
    private final String thumnailkey;
    private final Date lastModifiedDate;
    private final long fileSize;
    private boolean checked;
    private final boolean video;

    public BackupPhotoModel(String originalKey, String thumnailkey, Date lastModifiedDate, long fileSize,
                            boolean checked, boolean video) {
        this.originalKey = originalKey;
        this.thumnailkey = thumnailkey;
        this.lastModifiedDate = lastModifiedDate;
        this.fileSize = fileSize;
        this.checked = checked;
        this.video = video;
    }

    public String getOriginalKey() {
        return originalKey;
    }

    public String getThumnailkey() {
        return thumnailkey;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public long getFileSize() {
        return fileSize;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isVideo() {
        return video;
    }
}
