/*
 * Holds one P-BIM project, its code and name, plus a sortKey set by the caller. compareTo orders
 * projects by plain String comparison of sortKey, so Collections.sort gives ascending sortKey
 * order.
 */
package com.garrivik.pbim;

/**
 * Project of the P-BIM server. Lists are sorted by sortKey, the pinyin initials of the name.
 */
public class PBIMProject implements Comparable<PBIMProject> {

	private String code;
	private String name;
	private String sortKey;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	@Override
	public int compareTo(PBIMProject another) {
		// sortKey must be set on both projects before sorting, since it is dereferenced here.
		return sortKey.compareTo(another.getSortKey());
	}
}
