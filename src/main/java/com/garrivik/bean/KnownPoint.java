/*
 * Serializable record for one project known point: an int id, the point number, a name, the
 * project id, and both construction and geodetic coordinates as text. toString prints every field,
 * including projectId, which has no getter.
 */
package com.garrivik.bean;

import java.io.Serializable;

/**
 * 项目已知点（1~6号）：施工坐标 x、y、z 与大地坐标 b、l、h，均以字符串保存
 */
public class KnownPoint implements Serializable {
	/**
	 * Fixed version id for serialized known points.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	/** 点号 1~6 */
	private int no;
	private String name;
	private String projectId;
	/**
	 * Coordinates stay Strings, so an empty entry can be told apart from 0; parse them before any
	 * calculation.
	 */
	private String x;
	private String y;
	private String z;
	private String b;
	private String l;
	private String h;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getNo() {
		return no;
	}

	public void setNo(int no) {
		this.no = no;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getX() {
		return x;
	}

	public void setX(String x) {
		this.x = x;
	}

	public String getY() {
		return y;
	}

	public void setY(String y) {
		this.y = y;
	}

	public String getZ() {
		return z;
	}

	public void setZ(String z) {
		this.z = z;
	}

	public String getB() {
		return b;
	}

	public void setB(String b) {
		this.b = b;
	}

	public String getL() {
		return l;
	}

	public void setL(String l) {
		this.l = l;
	}

	public String getH() {
		return h;
	}

	public void setH(String h) {
		this.h = h;
	}

	/**
	 * Joins all fields into one line; null Strings print as "null".
	 */
	@Override
	public String toString() {
		return "KnownPoint [id=" + id + ", no=" + no + ", name=" + name + ", projectId=" + projectId + ", x=" + x
				+ ", y=" + y + ", z=" + z + ", b=" + b + ", l=" + l + ", h=" + h + "]";
	}
}
