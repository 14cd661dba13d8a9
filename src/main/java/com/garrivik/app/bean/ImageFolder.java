/*
 * Describes one image folder so it can be passed between Android components as a Parcelable.
 * writeToParcel writes path, thumbnail, name, the image list, then count, and CREATOR must read
 * the fields back in that same order or they land in the wrong members.
 */
package com.garrivik.app.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ImageFolder implements Parcelable {
    private String path;
    private String thumbnail;
    private String name;
    private int count;               //图片数量
    private List<String> images;

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Also derives name as the text after the last "/", e.g. "/sdcard/DCIM/Camera" gives "Camera";
     * with no slash lastIndexOf is -1 and the whole path is kept. A null path throws.
     */
    public void setPath(String path) {
        this.path = path;
        int lastIndexOf = this.path.lastIndexOf("/");
        this.name = this.path.substring(lastIndexOf + 1);
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * A later setPath call overwrites the name set here.
     */
    public void setName(String name) {
        this.name = name;
    }

    public static final Parcelable.Creator<ImageFolder> CREATOR = new ImageFolderCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.path);
        dest.writeString(this.thumbnail);
        dest.writeString(this.name);
        dest.writeList(this.images);
        dest.writeInt(this.count);
    }
}
