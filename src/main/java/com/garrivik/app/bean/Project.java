/*
 * Holds one project as the app sees it: its type and sub-type, the user's role, owner and part
 * details, many engineering descriptor strings, and survey settings such as accuracy, output
 * coordinate kind and projection values. parseJSON builds an instance from a JSON object, filling
 * identity, type, role and settings but none of the descriptor strings. hasDeletePermission and
 * hasSettingPermission derive rights from role, roleAdmin and type. Instances are Serializable
 * with a fixed serialVersionUID and can be shallow-copied through clone.
 */
package com.garrivik.app.bean;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

import app.util.JsonUtils;

public class Project implements Serializable, Cloneable {
	/**
	 * A fixed serialVersionUID keeps earlier serialized copies readable after compatible changes
	 * such as added fields; changing a field's type still breaks them.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Values for type, which parseJSON reads from the required typeId key; hasSettingPermission
	 * treats TYPE_MONITOR differently.
	 */
	public static final int TYPE_PILING = 0;
	public static final int TYPE_MAPPING = 1;
	public static final int TYPE_MONITOR = 2;
	public static final int TYPE_SURVEY = 3;
	//角色： 项目管理员（项目负责人）  施工人员  项目参与人员
	public static final int ROLE_ADMIN=1;//管理员
	/**
	 * Role codes compared with role and roleAdmin. Both permission checks grant rights to values
	 * below ROLE_BUILDER other than -1, so ROLE_ADMIN (1) and 0 pass while ROLE_BUILDER,
	 * ROLE_OTHRE and ROLE_OPERATOR fail, apart from the wider monitor bound in
	 * hasSettingPermission.
	 */
	public static final int ROLE_BUILDER=2;
	public static final int ROLE_OPERATOR=8;//设备操作人员
	public static final int ROLE_OTHRE=7;

	/**
	 * Values for outType. OUT_RELATIVE is 0, so it is the result both of the field default and of
	 * parseJSON finding no outType key, since optInt then gives 0.
	 */
	public static final int OUT_RELATIVE = 0;
	public static final int OUT_CGCS2000 = 1;
	public static final int OUT_NEU = 2;

	/**
	 * Sub-types of a mapping project (TYPE_MAPPING). subType holds the ordinal, which is also the
	 * position of the type in R.array.mapping_type chosen when the project is created.
	 */
	public enum MappingType {
		/**
		 * Reordering these constants changes what every stored subType value means.
		 */
		MeasurePoint, TopographicMap, CutFill, AreaCalculate, OffsetMeasure
	}

	/**
	 * Read by parseJSON from the "alarm" key, 0 when absent.
	 */
	int alarm;
	String project_site;
	String project_scale;
	String geological_characteristics;
	String project_layout;
	String monitoring_cycle;
	String naturally;
	String auxiliary_base_station;
	String auxiliary_base_station_name;
	/**
	 * These descriptor strings, like the object and geojson fields below, are never set by
	 * parseJSON, so they stay null unless their setters are called.
	 */
	String GCKCJD;
	String GCJSDW;
	String GCSJDW;
	String GCKCDW;
	String GCSGDW;
	String GCDD;
	String GCX;
	String GCY;
	String GCBG;
	String GCQSLC;
	String GCJSLC;
	String GCZXDH;
	String GCZXLC;
	String GCZXLX;
	String GCZXSM;
	String GCYX;
	String GCZBZ;
	String GCBLC;
	String GCBZ;
	String KGRQ;
	String WGRQ;
	String objectid;
	String objectname;
	String objectcreateTime;
	String objectupdateTime;
	String objectnote;
	String geometry;
	String geojsontype;
	String geojsoncoordinates;
	String id;
	String name;
	int type;
	boolean checked;
	String description;
	/**
	 * partId starts as an empty string rather than null; parseJSON leaves it untouched.
	 */
	String partId="";
	String partName;
	String userId;
	String userName;
	String userImg;
	boolean shared;
	boolean part;
	boolean readOnly;
	/**
	 * parseJSON sets role to 0 when the key is missing, and 0 is below ROLE_BUILDER, so such a
	 * project passes the permission checks; roleAdmin instead starts at -1, which both checks read
	 * as unset and skip.
	 */
	int role;
	int roleAdmin=-1;
	String extra;
	String deviceSerial;//设备序列号
	/**
	 * The 0.05 default matches the fallback parseJSON passes for precisionctl.
	 */
	double accuracy=0.05d;//精度控制
	int subType;
	int voiceType;
	String recordSetting;//录音设置
	/**
	 * outType starts as OUT_RELATIVE and autoScale, coordinate, projection and ellipsoid at 0, the
	 * same values parseJSON uses when their keys are absent.
	 */
	int outType = OUT_RELATIVE;//输出坐标类型
	int autoScale = 0;
	int coordinate;
	int projection;
	int ellipsoid;

	public int getAlarm() {
		return alarm;
	}

	public void setAlarm(int alarm) {
		this.alarm = alarm;
	}

	public String getProject_site() {
		return project_site;
	}

	public void setProject_site(String project_site) {
		this.project_site = project_site;
	}

	public String getProject_scale() {
		return project_scale;
	}

	public void setProject_scale(String project_scale) {
		this.project_scale = project_scale;
	}

	public String getGeological_characteristics() {
		return geological_characteristics;
	}

	public void setGeological_characteristics(String geological_characteristics) {
		this.geological_characteristics = geological_characteristics;
	}

	public String getProject_layout() {
		return project_layout;
	}

	public void setProject_layout(String project_layout) {
		this.project_layout = project_layout;
	}

	public String getMonitoring_cycle() {
		return monitoring_cycle;
	}

	public void setMonitoring_cycle(String monitoring_cycle) {
		this.monitoring_cycle = monitoring_cycle;
	}

	public String getNaturally() {
		return naturally;
	}

	public void setNaturally(String naturally) {
		this.naturally = naturally;
	}

	public String getAuxiliary_base_station() {
		return auxiliary_base_station;
	}

	public void setAuxiliary_base_station(String auxiliary_base_station) {
		this.auxiliary_base_station = auxiliary_base_station;
	}

	public String getAuxiliary_base_station_name() {
		return auxiliary_base_station_name;
	}

	public void setAuxiliary_base_station_name(String auxiliary_base_station_name) {
		this.auxiliary_base_station_name = auxiliary_base_station_name;
	}

	public String getGCKCJD() {
		return GCKCJD;
	}

	public void setGCKCJD(String GCKCJD) {
		this.GCKCJD = GCKCJD;
	}

	public String getGCJSDW() {
		return GCJSDW;
	}

	public void setGCJSDW(String GCJSDW) {
		this.GCJSDW = GCJSDW;
	}

	public String getGCSJDW() {
		return GCSJDW;
	}

	public void setGCSJDW(String GCSJDW) {
		this.GCSJDW = GCSJDW;
	}

	public String getGCKCDW() {
		return GCKCDW;
	}

	public void setGCKCDW(String GCKCDW) {
		this.GCKCDW = GCKCDW;
	}

	public String getGCSGDW() {
		return GCSGDW;
	}

	public void setGCSGDW(String GCSGDW) {
		this.GCSGDW = GCSGDW;
	}

	public String getGCDD() {
		return GCDD;
	}

	public void setGCDD(String GCDD) {
		this.GCDD = GCDD;
	}

	public String getGCX() {
		return GCX;
	}

	public void setGCX(String GCX) {
		this.GCX = GCX;
	}

	public String getGCY() {
		return GCY;
	}

	public void setGCY(String GCY) {
		this.GCY = GCY;
	}

	public String getGCBG() {
		return GCBG;
	}

	public void setGCBG(String GCBG) {
		this.GCBG = GCBG;
	}

	public String getGCQSLC() {
		return GCQSLC;
	}

	public void setGCQSLC(String GCQSLC) {
		this.GCQSLC = GCQSLC;
	}

	public String getGCJSLC() {
		return GCJSLC;
	}

	public void setGCJSLC(String GCJSLC) {
		this.GCJSLC = GCJSLC;
	}

	public String getGCZXDH() {
		return GCZXDH;
	}

	public void setGCZXDH(String GCZXDH) {
		this.GCZXDH = GCZXDH;
	}

	public String getGCZXLC() {
		return GCZXLC;
	}

	public void setGCZXLC(String GCZXLC) {
		this.GCZXLC = GCZXLC;
	}

	public String getGCZXLX() {
		return GCZXLX;
	}

	public void setGCZXLX(String GCZXLX) {
		this.GCZXLX = GCZXLX;
	}

	public String getGCZXSM() {
		return GCZXSM;
	}

	public void setGCZXSM(String GCZXSM) {
		this.GCZXSM = GCZXSM;
	}

	public String getGCYX() {
		return GCYX;
	}

	public void setGCYX(String GCYX) {
		this.GCYX = GCYX;
	}

	public String getGCZBZ() {
		return GCZBZ;
	}

	public void setGCZBZ(String GCZBZ) {
		this.GCZBZ = GCZBZ;
	}

	public String getGCBLC() {
		return GCBLC;
	}

	public void setGCBLC(String GCBLC) {
		this.GCBLC = GCBLC;
	}

	public String getGCBZ() {
		return GCBZ;
	}

	public void setGCBZ(String GCBZ) {
		this.GCBZ = GCBZ;
	}

	public String getKGRQ() {
		return KGRQ;
	}

	public void setKGRQ(String KGRQ) {
		this.KGRQ = KGRQ;
	}

	public String getWGRQ() {
		return WGRQ;
	}

	public void setWGRQ(String WGRQ) {
		this.WGRQ = WGRQ;
	}

	public String getObjectid() {
		return objectid;
	}

	public void setObjectid(String objectid) {
		this.objectid = objectid;
	}

	public String getObjectname() {
		return objectname;
	}

	public void setObjectname(String objectname) {
		this.objectname = objectname;
	}

	public String getObjectcreateTime() {
		return objectcreateTime;
	}

	public void setObjectcreateTime(String objectcreateTime) {
		this.objectcreateTime = objectcreateTime;
	}

	public String getObjectupdateTime() {
		return objectupdateTime;
	}

	public void setObjectupdateTime(String objectupdateTime) {
		this.objectupdateTime = objectupdateTime;
	}

	public String getObjectnote() {
		return objectnote;
	}

	public void setObjectnote(String objectnote) {
		this.objectnote = objectnote;
	}

	public String getGeometry() {
		return geometry;
	}

	public void setGeometry(String geometry) {
		this.geometry = geometry;
	}

	public String getGeojsontype() {
		return geojsontype;
	}

	public void setGeojsontype(String geojsontype) {
		this.geojsontype = geojsontype;
	}

	public String getGeojsoncoordinates() {
		return geojsoncoordinates;
	}

	public void setGeojsoncoordinates(String geojsoncoordinates) {
		this.geojsoncoordinates = geojsoncoordinates;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	public String getPartId() {
		return partId;
	}

	public void setPartId(String partId) {
		this.partId = partId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getPartName() {
		return partName;
	}

	public void setPartName(String partName) {
		this.partName = partName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserImg(String userImg) {
		this.userImg = userImg;
	}

	public String getUserImg() {
		return userImg;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isPart() {
		return part;
	}

	public void setPart(boolean part) {
		this.part = part;
	}
	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}
	public int getRoleAdmin() {
		return roleAdmin;
	}

	public void setRoleAdmin(int roleAdmin) {
		this.roleAdmin = roleAdmin;
	}

	/**
	 * Grants delete when roleAdmin or role is below ROLE_BUILDER and not -1. For example roleAdmin
	 * -1 with role 1 returns true, roleAdmin 0 returns true whatever role is, and roleAdmin -1
	 * with role 2 or 8 returns false.
	 */
	public boolean hasDeletePermission(){
		if(roleAdmin!=-1&&roleAdmin<ROLE_BUILDER){
			return true;
		}
		if(role!=-1&&role<ROLE_BUILDER){
			return true;
		}
		return false;
	}
	/**
	 * Uses the same roleAdmin test as hasDeletePermission, but for TYPE_MONITOR the role bound is
	 * 3 instead of 2. So role 2 (ROLE_BUILDER) with roleAdmin -1 may change settings on a monitor
	 * project but not on a piling, mapping or survey one.
	 */
	public boolean hasSettingPermission(){
		if(roleAdmin!=-1&&roleAdmin<ROLE_BUILDER){
			return true;
		}
		if(type==TYPE_MONITOR) {
			if (role != -1 && role < 3) {
				return true;
			}
		}else{
			if(role!=-1&&role<ROLE_BUILDER){
				return true;
			}
		}
		return false;
	}
	@Override
	public String toString() {
		// Builds a debug string from the fields; roleAdmin is not among them.
		return "Project{" +
				"project_site='" + project_site + '\'' +
				", project_scale='" + project_scale + '\'' +
				", geological_characteristics='" + geological_characteristics + '\'' +
				", project_layout='" + project_layout + '\'' +
				", monitoring_cycle='" + monitoring_cycle + '\'' +
				", naturally='" + naturally + '\'' +
				", auxiliary_base_station='" + auxiliary_base_station + '\'' +
				", auxiliary_base_station_name='" + auxiliary_base_station_name + '\'' +
				", GCKCJD='" + GCKCJD + '\'' +
				", GCJSDW='" + GCJSDW + '\'' +
				", GCSJDW='" + GCSJDW + '\'' +
				", GCKCDW='" + GCKCDW + '\'' +
				", GCSGDW='" + GCSGDW + '\'' +
				", GCDD='" + GCDD + '\'' +
				", GCX='" + GCX + '\'' +
				", GCY='" + GCY + '\'' +
				", GCBG='" + GCBG + '\'' +
				", GCQSLC='" + GCQSLC + '\'' +
				", GCJSLC='" + GCJSLC + '\'' +
				", GCZXDH='" + GCZXDH + '\'' +
				", GCZXLC='" + GCZXLC + '\'' +
				", GCZXLX='" + GCZXLX + '\'' +
				", GCZXSM='" + GCZXSM + '\'' +
				", GCYX='" + GCYX + '\'' +
				", GCZBZ='" + GCZBZ + '\'' +
				", GCBLC='" + GCBLC + '\'' +
				", GCBZ='" + GCBZ + '\'' +
				", KGRQ='" + KGRQ + '\'' +
				", WGRQ='" + WGRQ + '\'' +
				", objectid='" + objectid + '\'' +
				", objectname='" + objectname + '\'' +
				", objectcreateTime='" + objectcreateTime + '\'' +
				", objectupdateTime='" + objectupdateTime + '\'' +
				", objectnote='" + objectnote + '\'' +
				", geometry='" + geometry + '\'' +
				", geojsontype='" + geojsontype + '\'' +
				", geojsoncoordinates='" + geojsoncoordinates + '\'' +
				", id='" + id + '\'' +
				", name='" + name + '\'' +
				", type=" + type +
				", checked=" + checked +
				", description='" + description + '\'' +
				", partId='" + partId + '\'' +
				", partName='" + partName + '\'' +
				", userId='" + userId + '\'' +
				", userName='" + userName + '\'' +
				", userImg='" + userImg + '\'' +
				", shared=" + shared +
				", part=" + part +
				", readOnly=" + readOnly +
				", role=" + role +
				", extra='" + extra + '\'' +
				", deviceSerial='" + deviceSerial + '\'' +
				", accuracy=" + accuracy +
				", subType=" + subType +
				", voiceType=" + voiceType +
				", recordSetting='" + recordSetting + '\'' +
				", outType=" + outType +
				", autoScale=" + autoScale +
				", coordinate=" + coordinate +
				", projection=" + projection +
				", ellipsoid=" + ellipsoid +
				", alarm=" + alarm +
				'}';
	}

	/**
	 * Builds a Project from a JSON object. Any exception, such as a missing required key, is
	 * caught and printed and the partly filled object is still returned, so every field after the
	 * failing step keeps its default.
	 */
	public static Project parseJSON(JSONObject obj){
		Project p = new Project();
		try{
			// When "name" is present but empty, the name falls back to optString("projectName"),
			// which gives an empty string if that key is absent too; without "name", getString
			// requires projectName and throws when it is missing.
			if(obj.has("name")){
				p.setName(obj.getString("name"));
				if(TextUtils.isEmpty(p.getName())){
					p.setName(obj.optString("projectName"));
				}
			}else{
				p.setName(obj.getString("projectName"));
			}
			// id falls back to projectId the same way, and one of the two must be present or
			// parsing stops here.
			if(obj.has("id")){
				p.setId(obj.getString("id"));
			}else{
				p.setId(obj.getString("projectId"));
			}
			// typeId is required; if it is missing, parsing stops here and role, roleAdmin and
			// every setting keep their field defaults, e.g. roleAdmin -1 and accuracy 0.05.
			p.setType(obj.getInt("typeId"));
			p.setRole(obj.optInt("role"));
			// -1 marks roleAdmin as unset so the permission checks ignore it.
			p.setRoleAdmin(obj.optInt("roleAdmin",-1));
			p.setDescription(obj.optString("description"));
			p.setExtra(obj.optString("extra"));
			// Passes 0.05 as the fallback, matching the field default.
			p.setAccuracy(JsonUtils.optDouble(obj,"precisionctl",0.05d));
			p.setSubType(obj.optInt("subType",0));
			p.setRecordSetting(obj.optString("recordSetting"));
			// The JSON key voiceSet fills voiceType.
			p.setVoiceType(obj.optInt("voiceSet"));
			// Without an outType key this is 0, which is OUT_RELATIVE.
			p.setOutType(obj.optInt("outType"));
			p.setAutoScale(obj.optInt("autoScale",0));
			p.setCoordinate(obj.optInt("coordinate",0));
			p.setProjection(obj.optInt("projection",0));
			p.setEllipsoid(obj.optInt("ellipsoid",0));
			p.setAlarm(obj.optInt("alarm",0));
		}catch(Exception e){
			e.printStackTrace();
		}
		return p;
	}

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }


	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public int getSubType() {
		return subType;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}

	public int getVoiceType() {
		return voiceType;
	}

	public void setVoiceType(int voiceType) {
		this.voiceType = voiceType;
	}

	public String getRecordSetting() {
		return recordSetting;
	}

	public void setRecordSetting(String recordSetting) {
		this.recordSetting = recordSetting;
	}

	public int getOutType() {
		return outType;
	}

	public void setOutType(int outType) {
		this.outType = outType;
	}

	public int getAutoScale() {
		return autoScale;
	}

	public void setAutoScale(int autoScale) {
		this.autoScale = autoScale;
	}

	public int getCoordinate() {
		return coordinate;
	}

	public void setCoordinate(int coordinate) {
		this.coordinate = coordinate;
	}

	public int getProjection() {
		return projection;
	}

	public void setProjection(int projection) {
		this.projection = projection;
	}

	public int getEllipsoid() {
		return ellipsoid;
	}

	public void setEllipsoid(int ellipsoid) {
		this.ellipsoid = ellipsoid;
	}

	@Override
	public Object clone() {
		Object o = null;
		try {
			o = (Object)super.clone();
		} catch (CloneNotSupportedException e) {
			// returns null
		}
		return o;
	}
}
