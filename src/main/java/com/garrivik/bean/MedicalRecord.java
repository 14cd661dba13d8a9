/*
 * Holds two lists that start empty and have getters only. Callers add attachments and image
 * strings by changing the returned lists in place.
 */
package com.garrivik.bean;

import java.util.ArrayList;

/**
 * Images and files picked for a new news activity.
 */
public class MedicalRecord {

	private ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	private ArrayList<String> imgs = new ArrayList<String>();

	public ArrayList<Attachment> getAttachments() {
		return attachments;
	}

	public ArrayList<String> getImgs() {
		return imgs;
	}
}
