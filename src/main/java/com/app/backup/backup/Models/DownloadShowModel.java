/*
 * Immutable holder for a restored file: its File, path text, checked and video flags, and type,
 * all set in the constructor with no setters. The File is read through isFile. The checked flag
 * cannot change after construction.
 */
package com.app.backup.backup.Models;

import java.io.File;

/**
 * A restored file shown in the restored files list.
 */
public class DownloadShowModel {
    private final File file;
    private final String path;
    private final boolean checked;
    private final boolean video;
    private final String type;

    public DownloadShowModel(File file, String path, boolean checked, boolean video, String type) {
        this.file = file;
        this.path = path;
        this.checked = checked;
        this.video = video;
        this.type = type;
    }

    public File isFile() {
        return file;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isVideo() {
        return video;
    }

    public String getType() {
        return type;
    }
}
