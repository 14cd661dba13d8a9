/*
 * Pile driver record that extends Equipment with the bound station, the tilt setting, link
 * lengths, mounting angles, three calibration points, a rotation direction, the current position
 * and construction counts. parsePileDriverJSON builds one from a JSON object, filling the
 * inherited identity fields through Equipment setters and the rest through its own; fields it does
 * not read keep their defaults until a caller sets them. The class inherits Equipment's compareTo,
 * so a list of pile drivers sorts by sortKey and each one needs a sortKey before sorting.
 */
package com.garrivik.bean;

import org.json.JSONObject;

/**
 * 桩机：属于项目，绑定一台工作站（machineId、imei），带三个标定点与安装参数
 */
public class PileDriver extends Equipment {
	/**
	 * Own version id; the inherited Equipment fields are serialized with this object as well.
	 */
	private static final long serialVersionUID = 1L;
	/** 绑定的工作站 */
	private String machineId;
	private String machineName;
	/** 倾斜改正：1 参与计算 */
	private int tiltSet;
	/** 连杆长度：点1到点2 */
	private double length1;
	/** 点2到点3 */
	private double length2;
	/** 点3到点1 */
	private double length3;
	/** 传感器到桩管顶部的高度（height1） */
	private double length4;
	/** 沉管高度（height2） */
	private double length5;
	/** 安装时的俯仰角（度） */
	private double pitch;
	/** 安装时的翻滚角（度） */
	private double roll;
	/**
	 * Read from the key heading in parsePileDriverJSON, 0 when absent.
	 */
	private double heading;
	/**
	 * Stored as read from the keys a1 to a3; no computation in this class uses them.
	 */
	private double a1;
	private double a2;
	private double a3;
	/** 标定点1（天线） */
	private double x1;
	private double y1;
	private double z1;
	/** 标定点2（定向） */
	private double x2;
	private double y2;
	private double z2;
	/** 标定点3（桩管中心） */
	private double x3;
	private double y3;
	private double z3;
	/** 旋转电机方向角（度），由 PilingUtils.calculationParameters 算出 */
	private double direction;
	/** 当前位置 */
	private double x;
	private double y;
	private double z;
	private double angle;
	private String updateTime;
	/**
	 * Construction counts are ints and footage values are Strings; parsePileDriverJSON sets none
	 * of them.
	 */
	private int donePileCount;
	private int dayPileCount;
	private String hasConstructionFootage;
	private String dayHasConstructionFootage;

	/**
	 * 解析桩机列表、桩机详情及施工参数中的桩机对象
	 */
	public static PileDriver parsePileDriverJSON(JSONObject obj) {
		// obj must be non-null. Each key is read with the org.json opt methods, so a missing key
		// never throws: strings become "", ints become 0 and doubles take the given default 0.
		// optDouble converts a numeric string such as "12.5", and a non-numeric value falls back
		// to 0. Example: {"id":"7","x1":"3.2"} gives id "7", x1 3.2 and every other number 0.
		// length1 to length3, direction, x, y, z, angle, updateTime and the counts are not read,
		// so they keep their defaults.
		PileDriver p = new PileDriver();
		p.setId(obj.optString("id"));
		p.setProjectId(obj.optString("projectId"));
		p.setName(obj.optString("name"));
		p.setDesc(obj.optString("desc"));
		// optInt gives 0 for a missing or non-numeric type.
		p.setType(obj.optInt("type"));
		p.setMachineId(obj.optString("machineId"));
		p.setMachineName(obj.optString("machineName"));
		// machineImei wins whenever that key exists, even with an empty value; imei is used only
		// when the key is absent. Example: {"machineImei":"","imei":"A"} yields "".
		p.setImei(obj.has("machineImei") ? obj.optString("machineImei") : obj.optString("imei"));
		p.setTiltSet(obj.optInt("tiltSet"));
		// The JSON keys height1 and height2 land in length4 and length5, not in fields with those
		// names.
		p.setLength4(obj.optDouble("height1", 0));
		p.setLength5(obj.optDouble("height2", 0));
		p.setPitch(obj.optDouble("pitch", 0));
		p.setRoll(obj.optDouble("roll", 0));
		p.setHeading(obj.optDouble("heading", 0));
		p.setX1(obj.optDouble("x1", 0));
		p.setY1(obj.optDouble("y1", 0));
		p.setZ1(obj.optDouble("z1", 0));
		p.setX2(obj.optDouble("x2", 0));
		p.setY2(obj.optDouble("y2", 0));
		p.setZ2(obj.optDouble("z2", 0));
		p.setX3(obj.optDouble("x3", 0));
		p.setY3(obj.optDouble("y3", 0));
		p.setZ3(obj.optDouble("z3", 0));
		p.setA1(obj.optDouble("a1", 0));
		p.setA2(obj.optDouble("a2", 0));
		p.setA3(obj.optDouble("a3", 0));
		return p;
	}

	public String getMachineId() {
		return machineId;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	public int getTiltSet() {
		return tiltSet;
	}

	public void setTiltSet(int tiltSet) {
		this.tiltSet = tiltSet;
	}

	public double getLength1() {
		return length1;
	}

	public void setLength1(double length1) {
		this.length1 = length1;
	}

	public double getLength2() {
		return length2;
	}

	public void setLength2(double length2) {
		this.length2 = length2;
	}

	public double getLength3() {
		return length3;
	}

	public void setLength3(double length3) {
		this.length3 = length3;
	}

	public double getLength4() {
		return length4;
	}

	public void setLength4(double length4) {
		this.length4 = length4;
	}

	public double getLength5() {
		return length5;
	}

	public void setLength5(double length5) {
		this.length5 = length5;
	}

	public double getPitch() {
		return pitch;
	}

	public void setPitch(double pitch) {
		this.pitch = pitch;
	}

	public double getRoll() {
		return roll;
	}

	public void setRoll(double roll) {
		this.roll = roll;
	}

	public double getHeading() {
		return heading;
	}

	public void setHeading(double heading) {
		this.heading = heading;
	}

	public double getA1() {
		return a1;
	}

	public void setA1(double a1) {
		this.a1 = a1;
	}

	public double getA2() {
		return a2;
	}

	public void setA2(double a2) {
		this.a2 = a2;
	}

	public double getA3() {
		return a3;
	}

	public void setA3(double a3) {
		this.a3 = a3;
	}

	public double getX1() {
		return x1;
	}

	public void setX1(double x1) {
		this.x1 = x1;
	}

	public double getY1() {
		return y1;
	}

	public void setY1(double y1) {
		this.y1 = y1;
	}

	public double getZ1() {
		return z1;
	}

	public void setZ1(double z1) {
		this.z1 = z1;
	}

	public double getX2() {
		return x2;
	}

	public void setX2(double x2) {
		this.x2 = x2;
	}

	public double getY2() {
		return y2;
	}

	public void setY2(double y2) {
		this.y2 = y2;
	}

	public double getZ2() {
		return z2;
	}

	public void setZ2(double z2) {
		this.z2 = z2;
	}

	public double getX3() {
		return x3;
	}

	public void setX3(double x3) {
		this.x3 = x3;
	}

	public double getY3() {
		return y3;
	}

	public void setY3(double y3) {
		this.y3 = y3;
	}

	public double getZ3() {
		return z3;
	}

	public void setZ3(double z3) {
		this.z3 = z3;
	}

	public double getDirection() {
		return direction;
	}

	public void setDirection(double direction) {
		this.direction = direction;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}

	public double getAngle() {
		return angle;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public int getDonePileCount() {
		return donePileCount;
	}

	public void setDonePileCount(int donePileCount) {
		this.donePileCount = donePileCount;
	}

	public int getDayPileCount() {
		return dayPileCount;
	}

	public void setDayPileCount(int dayPileCount) {
		this.dayPileCount = dayPileCount;
	}

	public String getHasConstructionFootage() {
		return hasConstructionFootage;
	}

	public void setHasConstructionFootage(String hasConstructionFootage) {
		this.hasConstructionFootage = hasConstructionFootage;
	}

	public String getDayHasConstructionFootage() {
		return dayHasConstructionFootage;
	}

	public void setDayHasConstructionFootage(String dayHasConstructionFootage) {
		this.dayHasConstructionFootage = dayHasConstructionFootage;
	}

	/**
	 * Prints identity, station, tilt setting, lengths, mounting angles, a1, direction and the
	 * three calibration points. a2, a3, the current position and the counts are not included.
	 */
	@Override
	public String toString() {
		return "PileDriver [id=" + getId() + ", name=" + getName() + ", imei=" + getImei()
				+ ", machineId=" + machineId + ", machineName=" + machineName + ", tiltSet=" + tiltSet
				+ ", length1=" + length1 + ", length2=" + length2 + ", length3=" + length3 + ", length4=" + length4
				+ ", length5=" + length5 + ", pitch=" + pitch + ", roll=" + roll + ", heading=" + heading
				+ ", a1=" + a1 + ", direction=" + direction + ", x1=" + x1 + ", y1=" + y1 + ", z1=" + z1
				+ ", x2=" + x2 + ", y2=" + y2 + ", z2=" + z2 + ", x3=" + x3 + ", y3=" + y3 + ", z3=" + z3 + "]";
	}
}
