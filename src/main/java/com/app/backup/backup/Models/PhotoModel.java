/*
 * Mutable bean for a photo or video on the device, filled through setters with its path text,
 * File, video flag, size, selection and last-modified value. isFile returns the File. Until a
 * setter runs, each field holds its default: null, false or 0.
 */
package com.app.backup.backup.Models;

import java.io.File;

/**
 * A photo or video on the device: its path, file, size, date and whether it is selected.
 */
public class PhotoModel {
    private String imageURI;
    private boolean checked;
    private boolean video;
    private File file;
    private long fileSize;
    /**
     * Despite the name, this holds a long rather than text, and its getter and setter use long as
     * well.
     */
    private long lastModifiedString;

    public String getImageURI() {
        return imageURI;
    }

    public void setImageURI(String imageURI) {
        this.imageURI = imageURI;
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

    public void setVideo(boolean video) {
        this.video = video;
    }

    public File isFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getLastModifiedString() {
        return lastModifiedString;
    }

    public void setLastModifiedString(long lastModifiedString) {
        this.lastModifiedString = lastModifiedString;
    }
}
