// Stand-in for the chat SDK demo class com.easemob.chat.bean.Profile (can't be had).
package com.easemob.chat.bean;

/**
 * Name and picture of a user or group; type is an EMConversationType ordinal (0 user, 1 group).
 */
public class Profile {

	private int type;
	private String id;
	private String name;
	private String headimg;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHeadimg() {
		return headimg;
	}

	public void setHeadimg(String headimg) {
		this.headimg = headimg;
	}
}
