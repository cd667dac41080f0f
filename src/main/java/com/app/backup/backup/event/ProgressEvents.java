/*
 * Mutable progress snapshot filled through setters. It holds the item counts for a batch (total,
 * current item, completed, failed) and the byte counts and fraction for the current item. Every
 * field is zero until set, and nothing here ties the fields together, so whoever calls the setters
 * must keep them consistent.
 */
package com.app.backup.backup.event;

/**
 * Progress of an upload or download batch: item counts, bytes of the current item and the
 * fraction of it done.
 */
public class ProgressEvents {
    private int totalItems;
    private int uploadingItem;
    /**
     * Longs, so byte counts above Integer.MAX_VALUE fit.
     */
    private long totalBytes;
    private long currentBytes;
    /**
     * Set on its own; nothing in this class derives it from currentBytes and totalBytes.
     */
    private double fractionCompleted;
    private int totalCompleted;
    private int totalFailed;

    public int getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    public int getUploadingItem() {
        return uploadingItem;
    }

    public void setUploadingItem(int uploadingItem) {
        this.uploadingItem = uploadingItem;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    public double getFractionCompleted() {
        return fractionCompleted;
    }

    public void setFractionCompleted(double fractionCompleted) {
        this.fractionCompleted = fractionCompleted;
    }

    public int getTotalCompleted() {
        return totalCompleted;
    }

    public void setTotalCompleted(int totalCompleted) {
        this.totalCompleted = totalCompleted;
    }

    public int getTotalFailed() {
        return totalFailed;
    }

    public void setTotalFailed(int totalFailed) {
        this.totalFailed = totalFailed;
    }
}
