/*
 * Carries one upload batch: a category from the uploadType enum, plus photo and document lists
 * that start empty and can be replaced through setters. The type stays null until setType is
 * called.
 */
package com.app.backup.backup.event;

import com.app.backup.backup.Models.DocumentModel;
import com.app.backup.backup.Models.PhotoModel;

import java.util.ArrayList;

/**
 * The files a screen hands to the upload service, and their category.
 */
public class ServiceEvents {
    /**
     * Six categories with lowercase constant names, so name() returns a string such as "video"
     * directly.
     */
    public enum uploadType { photo, video, document, audio, apps, whatsapp }

    private uploadType type;
    private ArrayList<PhotoModel> photoModelArrayList = new ArrayList<>();
    private ArrayList<DocumentModel> documentModelArrayList = new ArrayList<>();

    public uploadType getType() {
        return type;
    }

    public void setType(uploadType type) {
        this.type = type;
    }

    public ArrayList<PhotoModel> getPhotoModelArrayList() {
        return photoModelArrayList;
    }

    public void setPhotoModelArrayList(ArrayList<PhotoModel> photoModelArrayList) {
        this.photoModelArrayList = photoModelArrayList;
    }

    public ArrayList<DocumentModel> getDocumentModelArrayList() {
        return documentModelArrayList;
    }

    public void setDocumentModelArrayList(ArrayList<DocumentModel> documentModelArrayList) {
        this.documentModelArrayList = documentModelArrayList;
    }
}
