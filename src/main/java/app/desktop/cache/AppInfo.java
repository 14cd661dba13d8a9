/*
 * Holds one app entry as a serializable bean. It is filled either from a server JSON record
 * through fromJson or column by column by AppInfoStore, and read back through plain getters. The
 * English name has no field of its own: setEnName stores it under the enName key of the extras
 * JSON string, and getDisplayName parses extras again to prefer that name over name. Because both
 * share the extras string, setExtras must run before setEnName, or the English name is
 * overwritten.
 */
package app.desktop.cache;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo implements Serializable {

    String id; // app的id
    int appType;// app的启动方式
    int subType;// 1表示安卓
    int projectType;// 工程类型
    long size;// app的大小
    String name;// app的名字
    String iconUrl;// app图标
    String appUrl;// 若为网页启动，则是网址
    String packageName;// 若为本地启动，则是包名
    String para;// 若为本地启动，则是类全路径名
    String versionName;// 版本名称，为展示作用
    int versionCode;// 版本号
    String updateTime;// 更新时间
    String updateNote;// 更新内容
    /**
     * AppInfoStore orders lists by this value as text, not as a number.
     */
    String sortKey;
    String extras;// 扩展字段，用json存储
    String appDesc;// app说明
    int preInstalled;// 是否预装
    int forceUpdate;// 是否强制更新

    public String getAppDesc() {
        return appDesc;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setAppDesc(String appDesc) {
        this.appDesc = appDesc;
    }

    public AppInfo() {
        super();
    }

    /**
     * Fills this object from a server JSON record. Missing optional keys give 0 or an empty
     * string, except appType and subType, which default to 1.
     */
    public void fromJson(JSONObject json) {
        // id用getString读取，其余字段都可能为空
        try {
            // getString throws when id is absent. Since id is set first, the catch then leaves
            // every field at its previous value.
            setId(json.getString("id"));

            setAppType(json.optInt("appType", 1));
            setSubType(json.optInt("subType", 1));
            setProjectType(json.optInt("projectType"));

            setSize(json.optLong("size"));
            setName(json.optString("name"));
            setIconUrl(json.optString("iconUrl"));
            setAppUrl(json.optString("appUrl"));
            setPackageName(json.optString("packageName"));
            setPara(json.optString("para"));

            setVersionName(json.optString("versionName"));
            setVersionCode(json.optInt("versionCode"));// 版本号
            setUpdateTime(json.optString("updateTime"));
            setUpdateNote(json.optString("updateNote"));
            setSortKey(json.optString("sortKey"));
            setExtras(json.optString("extras"));
            setForceUpdate(json.optInt("forceUpdate"));
            setAppDesc(json.optString("appDesc"));
            setPreInstalled(json.optInt("preInstalled"));
            // This reads the extras set just above, so it must stay after setExtras. A missing
            // enName key still writes an empty enName into extras, which getDisplayName treats as
            // absent.
            setEnName(json.optString("enName"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public int getAppType() {
        return appType;
    }

    public void setForceUpdate(int forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    /**
     * Merges enName into the extras JSON and keeps its other keys. If extras is empty or cannot be
     * parsed, a fresh object is used, so the result then holds only enName.
     */
    public void setEnName(String enName) {
        JSONObject ext = null;
        if (!TextUtils.isEmpty(extras)) {
            try {
                ext = new JSONObject(extras);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (ext == null)
            ext = new JSONObject();

        try {
            ext.put("enName", enName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setExtras(ext.toString());
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setPreInstalled(int preInstalled) {
        this.preInstalled = preInstalled;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    /**
     * Returns the enName from extras when it is non-empty, else name. For example, extras
     * {"enName":"Map"} gives Map, while {"enName":""} or unparseable extras gives name.
     */
    public String getDisplayName() {
        String enName = null;
        if (!TextUtils.isEmpty(extras)) {
            try {
                JSONObject ext = new JSONObject(extras);
                enName = ext.optString("enName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return TextUtils.isEmpty(enName) ? name : enName;
    }

    public void setProjectType(int projectType) {
        this.projectType = projectType;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getExtras() {
        return extras;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getForceUpdate() {
        return forceUpdate;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setPara(String para) {
        this.para = para;
    }

    public String getId() {
        return id;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public String getName() {
        return name;
    }

    public void setUpdateNote(String updateNote) {
        this.updateNote = updateNote;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getPara() {
        return para;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getPreInstalled() {
        return preInstalled;
    }

    public int getProjectType() {
        return projectType;
    }

    public long getSize() {
        return size;
    }

    public String getSortKey() {
        return sortKey;
    }

    /**
     * fromJson never reads this, and AppInfoStore does not store it, so it holds only what
     * setPriority put on this instance.
     */
    int priority; // 优先级

    public int getPriority() {
        return priority;
    }

    public int getSubType() {
        return subType;
    }

    public String getUpdateNote() {
        return updateNote;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

}
