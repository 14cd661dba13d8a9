// Stand-in for the chat SDK demo class com.easemob.chat.service.ProfileManager (can't be had).
package com.easemob.chat.service;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.bean.Profile;
import com.easemob.chat.db.ProfileDB;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Names and pictures of the users and groups the chat screens show, kept in ProfileDB.
 */
public class ProfileManager {

	/** Pictures are stored as paths on the app's file host. */
	private static final String FILE_HOST = "http://files.example/";

	private static ProfileManager instance;

	private final ProfileDB db;

	private ProfileManager(Context context) {
		db = new ProfileDB(context);
	}

	public static synchronized ProfileManager getInstance(Context context) {
		if (instance == null) {
			instance = new ProfileManager(context.getApplicationContext());
		}
		return instance;
	}

	public void saveProfile(Profile profile) {
		db.save(profile);
	}

	public void saveProfile(String id, String name, String headimg, int type) {
		Profile profile = new Profile();
		profile.setId(id);
		profile.setName(name);
		profile.setHeadimg(headimg);
		profile.setType(type);
		db.save(profile);
	}

	/**
	 * The stored profile; one with only id and type when none is stored.
	 */
	public Profile loadProfile(String id, int type) {
		Profile profile = db.load(id, type);
		if (profile == null) {
			profile = new Profile();
			profile.setId(id);
			profile.setType(type);
		}
		return profile;
	}

	/**
	 * Shows the stored name (the id when there is none) and loads the stored picture into
	 * avatar; without a picture the avatar keeps what it shows.
	 */
	public void displayProfile(TextView name, ImageView avatar, DisplayImageOptions options, String id, int type) {
		Profile profile = loadProfile(id, type);
		name.setText(TextUtils.isEmpty(profile.getName()) ? id : profile.getName());
		String headimg = profile.getHeadimg();
		if (!TextUtils.isEmpty(headimg)) {
			if (!headimg.contains("://")) {
				headimg = FILE_HOST + (headimg.startsWith("/") ? headimg.substring(1) : headimg);
			}
			ImageLoader.getInstance().displayImage(headimg, avatar, options);
		}
	}
}
