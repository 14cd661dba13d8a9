/*
 * Gathers a pile project's known points, pile drivers, work stations and correction settings from
 * one JSON object, and carries the four conversion parameters that callers set later. parseJSON
 * builds every list and scalar in one pass. x0, y0, z0, t0 and m0 are never read from the JSON and
 * stay 0 until their setters run. The lists are live and shared, both through the getters and
 * between an object and its clones.
 */
package com.garrivik.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 打桩项目的施工参数：已知点、桩机、工作站、倾斜改正设置、磁偏角、改正量与参考站，
 * 以及由 PilingUtils.calculationParameters 算出的四参数 x0、y0、z0、t0、m0
 */
public class PilingParameter implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	/**
	 * Created at construction and never replaced, so getPoints and the other list getters always
	 * return non-null lists.
	 */
	private List<KnownPoint> points = new ArrayList<KnownPoint>();
	private List<PileDriver> machines = new ArrayList<PileDriver>();
	private List<WorkStation> workStations = new ArrayList<WorkStation>();
	/** 倾斜改正：第 0 位工作站，第 1 位桩机 */
	private int tiltSet;
	/** 磁偏角（度） */
	private double declination;
	private double offsetX0;
	private double offsetY0;
	private double offsetZ0;
	/** 项目参考站 */
	private double refenceB;
	private double refenceL;
	private double refenceH;
	/** 四参数：平移、高程平移、旋转角（弧度）、尺度 */
	private double x0;
	private double y0;
	private double z0;
	private double t0;
	private double m0;

	/**
	 * 解析 ProjectService.getKnownConditions2 的 result
	 */
	public static PilingParameter parseJSON(JSONObject obj) throws Exception {
		PilingParameter p = new PilingParameter();
		// getJSONArray throws when "points", "machines" or "workStations" is missing, so the whole
		// parse fails instead of returning empty lists.
		JSONArray array = obj.getJSONArray("points");
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			KnownPoint point = new KnownPoint();
			point.setId(o.getInt("id"));
			// The point number falls back to the id: a row {"id":7} without "point" gets number 7.
			point.setNo(o.optInt("point", point.getId()));
			point.setName(o.optString("name"));
			point.setProjectId(o.optString("projectId"));
			// The six coordinate fields are read with getString and are required; a row lacking
			// any of them aborts the parse.
			point.setX(o.getString("x"));
			point.setY(o.getString("y"));
			point.setZ(o.getString("z"));
			point.setB(o.getString("b"));
			point.setL(o.getString("l"));
			point.setH(o.getString("h"));
			p.points.add(point);
		}
		array = obj.getJSONArray("machines");
		for (int i = 0; i < array.length(); i++) {
			p.machines.add(PileDriver.parsePileDriverJSON(array.getJSONObject(i)));
		}
		array = obj.getJSONArray("workStations");
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			WorkStation ws = new WorkStation();
			ws.setId(o.optString("id"));
			ws.setName(o.optString("name"));
			ws.setImei(o.optString("imei"));
			ws.setTiltSet(o.optInt("tiltSet"));
			p.workStations.add(ws);
		}
		// A missing tiltSet gives 0, so both isWorkStationTilt and isPileDriverTilt report false.
		// The numeric settings below also default to 0 when absent.
		p.tiltSet = obj.optInt("tiltSet");
		p.declination = obj.optDouble("declination", 0);
		p.offsetX0 = obj.optDouble("offsetX0", 0);
		p.offsetY0 = obj.optDouble("offsetY0", 0);
		p.offsetZ0 = obj.optDouble("offsetZ0", 0);
		p.refenceB = obj.optDouble("refenceB", 0);
		p.refenceL = obj.optDouble("refenceL", 0);
		p.refenceH = obj.optDouble("refenceH", 0);
		return p;
	}

	/**
	 * 浅复制：列表与其中的对象共用
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Unreachable in practice, because the class implements Cloneable and so super.clone
			// does not throw here.
			throw new AssertionError(e);
		}
	}

	public List<KnownPoint> getPoints() {
		return points;
	}

	public List<PileDriver> getMachines() {
		return machines;
	}

	public List<WorkStation> getWorkStations() {
		return workStations;
	}

	public int getTiltSet() {
		return tiltSet;
	}

	public void setTiltSet(int tiltSet) {
		this.tiltSet = tiltSet;
	}

	public boolean isWorkStationTilt() {
		// Reads bit 0 of tiltSet: 3 enables both corrections, 2 only the pile driver one, and 1
		// only the work station one.
		return (tiltSet & 1) != 0;
	}

	public boolean isPileDriverTilt() {
		return (tiltSet & 2) != 0;
	}

	public double getDeclination() {
		return declination;
	}

	public double getOffsetX0() {
		return offsetX0;
	}

	public void setOffsetX0(double offsetX0) {
		this.offsetX0 = offsetX0;
	}

	public double getOffsetY0() {
		return offsetY0;
	}

	public void setOffsetY0(double offsetY0) {
		this.offsetY0 = offsetY0;
	}

	public double getOffsetZ0() {
		return offsetZ0;
	}

	public void setOffsetZ0(double offsetZ0) {
		this.offsetZ0 = offsetZ0;
	}

	public double getRefenceB() {
		return refenceB;
	}

	public double getRefenceL() {
		return refenceL;
	}

	public double getRefenceH() {
		return refenceH;
	}

	public double getX0() {
		return x0;
	}

	public void setX0(double x0) {
		this.x0 = x0;
	}

	public double getY0() {
		return y0;
	}

	public void setY0(double y0) {
		this.y0 = y0;
	}

	public double getZ0() {
		return z0;
	}

	public void setZ0(double z0) {
		this.z0 = z0;
	}

	public double getT0() {
		return t0;
	}

	public void setT0(double t0) {
		this.t0 = t0;
	}

	public double getM0() {
		return m0;
	}

	public void setM0(double m0) {
		this.m0 = m0;
	}
}
