/*
 * Mutable bean for a local file chosen for upload. It holds the path text, the File, the type text
 * and a selection flag, each filled through setters after the no-argument constructor. isFile and
 * getFile return the same File, just as isChecked and getChecked share checked.
 */
package com.app.backup.backup.Models;

import java.io.File;

/**
 * A file picked for upload (document, audio, app backup or WhatsApp file) and whether it is
 * selected.
 */
public class DocumentModel {
    private String documnetPath;
    private boolean checked;
    private File file;
    /**
     * Starts empty rather than null, so getFileType returns null only if null is explicitly set.
     */
    private String fileType = "";

    public String getDocumnetPath() {
        return documnetPath;
    }

    public void setDocumnetPath(String documnetPath) {
        this.documnetPath = documnetPath;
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

    public File isFile() {
        return file;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
