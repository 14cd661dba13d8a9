/*
 * Rebuilds an ImageFolder from a Parcel. Each read consumes the next value, so any change in order
 * or type from writeToParcel shifts every later field.
 */
package com.garrivik.app.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an ImageFolder back in the order writeToParcel wrote it: path, thumbnail, name, images,
 * count.
 */
class ImageFolderCreator implements Parcelable.Creator<ImageFolder> {

	@Override
	public ImageFolder createFromParcel(Parcel source) {
		ImageFolder folder = new ImageFolder();
		folder.setPath(source.readString());
		folder.setThumbnail(source.readString());
		folder.setName(source.readString());
		List<String> images = new ArrayList<String>();
		// readList appends into the list it is given, so a fresh list is made first; String's
		// class loader is enough because the elements are strings.
		source.readList(images, String.class.getClassLoader());
		folder.setImages(images);
		folder.setCount(source.readInt());
		return folder;
	}

	@Override
	public ImageFolder[] newArray(int size) {
		// Required by Parcelable.Creator for typed arrays; all slots start null.
		return new ImageFolder[size];
	}
}
