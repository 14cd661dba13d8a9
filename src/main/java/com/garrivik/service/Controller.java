/*
 * Central helper kept as one process-wide instance. Screens call its go... methods, and each
 * builds an explicit Intent for a target screen, attaches the arguments as extras under fixed
 * keys, and starts it either plainly or for a result with one of the REQUEST_ codes declared here.
 * The Activity or Fragment passed in makes the launch, so a result comes back to that caller's
 * onActivityResult with the request code the method chose. The instance also keeps the Context
 * from its first creation and uses it for the receive service, the key-value cache, the private
 * 'config' preferences and broadcasts, together with one AppContext made in the constructor.
 */
package com.garrivik.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.easemob.chat.EMConversation;

import com.garrivik.bean.AddressData;
import com.garrivik.bean.Attachment;
import com.garrivik.bean.Contact;
import com.garrivik.bean.DrawingObject;
import com.garrivik.bean.Equipment;
import com.garrivik.bean.ImagePreview;
import com.garrivik.bean.KnownPoint;
import com.garrivik.bean.LegendObject;
import com.garrivik.bean.MenuItem;
import com.garrivik.bean.MessageItem;
import com.garrivik.bean.PileDriver;
import com.garrivik.app.activity.QRCaptureActivity;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.ReferenceStation;
import com.garrivik.bean.Session;
import com.garrivik.bean.Suppporting;
import com.garrivik.calendar.CalendarActivity;
import com.garrivik.db.CacheDB;
import com.garrivik.filemanager.FileManager;
import com.garrivik.fragment.MeasureGraphicFragment;
import com.garrivik.fragment.MeasurePointGraphicFragment;
import com.garrivik.yantuyun.R;
import com.garrivik.app.activity.AboutActivity;
import com.garrivik.yantuyun.activity.AddEquipmentActivity;
import com.garrivik.yantuyun.activity.AddFriendsPostscriptActivity;
import com.garrivik.yantuyun.activity.AddPointActivity;
import com.garrivik.yantuyun.activity.AdddressDateActivity;
import com.garrivik.yantuyun.activity.AddressDataActivity;
import com.garrivik.yantuyun.activity.ChatDetailActivity;
import com.garrivik.yantuyun.activity.CollectionActivity;
import com.garrivik.yantuyun.activity.ConstructionRecordActivity;
import com.garrivik.yantuyun.activity.ContactActivity;
import com.garrivik.yantuyun.activity.ContactInvateActivity;
import com.garrivik.yantuyun.activity.EMChatActivity;
import com.garrivik.yantuyun.activity.DeviationPositionActivity;
import com.garrivik.yantuyun.activity.EquipmentSettingActivity;
import com.garrivik.yantuyun.activity.FeedbackActivity;
import com.garrivik.yantuyun.activity.FileDetailActivity;
import com.garrivik.yantuyun.activity.FindFriendsActivity;
import com.garrivik.yantuyun.activity.FindPwdActivity;
import com.garrivik.yantuyun.activity.FriendRequsetActivity;
import com.garrivik.yantuyun.activity.ImageMulPreviewActivity2;
import com.garrivik.yantuyun.activity.ImagePreviewActivity;
import com.garrivik.yantuyun.activity.ImageSelectActivity;
import com.garrivik.yantuyun.activity.KnowPointSetActivity;
import com.garrivik.yantuyun.activity.ListMenuActivity;
import com.garrivik.app.activity.MainActivity;
import com.garrivik.app.activity.MessageDetailActivity;
import com.garrivik.yantuyun.activity.MobileVerifyActivity;
import com.garrivik.yantuyun.activity.ModifyGroupInfoActivity;
import com.garrivik.yantuyun.activity.ModifyPasswordActivity;
import com.garrivik.yantuyun.activity.ModifyProjectInfoActivity;
import com.garrivik.app.activity.MyEquimpentShareActivity;
import com.garrivik.yantuyun.activity.MyGroupActivity;
import com.garrivik.yantuyun.activity.NewReferenceStationActivity;
import com.garrivik.yantuyun.activity.PlaneGraphicActivity;
import com.garrivik.yantuyun.activity.ProjectMembersActivity;
import com.garrivik.yantuyun.activity.QRCodeCardActivity;
import com.garrivik.app.activity.ReferenceStationListActivity;
import com.garrivik.app.activity.RefrenceStationDetailsActivity;
import com.garrivik.yantuyun.activity.ReferenceStationSettingActivity2;
import com.garrivik.yantuyun.activity.RegisterActivity;
import com.garrivik.yantuyun.activity.ReplyCancelShareActivity;
import com.garrivik.yantuyun.activity.SelectAreaActivity;
import com.garrivik.yantuyun.activity.SelectEquipmentActivity;
import com.garrivik.yantuyun.activity.SelectOffsetMeasureLegendListActivity;
import com.garrivik.yantuyun.activity.SelectProjectPileDriverActivity;
import com.garrivik.yantuyun.activity.SelectReplyActivity;
import com.garrivik.yantuyun.activity.SelectShareEquimpentActivity;
import com.garrivik.yantuyun.activity.SiteLocationActivity;
import com.garrivik.yantuyun.activity.StoreActivity;
import com.garrivik.yantuyun.activity.SupportingDetailsActivity;
import com.garrivik.yantuyun.activity.SystemMessageActivity;
import com.garrivik.yantuyun.activity.UserDetailActivity;
import com.garrivik.yantuyun.activity.UserInfoActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton: the only constructor is private, so every caller shares the instance handed out by
 * getController.
 */
public class Controller {

    /**
     * Context from the first getController call, kept for the instance's whole life. The service,
     * preference, cache and broadcast helpers all use it, and contexts passed on later calls are
     * ignored.
     */
    private final Context context;
    private AppContext clientContext;
    /**
     * Request codes passed to startActivityForResult. A caller's onActivityResult compares
     * requestCode against them by value to learn which screen returned, so changing a number
     * changes which branch matches.
     */
    public static final int REQUEST_IMAGE = 1;
    public static final int REQUEST_CAMERA = 2;
    public static final int REQUEST_FILE = 3;
    public static final int REQUEST_VIDEO = 4;
    public static final int REQUEST_CAMERA_AND_IMAGE = 5;
    public static final int REQUEST_SELECT_CONTACT = 6;
    public static final int REQUEST_FILE_DETAIL = 7;
    public static final int REQUEST_ADD_RECORD = 8;
    public static final int REQUEST_SELECT_DATA = 9;
    public static final int REQUEST_ADD_FRIEND = 10;
    public static final int REQUEST_IMAGE_MULSELECT = 11;
    public static final int REQUEST_MODIFY_GROUP_INFO = 12;
    public static final int REQUEST_CHAT_DETAIL = 13;
    public static final int REQUEST_USER_INFO = 14;
    public static final int REQUEST_MENU = 15;
    public static final int REQUEST_SELECT_CONTACT_SHARE = 16;
    public static final int REQUEST_DETAIL = 17;
    public static final int REQUEST_VERIFY_MOBILE = 18;
    public static final int REQUEST_MODIFY_MOBILE = 19;
    public static final int REQUEST_ORDER_DETAIL = 20;
    public static final int REQUEST_USEDRUGS = 21;
    public static final int REQUEST_CROP = 22;
    public static final int REQUEST_DO_REVIEW = 23;
    public static final int REQUEST_ADD_CONSUL = 24;
    public static final int REQUEST_BIND = 25;
    public  static final int REQUEST_ADD = 26;
    public static final int REQUEST_RERESH_EQULIST = 27;
    public static final int REQUEST_SHARE_EQU_SUCCESS = 28;
    public static final int REQUEST_ADD_PROJECT_EQU_SUCCESS = 31;
    /**
     * Same value 26 as REQUEST_ADD, so a result with code 26 matches either constant.
     * goAddEquipmentActivity launches with this one, and both goSelectEquipmentActivity overloads
     * launch with REQUEST_ADD.
     */
    public static final int REQUEST_ADD_EQU_SUCCESS = 26;
    public static final int REQUEST_POINT_SAVE = 29;
    public static final int REQUEST_SELECT = 33;
    public static final int REQUEST_SELECT_COLLECT = 34;
    public static final int REQUEST_SELECT_REPLY = 35;
    public static final int REQUSET_EXIT_PROJECT = 30;
    public static final int REQUEST_SELECT_PILE_POSITION = 32;
    public static final int REQUEST_MEASURE_POINT = 36;
    public final static int REQUEST_ADD_FILE_POINT = 37;
    public static final int REQUEST_POINT_LIST = 38;
    public static final int REQUEST_BLUETOOTH = 39;
    public final static int REQUEST_ADD_POINT_IMAGE = 40;
    public static final int REQUEST_ADD_POINT = 41;

    /**
     * Action strings for broadcasts. sendBroadcast puts the given string into the Intent
     * unchanged, so a receiver must register for the identical string.
     */
    public static String ACTION_BLUETOOTH_STATUS_CHANGLE = "com.garrivik.yantuyun.bluetooth.status.change";
    public static String ACTION_BLUETOOTH_RESPONSE = "com.garrivik.yantuyun.bluetooth.response";
    private Activity chatActivity;
    /**
     * Key-value store built once in the constructor from the same context. addCache and getCache
     * are its only users in this class.
     */
    private CacheDB cacheDB;
    /**
     * Stays null until the first getController call creates the instance.
     */
    private static Controller controller = null;

    /**
     * Both clientContext and cacheDB are created before getController returns, so every accessor
     * can rely on them being non-null.
     */
    private Controller(Context context) {
        this.context = context;
        createContext();
        cacheDB = new CacheDB(context);
    }

    /**
     * synchronized on the class, so two threads racing on the first call still create just one
     * instance. Only the first call's context is used: if an Activity calls first and the
     * Application later, the Activity's context stays stored.
     */
    public static synchronized Controller getController(Context context) {
        if (controller == null) {
            controller = new Controller(context);
        }
        return controller;
    }

    private void createContext() {
        clientContext = new AppContext();
    }

    /**
     * Returns the single AppContext made in the constructor. Every caller gets the same object, so
     * state kept on it is shared app-wide.
     */
    public AppContext getClientContext() {
        return clientContext;
    }

    /**
     * Starting a service that is already running does not create a second instance; Android only
     * delivers another start command to it.
     */
    public void startReceiveService() {
        Intent service = new Intent(context, ReceiveService.class);
        context.startService(service);
    }

    /**
     * stopService stops the service once, no matter how many start calls came before.
     */
    public void stopReceiveService() {
        Intent service = new Intent(context, ReceiveService.class);
        context.stopService(service);
    }

    public void loadConfig() {
    }

    public void saveConfig() {
    }

    /**
     * A null value is dropped instead of stored, so any earlier entry under the same key stays
     * readable through getCache.
     */
    public void addCache(String key, String value) {
        if (value != null) {
            cacheDB.save(key, value);
        }
    }

    public String getCache(String key) {
        return cacheDB.get(key);
    }

    /**
     * Writes the flag under key 'binded' in the private 'config' preferences file. commit writes
     * synchronously, so isBindBaidu sees the new value as soon as this returns.
     */
    public void setBindBaidu(boolean bind) {
        SharedPreferences sharedPref = this.context.getSharedPreferences("config",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("binded", bind);
        editor.commit();
    }

    /**
     * Reads the same 'binded' key and falls back to false when the flag was never written.
     */
    public boolean isBindBaidu() {
        SharedPreferences sharedPref = this.context.getSharedPreferences("config",
                Context.MODE_PRIVATE);
        return sharedPref.getBoolean("binded", false);
    }

    /**
     * Opens the chat screen (EMChatActivity) on the session: its sid is the user or group id,
     * session type 1 a group.
     */
    public void goChatActivity(Activity activity, Session session) {
        // Any session type other than 1, for example 0, opens a one-to-one Chat conversation.
        EMChatActivity.jump(activity, session.getSid(), session.getType() == 1
                ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat);
    }

    /**
     * type is only forwarded as the 'type' extra. The result always returns under
     * REQUEST_VERIFY_MOBILE (18), whatever type is.
     */
    public void goMobileVerifyActivity(Activity activity, int type) {
        Intent it = new Intent(activity,
                MobileVerifyActivity.class);
        it.putExtra("type", type);
        activity.startActivityForResult(it, REQUEST_VERIFY_MOBILE);
    }

    /**
     * Starts without expecting a result. mobile and verifyCode go into a Bundle under keys of the
     * same names.
     */
    public void goFindPwdActivity(Activity activity, String mobile, String verifyCode) {
        Intent it = new Intent(activity,
                FindPwdActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("verifyCode", verifyCode);
        bundle.putString("mobile", mobile);
        it.putExtras(bundle);
        activity.startActivity(it);
    }

    public void goRegisterActivity(Activity activity, String mobile, String verifyCode) {
        Intent it = new Intent(activity,
                RegisterActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("verifyCode", verifyCode);
        bundle.putString("mobile", mobile);
        it.putExtras(bundle);
        activity.startActivity(it);
    }

    /**
     * Sends an empty Bundle, so a screen reading 'mobile' or 'verifyCode' gets null, unlike the
     * three-argument overload.
     */
    public void goRegisterActivity(Activity activity) {
        Intent it = new Intent(activity,
                RegisterActivity.class);
        Bundle bundle = new Bundle();
        it.putExtras(bundle);
        activity.startActivity(it);
    }

    /**
     * type is used twice, as the 'type' extra and as the request code, so the result arrives with
     * requestCode equal to type. For example, type 9 comes back as 9, the same number as
     * REQUEST_SELECT_DATA.
     */
    public void goSelectAreaActivity(Activity activity, int type, String data) {
        Intent it = new Intent(activity, SelectAreaActivity.class);
        it.putExtra("type", type);
        it.putExtra("data", data);
        activity.startActivityForResult(it, type);
    }

    /**
     * The session travels under 'session', and the result returns under REQUEST_CHAT_DETAIL (13).
     */
    public void goChatDetailActivity(Activity activity, Session session) {
        Intent it = new Intent(activity, ChatDetailActivity.class);
        it.putExtra("session", session);
        activity.startActivityForResult(it, REQUEST_CHAT_DETAIL);
    }

    public void goAddFriendsPostscriptActivity(Activity activity, String id) {
        Intent it = new Intent(activity, AddFriendsPostscriptActivity.class);
        it.putExtra("id", id);
        activity.startActivity(it);
    }

    public void goSystemMessageActivity(Activity activity, Session session) {
        Intent it = new Intent(activity, SystemMessageActivity.class);
        it.putExtra("session", session);
        activity.startActivity(it);
    }

    /**
     * setFlags replaces all flags with FLAG_ACTIVITY_CLEAR_TOP. If a MainActivity is already in
     * the task, the activities above it are finished and it comes to the front instead of a second
     * copy being stacked.
     */
    public void goMainActivity(Activity activity) {
        Intent it = new Intent(activity, MainActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(it);
    }

    /**
     * The MessageItem is forwarded under 'data', and the result returns under REQUEST_ADD_FRIEND
     * (10).
     */
    public void goFriendRequsetActivity(Activity activity, MessageItem data) {
        Intent it = new Intent(activity, FriendRequsetActivity.class);
        it.putExtra("data", data);
        activity.startActivityForResult(it, Controller.REQUEST_ADD_FRIEND);
    }

    /**
     * Generic picker for any MIME type, limited to openable content and wrapped in a chooser
     * titled with R.string.select_file.
     */
    public void goFileSelect(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // If no app can handle the request, the exception is caught and ignored. Nothing
            // opens, and the caller gets no onActivityResult for REQUEST_FILE.
            activity.startActivityForResult(
                    Intent.createChooser(intent, activity.getString(R.string.select_file)),
                    Controller.REQUEST_FILE);
        } catch (ActivityNotFoundException ex) {
        }
    }

    /**
     * Asks any app that offers video content. This call has no chooser and no catch around it.
     */
    public void goVideoSelect(Activity activity) {
        Intent get = new Intent(Intent.ACTION_GET_CONTENT);
        get.setType("video/*");
        activity.startActivityForResult(get, Controller.REQUEST_VIDEO);
    }

    /**
     * ACTION_PICK on the external images collection. The chosen item's content Uri comes back as
     * the result Intent's data under REQUEST_IMAGE.
     */
    public void goImageSelect(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, Controller.REQUEST_IMAGE);
    }

    /**
     * The caller supplies the output uri and must keep it. With EXTRA_OUTPUT the camera writes the
     * full image there, and the result Intent may carry no data.
     */
    public void goCamera(Activity activity, Uri uri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // 下面这句指定调用相机拍照后的照片存储的路径 
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        activity.startActivityForResult(intent, Controller.REQUEST_CAMERA);
    }

    /**
     * The current selection is passed under 'selects', and the result returns under
     * REQUEST_IMAGE_MULSELECT (11).
     */
    public void goImageMulSelectActivity(Activity activity, ArrayList<String> selects) {
        Intent it = new Intent(activity, ImageSelectActivity.class);
        it.putStringArrayListExtra("selects", selects);
        activity.startActivityForResult(it, Controller.REQUEST_IMAGE_MULSELECT);
    }

    /**
     * The three overloads share REQUEST_FILE_DETAIL and the 'type' extra. Type 0 comes with either
     * a 'msgId' string or a MessageItem under 'data', and type 1 with an Attachment under 'data'.
     * Both type-0 forms send the same 0 and differ only by which key is present.
     */
    public void goFileDetailActivity(Activity activity, String msgId) {
        Intent it = new Intent(activity, FileDetailActivity.class);
        it.putExtra("type", 0);
        it.putExtra("msgId", msgId);
        activity.startActivityForResult(it, Controller.REQUEST_FILE_DETAIL);
    }

    public void goFileDetailActivity(Activity activity, MessageItem data) {
        Intent it = new Intent(activity, FileDetailActivity.class);
        it.putExtra("type", 0);
        it.putExtra("data", data);
        activity.startActivityForResult(it, Controller.REQUEST_FILE_DETAIL);
    }

    public void goFileDetailActivity(Activity activity, Attachment data) {
        Intent it = new Intent(activity, FileDetailActivity.class);
        it.putExtra("type", 1);
        it.putExtra("data", data);
        activity.startActivityForResult(it, Controller.REQUEST_FILE_DETAIL);
    }

    public void goModifyGroupInfoActivityActivity(Activity activity, Session session) {
        Intent it = new Intent(activity, ModifyGroupInfoActivity.class);
        it.putExtra("session", session);
        activity.startActivityForResult(it, Controller.REQUEST_MODIFY_GROUP_INFO);
    }

    /**
     * No extras are sent, and the result returns under REQUEST_USER_INFO (14).
     */
    public void goUserInfoActivity(Activity activity) {
        Intent it = new Intent(activity, UserInfoActivity.class);
        activity.startActivityForResult(it, Controller.REQUEST_USER_INFO);
    }

    /**
     * The Contact goes under 'contact' with no 'isReview' extra, and no result is requested.
     */
    public void goUserDetailActivity(Activity activity, Contact contact) {
        Intent it = new Intent(activity, UserDetailActivity.class);
        it.putExtra("contact", contact);
        activity.startActivity(it);
    }

    public void goFeedbackActivity(Activity activity) {
        Intent it = new Intent(activity, FeedbackActivity.class);
        activity.startActivity(it);
    }

    public void goModifyPasswordActivity(Activity activity) {
        Intent it = new Intent(activity, ModifyPasswordActivity.class);
        activity.startActivity(it);
    }

    /**
     * overridePendingTransition must directly follow startActivity to apply the menu's enter and
     * exit animations to this transition. The chosen item returns under REQUEST_MENU.
     */
    public void goListMenuActivity(Activity activity, ArrayList<MenuItem> list) {
        Intent it = new Intent(activity, ListMenuActivity.class);
        it.putExtra("list", list);
        activity.startActivityForResult(it, Controller.REQUEST_MENU);
        activity.overridePendingTransition(R.anim.anim_loading_menu_activity_in,
                R.anim.anim_loading_menu_activity_out);
    }

    public void goAboutActivity(Activity activity) {
        Intent it = new Intent(activity, AboutActivity.class);
        activity.startActivity(it);
    }

    public void goMyGroupActivity(Activity activity) {
        Intent it = new Intent(activity, MyGroupActivity.class);
        activity.startActivity(it);
    }

    public void goContactInvActivity(Activity activity, String title) {
        Intent it = new Intent(activity, ContactInvateActivity.class);
        it.putExtra("title", title);
        activity.startActivity(it);
    }

    /**
     * The text goes under 'data' to MessageDetailActivity, and no result is requested.
     */
    public void goTextContentActivity(Activity activity, String data) {
        Intent it = new Intent(activity, MessageDetailActivity.class);
        it.putExtra("data", data);
        activity.startActivity(it);

    }

    /**
     * Opens the same screen as goUserDetailActivity but with 'isReview' true and started for
     * REQUEST_DO_REVIEW, so only this path expects a result.
     */
    public void goUserDetailActivityForReview(Activity activity, Contact contact) {
        Intent it = new Intent(activity, UserDetailActivity.class);
        it.putExtra("contact", contact);
        it.putExtra("isReview", true);
        activity.startActivityForResult(it, Controller.REQUEST_DO_REVIEW);
    }

    /**
     * Opens ImagePreviewActivity with ImagePreview items, whereas goImageMulPreviewActivity3 opens
     * ImageMulPreviewActivity2 with plain strings. Both use the keys 'image_urls' and
     * 'image_index' and return under REQUEST_DO_REVIEW, the same code as the review path above.
     */
    public void goImageMulPreviewActivity2(Activity activity,
            ArrayList<ImagePreview> imgs, int pos) {
        Intent it = new Intent(activity, ImagePreviewActivity.class);
        it.putExtra("image_urls", imgs);
        // pos is the starting index into imgs, so 2 means the third image. Its range is not
        // checked here.
        it.putExtra("image_index", pos);
        activity.startActivityForResult(it,
                Controller.REQUEST_DO_REVIEW);
    }

    public void goImageMulPreviewActivity3(Activity activity,
            ArrayList<String> imgs, int pos) {
        Intent it = new Intent(activity, ImageMulPreviewActivity2.class);
        it.putExtra("image_urls", imgs);
        it.putExtra("image_index", pos);
        activity.startActivityForResult(it,
                Controller.REQUEST_DO_REVIEW);
    }

    public void goHealthStoreActivity(Activity activity) {
        Intent it = new Intent(activity, StoreActivity.class);
        activity.startActivity(it);
    }

    public void goFindFriendsActivity(final Activity activity, int type) {
        Intent it = new Intent(activity, FindFriendsActivity.class);
        it.putExtra("type", type);
        activity.startActivity(it);
    }

    public void goQRCodeCardActivity(Activity activity) {
        Intent it = new Intent(activity, QRCodeCardActivity.class);
        activity.startActivity(it);
    }

    /**
     * The caller picks the request code TXM, so the scan result returns under whatever number it
     * passes. The one-argument overload below starts the scanner without asking for a result.
     */
    public void goQRCaptureActivity(Activity activity, int TXM) {
        Intent it = new Intent(activity, QRCaptureActivity.class);
        activity.startActivityForResult(it, TXM);
    }

    public void goQRCaptureActivity(Activity activity) {
        Intent it = new Intent(activity, QRCaptureActivity.class);
        activity.startActivity(it);
    }

    public void goContactActivity(Activity activity) {
        Intent it = new Intent(activity, ContactActivity.class);
        activity.startActivity(it);
    }

    /**
     * The project is stored with putSerializable under 'project' inside a Bundle and merged into
     * the extras. No result is requested.
     */
    public void goConstructionRecordActivity(Activity activity, Project project) {
        Intent it = new Intent(activity, ConstructionRecordActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("project", project);
        it.putExtras(b);
        activity.startActivity(it);
    }

    public void goDeviationPositionActivity(Activity activity, Project project) {
        Intent it = new Intent(activity, DeviationPositionActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("project", project);
        it.putExtras(b);
        activity.startActivity(it);
    }

    /**
     * This Activity overload returns under REQUEST_FILE (3). The two fragment overloads further
     * down use REQUEST_ADD_FILE_POINT (37) and deliver the result to the fragment.
     */
    public void goFileManager(Activity activity) {
        Intent it = new Intent(activity, FileManager.class);
        activity.startActivityForResult(it, REQUEST_FILE);
    }

    public void goReceivedEquipmentShareActivity(Activity activity) {
        // The share list shows the received shares under type -1.
        Intent it = new Intent(activity, MyEquimpentShareActivity.class);
        it.putExtra("type", -1);
        activity.startActivity(it);
    }

    /**
     * type goes under 'type' unchanged, whereas goReceivedEquipmentShareActivity always sends -1.
     */
    public void goMyEquimpentShareActivity(Activity activity, int type) {
        Intent it = new Intent(activity, MyEquimpentShareActivity.class);
        it.putExtra("type", type);
        activity.startActivity(it);
    }

    /**
     * Only Activity methods are used on the FragmentActivity. The result returns under
     * REQUEST_ADD_EQU_SUCCESS (26).
     */
    public void goAddEquipmentActivity(FragmentActivity activity) {
        Intent it = new Intent(activity, AddEquipmentActivity.class);
        activity.startActivityForResult(it, Controller.REQUEST_ADD_EQU_SUCCESS);
    }

    /**
     * selects goes through the Serializable overload of putExtra, so every Equipment in it must be
     * serializable when the Intent is marshalled. The keys 'refrence' and 'point' are sent spelled
     * exactly as written here.
     */
    public void goSelectEquipmentActivity(Activity activity, ArrayList<Equipment> selects, int type, int refrence, boolean point) {
        Intent it = new Intent(activity, SelectEquipmentActivity.class);
        it.putExtra("selects", selects);
        it.putExtra("type", type);
        it.putExtra("refrence", refrence);
        it.putExtra("point", point);
        activity.startActivityForResult(it, Controller.REQUEST_ADD);
    }

    /**
     * The Intent is built from the host activity but launched through the fragment, so
     * onActivityResult fires on the fragment. No 'point' extra is sent, so a reader asking for it
     * with a default gets that default.
     */
    public void goSelectEquipmentActivity(Fragment fragment, ArrayList<Equipment> selects, int type, int refrence) {
        Intent it = new Intent(fragment.getActivity(), SelectEquipmentActivity.class);
        it.putExtra("selects", selects);
        it.putExtra("type", type);
        it.putExtra("refrence", refrence);
        fragment.startActivityForResult(it, Controller.REQUEST_ADD);
    }

    /**
     * msg, json and data travel together in one Bundle, and the screen starts without a result.
     */
    public void goReplyCancelShareActivity(Activity activity, String msg, String json, MessageItem data) {
        Intent it = new Intent(activity, ReplyCancelShareActivity.class);
        Bundle b = new Bundle();
        b.putString("msg", msg);
        b.putString("json", json);
        b.putSerializable("data", data);
        it.putExtras(b);
        activity.startActivity(it);
    }

    /**
     * The index key here is 'reference', spelled differently from 'refrence' in
     * goSelectEquipmentActivity. The result returns under REQUEST_SHARE_EQU_SUCCESS (28).
     */
    public void goSelectShareEquimpentActivity(Activity activity, ArrayList<Equipment> selects, int type, int reference, boolean point) {
        Intent it = new Intent(activity, SelectShareEquimpentActivity.class);
        it.putExtra("selects", selects);
        it.putExtra("type", type);
        it.putExtra("reference", reference);
        it.putExtra("point", point);
        activity.startActivityForResult(it, REQUEST_SHARE_EQU_SUCCESS);
    }

    public void goEquipmentSettingActivity(Activity activity, Project project) {
        Intent it = new Intent(activity, EquipmentSettingActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("project", project);
        it.putExtras(b);
        activity.startActivity(it);
    }

    public void goPlaneGraphicActivity(Activity activity, Project project) {
        Intent it = new Intent(activity, PlaneGraphicActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("project", project);
        it.putExtras(b);
        activity.startActivity(it);
    }

    public void goReferenceStationSettingActivity(Activity activity, Project project) {
        Intent it = new Intent(activity, ReferenceStationSettingActivity2.class);
        Bundle b = new Bundle();
        b.putSerializable("project", project);
        it.putExtras(b);
        activity.startActivity(it);
    }

    /**
     * Launched through the fragment with REQUEST_POINT_SAVE (29), so the fragment receives the
     * outcome. The KnownPoint goes under 'point', and the project, point number, machine and imei
     * strings go under their own keys.
     */
    public void goKnowPointSetActivity(Fragment fragment, KnownPoint point, String projectId, String point_no, String machineId, String imei) {
        Intent it = new Intent(fragment.getActivity(), KnowPointSetActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("point", point);
        b.putString("projectId", projectId);
        b.putString("point_no", point_no);
        b.putString("machineId", machineId);
        b.putString("imei", imei);
        it.putExtras(b);
        fragment.startActivityForResult(it, Controller.REQUEST_POINT_SAVE);
    }

    /**
     * Only the id string is passed, under 'id'.
     */
    public void goModifyProjectInfoActivity(Activity activity, String id) {
        Intent it = new Intent(activity, ModifyProjectInfoActivity.class);
        Bundle b = new Bundle();
        b.putString("id", id);
        it.putExtras(b);
        activity.startActivity(it);
    }

    /**
     * type is stored with putInt next to the project and an AddressData under 'data'. The screen
     * starts without a result.
     */
    public void goAdddressDateActivity(Activity activity, Project project, int type, AddressData data) {
        Intent it = new Intent(activity, AdddressDateActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("project", project);
        b.putSerializable("data", data);
        b.putInt("type", type);
        it.putExtras(b);
        activity.startActivity(it);
    }

    public void goAddressDataActivity(Activity activity, Project project) {
        Intent it = new Intent(activity, AddressDataActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("project", project);
        it.putExtras(b);
        activity.startActivity(it);
    }

    public void goCollectionActivity(Activity activity) {
        Intent it = new Intent(activity, CollectionActivity.class);
        activity.startActivity(it);
    }

    /**
     * The cast to Serializable succeeds only for List implementations that are serializable, such
     * as ArrayList. Any other list throws ClassCastException before anything starts.
     */
    public void goSupportingDetailsActivity(Activity activity, List<Suppporting> list, String supp_dis) {
        Intent it = new Intent(activity, SupportingDetailsActivity.class);
        it.putExtra("list", (Serializable) list);
        it.putExtra("supp_dis", supp_dis);
        activity.startActivity(it);
    }

    public void goProjectMembersActivity(Activity activity, Project project) {
        Intent it = new Intent(activity, ProjectMembersActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("project", project);
        it.putExtras(b);
        activity.startActivity(it);
    }

    /**
     * The four coordinates go in as separate doubles: latitude and longitude, then current_lat and
     * current_lng. The fragment receives the result with request code 0, the same code both
     * goRefrenceStationDetailsActivity overloads use.
     */
    public void goReferenceStationListActivity(Fragment fragment, double latitude, double longitude, double current_lat, double current_lng, Project project, String imei) {
        Intent it = new Intent(fragment.getActivity(), ReferenceStationListActivity.class);
        Bundle b = new Bundle();
        b.putDouble("latitude", latitude);
        b.putDouble("longitude", longitude);
        b.putDouble("current_lat", current_lat);
        b.putDouble("current_lng", current_lng);
        b.putSerializable("project", project);
        b.putString("imei", imei);
        it.putExtras(b);
        fragment.startActivityForResult(it, 0);
    }

    /**
     * Builds the same Intent as goReferenceStationSettingActivity:
     * ReferenceStationSettingActivity2 with the project under 'project'.
     */
    public void goReferenceStationSettingActivity2(Activity activity, Project project) {
        Intent it = new Intent(activity, ReferenceStationSettingActivity2.class);
        Bundle b = new Bundle();
        b.putSerializable("project", project);
        it.putExtras(b);
        activity.startActivity(it);
    }

    public void goNewReferenceStationActivity(Activity activity) {
        Intent it = new Intent(activity, NewReferenceStationActivity.class);
        activity.startActivity(it);
    }

    /**
     * Activity variant. The project, the station under 'data' and imei go in one Bundle, and the
     * result returns with code 0 to the activity.
     */
    public void goRefrenceStationDetailsActivity(Activity activity, Project project, ReferenceStation data, String imei) {
        Intent it = new Intent(activity, RefrenceStationDetailsActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("project", project);
        b.putSerializable("data", data);
        b.putString("imei", imei);
        it.putExtras(b);
        activity.startActivityForResult(it, 0);
    }

    public void goRefrenceStationDetailsActivity(Fragment fragment, Project project, ReferenceStation data, String imei) {
        Intent it = new Intent(fragment.getActivity(), RefrenceStationDetailsActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("project", project);
        b.putSerializable("data", data);
        b.putString("imei", imei);
        it.putExtras(b);
        fragment.startActivityForResult(it, 0);
    }

    /**
     * Extras set with putExtra and the Bundle merged by putExtras end up in one set, so 'selects',
     * 'type' and 'project' arrive together at SelectProjectPileDriverActivity. The result returns
     * under REQUEST_ADD_PROJECT_EQU_SUCCESS (31).
     */
    public void goSelectProjectEquipmentActivity(Activity activity, ArrayList<Equipment> selects, Project project, int type) {
        Intent it = new Intent(activity, SelectProjectPileDriverActivity.class);
        it.putExtra("selects", selects);
        it.putExtra("type", type);
        Bundle b = new Bundle();
        b.putSerializable("project", project);
        it.putExtras(b);
        activity.startActivityForResult(it, Controller.REQUEST_ADD_PROJECT_EQU_SUCCESS);
    }

    /**
     * The argument is sent under the key 'session_id', and the result returns under
     * REQUEST_SELECT_REPLY (35).
     */
    public void goSelectReplyActivity(Activity activity, String session_username) {
        Intent it = new Intent(activity, SelectReplyActivity.class);
        it.putExtra("session_id", session_username);
        activity.startActivityForResult(it, Controller.REQUEST_SELECT_REPLY);
    }

    public void goCalendarctivity(Activity activity, Project project, PileDriver data) {
        Intent it = new Intent(activity, CalendarActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("project", project);
        b.putSerializable("data", data);
        it.putExtras(b);
        activity.startActivity(it);
    }

    /**
     * Builds the same Intent as goCalendarctivity: CalendarActivity with 'project' and a
     * PileDriver under 'data'.
     */
    public void goCalendarctivity2(Activity activity, Project project, PileDriver data) {
        Intent it = new Intent(activity, CalendarActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("project", project);
        b.putSerializable("data", data);
        it.putExtras(b);
        activity.startActivity(it);
    }

    public void goFileManager(MeasureGraphicFragment fragment) {
        Intent it = new Intent(fragment.getActivity(), FileManager.class);
        fragment.startActivityForResult(it, REQUEST_ADD_FILE_POINT);
    }

    public void goFileManager(MeasurePointGraphicFragment fragment) {
        Intent it = new Intent(fragment.getActivity(), FileManager.class);
        fragment.startActivityForResult(it, REQUEST_ADD_FILE_POINT);
    }

    /**
     * Uses the stored context, so any caller can send without an Activity. A null bundle sends the
     * bare action; otherwise every key of data is added to the Intent's extras.
     */
    public void sendBroadcast(String action, Bundle data) {
        Intent intent = new Intent(action);
        if (data != null) {
            intent.putExtras(data);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Sends the action with no extras by passing null to the overload above.
     */
    public void sendBroadcast(String action) {
        sendBroadcast(action, null);
    }

    /**
     * The DrawingObject goes under 'data', and no result is requested.
     */
    public void goSiteLocationActivity(Activity activity, DrawingObject data) {
        Intent it = new Intent(activity, SiteLocationActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("data", data);
        it.putExtras(b);
        activity.startActivity(it);
    }

    /**
     * projectId is stored with putSerializable under 'data' next to 'selects' and 'type'. The
     * result returns under REQUEST_ADD_POINT_IMAGE (40).
     */
    public void goSelectOffsetMeasureLegendListActivity(Activity activity, ArrayList<LegendObject> selects, String projectId, int type) {
        Intent it = new Intent(activity, SelectOffsetMeasureLegendListActivity.class);
        it.putExtra("selects", selects);
        it.putExtra("type", type);
        Bundle b = new Bundle();
        b.putSerializable("data", projectId);
        it.putExtras(b);
        activity.startActivityForResult(it, Controller.REQUEST_ADD_POINT_IMAGE);
    }

    /**
     * px and py are passed as strings under their own keys alongside the DrawingObject. The result
     * returns under REQUEST_ADD_POINT (41).
     */
    public void goAddPointActivity(Activity activity, DrawingObject data, String px, String py) {
        Intent it = new Intent(activity, AddPointActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("data", data);
        b.putString("px", px);
        b.putString("py", py);
        it.putExtras(b);
        activity.startActivityForResult(it, REQUEST_ADD_POINT);
    }

}
