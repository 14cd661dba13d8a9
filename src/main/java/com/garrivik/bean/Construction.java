/*
 * Value object for one row of the construction record: pile identifiers (number, pile_no,
 * pile_name and an alias), start, end and piling times, the pile length and remarks, plus a
 * deviation double and two int codes. Times and length are stored as the Strings they were set
 * with, so callers format or parse them themselves. No field is validated or derived from another.
 */
package com.garrivik.bean;

/**
 * Row of the construction record table: one driven pile.
 */
public class Construction {

	private String end_time;
	private String number;
	private String pileAliasName;
	/**
	 * The only floating-point field; it stays 0.0 when never set.
	 */
	private double pile_deviation;
	/**
	 * The length is text, so it keeps any unit or format it was given and is not used numerically
	 * here.
	 */
	private String pile_length;
	private String pile_name;
	private String pile_no;
	private String piling_time;
	private String remarks;
	private String start_time;
	/**
	 * int code whose values are not defined in this class; 0 when never set.
	 */
	private int statues;
	private int type;

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getPileAliasName() {
		return pileAliasName;
	}

	public void setPileAliasName(String pileAliasName) {
		this.pileAliasName = pileAliasName;
	}

	public double getPile_deviation() {
		return pile_deviation;
	}

	public void setPile_deviation(double pile_deviation) {
		this.pile_deviation = pile_deviation;
	}

	public String getPile_length() {
		return pile_length;
	}

	public void setPile_length(String pile_length) {
		this.pile_length = pile_length;
	}

	public String getPile_name() {
		return pile_name;
	}

	public void setPile_name(String pile_name) {
		this.pile_name = pile_name;
	}

	public String getPile_no() {
		return pile_no;
	}

	public void setPile_no(String pile_no) {
		this.pile_no = pile_no;
	}

	public String getPiling_time() {
		return piling_time;
	}

	public void setPiling_time(String piling_time) {
		this.piling_time = piling_time;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public int getStatues() {
		return statues;
	}

	public void setStatues(int statues) {
		this.statues = statues;
	}

	/**
	 * type has a setter only, so its value cannot be read back through this class.
	 */
	public void setType(int type) {
		this.type = type;
	}
}
