/*
 * Holds one stored file's key, last-modified date, size, video flag and type, all fixed at
 * construction. Only the checked flag can change, through setChecked. isChecked and getChecked
 * read the same field, so either accessor style sees the current selection.
 */
package com.app.backup.backup.Models;

import java.util.Date;

/**
 * A file stored in the cloud (document, audio, app or WhatsApp backup): its key, date, size, type
 * and whether it is selected.
 */
public class BackupDocumentModel {
    private final String key;
    private final Date lastModifiedDate;
    /**
     * Stored as a long, so values beyond Integer.MAX_VALUE fit.
     */
    private final long fileSize;
    private boolean checked;
    private final boolean video;
    private final String type;

    /**
     * No argument is checked, so a null key, date or type is stored exactly as given.
     */
    public BackupDocumentModel(String key, Date lastModifiedDate, long fileSize, boolean checked,
                               boolean video, String type) {
        this.key = key;
        this.lastModifiedDate = lastModifiedDate;
        this.fileSize = fileSize;
        this.checked = checked;
        this.video = video;
        this.type = type;
    }

    public String getKey() {
        return key;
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

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isVideo() {
        return video;
    }

    public String getType() {
        return type;
    }
}
