/*
 * Holds one recorded file's details as strings, with plain setters and getters. Several getters
 * substitute defaults for unset fields: "Error" for name, URL and time, and "0.0" for speed and
 * g-force. The file type comes from the name and the event type from the stored event or else the
 * URL. The checked and enabled flags carry selection state.
 */
package com.ixtatia.dashcamng.android.model;

import android.text.TextUtils;

import com.ixtatia.dashcamng.android.util.Logger;

/**
 * File model class
 */
public class FileInfo {
    private String url;
    private Boolean checked = false;
    private Boolean enabled = true;
    private String speed;
    private String gForce;
    private String location;
    private String time;
    private String event;
    private String name;
    private String label;
    private String folder;

    public String getLabel() {
        return this.label;
    }

    public String getFolder() {
        return this.folder;
    }
    
    public String getName() {
        return this.name != null ? this.name : "Error";
    }

    public FileType getFileType() {
        // The check ignores case: "clip.mp4" is video, "img.jpg" is photo, and an unset name
        // becomes "Error" and so photo.
        return getName().toUpperCase().contains("MP4")?FileType.FILE_TYPE_VIDEO:
                FileType.FILE_TYPE_PHOTO;
    }


    public String getUrl() {
        return this.url != null ? this.url : "Error";
    }

    public Boolean getEnabled() {
        return this.enabled;
    }

    public String getSpeed() {
        return this.speed != null ? this.speed : "0.0";
    }

    public String getGForce() {
        return this.gForce != null ? this.gForce : "0.0";
    }

    public String getLocation() {
        return this.location;
    }

    public String getTime() {
        return this.time != null ? this.time : "Error";
    }

    public String getEventType() {
        // Example with no stored event: a URL containing "DRIVING" gives Driving, any other URL
        // gives Parking, and an empty URL gives Driving.
        if (TextUtils.isEmpty(this.event)) {
            if (TextUtils.isEmpty(this.url)) {
                return "Driving";
            }
            return this.url.contains("DRIVING") ? "Driving" : "Parking";
        }
        return this.event;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public boolean isRear() {
        // Uses the raw name, not getName's fallback, and matches only an upper-case R anywhere in
        // it.
        return this.name.contains("R");
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The type is not stored; getFileType derives it from the name each time.
     */
    public void setFileType(FileType fileType) {
    }


    public void setUrl(String url) {
        Logger.debug("setFileUrl "+url);
        this.url = url;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }


    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setGForce(String gForce) {
        this.gForce = gForce;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setEventType(String eventType) {
        this.event = eventType;
    }

    public static enum FileType {
        FILE_TYPE_VIDEO,
        FILE_TYPE_PHOTO
    }
}
