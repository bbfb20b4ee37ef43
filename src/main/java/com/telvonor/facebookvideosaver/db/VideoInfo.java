/*
 * A plain mutable record of one saved video, filled field by field by VideoInfoDAO from a database
 * row and read back when a row is written; it checks nothing itself.
 */
package com.telvonor.facebookvideosaver.db;

/**
 * One saved video, keyed by its id. downloadStatus is 10 when done, 11 while downloading and 12
 * after a failure; duration is in milliseconds.
 */
public class VideoInfo {
    /**
     * The row's primary key; VideoInfoDAO matches updates and deletes on this field alone.
     */
    private String id;
    private String url;
    private int downloadStatus;
    private long duration;
    private int frame;
    /**
     * The download test expects 2000 when 2048000 is reported, that is 2048000 / 1024.
     */
    private int bitrate;
    /**
     * Kept as formatted text rather than a number: the download test expects a 10000-byte file to
     * read "9.8 KB", from 10000 / 1024 ≈ 9.77 shown to one decimal.
     */
    private String size;
    /**
     * Width and height joined by "x", as in "1280x720".
     */
    private String resolution;
    private String type;
    private String date;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
