/*
 * Robolectric tests that drive the device and reference-station screens from start to finish. Each
 * test seeds rows into the backend store, opens activities or fragments, clicks views, fills
 * dialogs and feeds started-activity results. It then polls with until until the screen or a
 * stored row shows the change. Bluetooth links are simulated: the test sets the shared connection
 * status and broadcasts data-received intents that carry Receiver.answer replies to the frames the
 * screens wrote. setUp resets the app singletons and logs in before every test, with a new IMEI
 * each time.
 */
package com.garrivik.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.util.HexCodec;

import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.bean.Project;
import com.garrivik.app.bean.Station;
import com.garrivik.app.fragment.ReferenceChoiceFragment;
import com.garrivik.app.service.BluetoothConnection.ConnectionState;
import com.garrivik.app.service.ContactService;
import com.garrivik.app.service.blue.BlueCommand;
import com.garrivik.bean.Config;
import com.garrivik.bean.Contact;
import com.garrivik.bean.Equipment;
import com.garrivik.fragment.EquipmentListFragment;
import com.garrivik.fragment.EquipmentSettingFragment;
import com.garrivik.fragment.NewReferenceStationFragment;
import com.garrivik.fragment.ReferenceStationSettingFragment2;
import com.garrivik.service.Controller;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;
import com.garrivik.yantuyun.activity.AddEquipmentActivity;
import com.garrivik.yantuyun.activity.NewReferenceStationActivity;
import com.garrivik.yantuyun.activity.ReferenceStationSettingActivity2;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.Store;
import receiver.Receiver;

/**
 * Devices and reference stations (jobs 45-56), through the screens that open them and the
 * stand-in backend; the devices answer through the receiver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	/**
	 * Static, so it keeps counting across tests in one JVM: the first setUp makes it 101 and the
	 * IMEI "860000000001010", the next "860000000001020", so no two tests share a device.
	 */
	private static int next = 100;
	private Store db;
	/**
	 * Refreshed by tests that log in another user, so helpers such as machine and station attach
	 * rows to whoever is logged in.
	 */
	private String uid;
	private String imei;

	@Before
	public void setUp() throws Exception {
		// The app's singletons keep the context of the test that made them.
		for (Class<?> c : new Class<?>[] { ContactService.class, com.garrivik.app.service.DeviceManager.class, Controller.class }) {
			// Controller keeps its singleton in a field named controller, the other two in one
			// named instance; nulling them makes the next accessor build them with this test's
			// application.
			java.lang.reflect.Field f = c.getDeclaredField(c == Controller.class ? "controller" : "instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		db = TestSupport.backend().store();
		// Login comes before reading the user id, which Config reads from the stored login.
		TestSupport.login("13900000011", "123456");
		uid = Config.getUserId(app());
		imei = "86000000000" + (++next) + "0";
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Reads the varargs as key, value pairs: row("t", "a", 1, "b", 2) inserts {a:1, b:2}. An odd
	 * count throws on the last key. Callers read the generated id from the returned row.
	 */
	private JSONObject row(String table, Object... kv) throws Exception {
		JSONObject r = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			r.put((String) kv[i], kv[i + 1]);
		return db.insert(table, r);
	}

	private JSONObject machine(String name, int type, String owner) throws Exception {
		// The device gets this test's IMEI and the given owner as belongId, with no sharing.
		return row("machine", "imei", imei, "name", name, "typeId", type, "belongId", owner, "description", "", "shareUserId", "");
	}

	/** A station of the user on a device of his, near Wuhan. */
	private Station station(String name, String code) throws Exception {
		// The device row uses the code as its IMEI, type 3, owned by the current user; the station
		// row points at it through machineId.
		JSONObject m = row("machine", "imei", code, "name", "Base " + name, "typeId", 3, "belongId", uid, "description", "", "shareUserId", "");
		JSONObject r = row("refStation", "name", name, "b", "30.5", "l", "114.3", "h", "25.3", "machineId", m.getString("id"), "userId", uid, "type", 1);
		Station s = new Station();
		// The Station's setters carry the row fields under their own names: type holds the
		// refStation id, phone the station name, code the IMEI, brand the machine id, distance and
		// rating the b and l values, owner the h text. The tests read them back the same way, as
		// getType for the refStation id and getBrand for the machine id.
		s.setType(r.getInt("id"));
		s.setPhone(name);
		s.setCode(code);
		s.setBrand(m.getString("id"));
		s.setModel(uid);
		s.setName(uid);
		s.setDistance(30.5);
		s.setRating(114.3);
		s.setOwner("25.3");
		s.setCount(1);
		return s;
	}

	private Project project() throws Exception {
		// The name is built from the IMEI, so each test's project is distinct.
		JSONObject p = row("project", "name", "P" + imei, "userId", uid, "typeId", 2);
		Project project = new Project();
		project.setId(p.getString("id"));
		project.setName(p.getString("name"));
		return project;
	}

	private static void until(Callable<Boolean> condition) throws Exception {
		// Every asynchronous expectation goes through this; the lambdas may call helpers that
		// throw checked exceptions, because Callable allows them.
		TestSupport.waitFor(condition);
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible, so the views exist and
		// onResume work has begun when this returns.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The screen the activity asked to start. */
	private static Intent started(Activity activity) {
		// Takes the next intent from the shadow's queue, so two calls read two different starts;
		// fails if the activity started nothing.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static void clickPopupItem(int index) {
		// The index counts the children of the latest popup's content view in layout order: in the
		// list's menu, item 0 leads to adding a device and item 1 to the reference stations.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((android.view.ViewGroup) popup.getContentView()).getChildAt(index).performClick();
	}

	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Types into the open input dialog and presses its OK button. */
	private static void input(String text) {
		// The latest dialog must be the input dialog holding content_editText and positive_button,
		// or the lookup fails with a NullPointerException.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.content_editText)).setText(text);
		dialog.findViewById(R.id.positive_button).performClick();
	}

	private static void pickListItem(int position) {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		// The click passes no view and uses the position as the id as well.
		list.performItemClick(null, position, position);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String column(String table, String id, String key) throws Exception {
		// optString gives an empty string when the row lacks the key; the row is found by its id
		// column.
		return db.one(table, "id", id).optString(key);
	}

	private EquimpentDetailsActivity details(String id) throws Exception {
		final EquimpentDetailsActivity details = open(EquimpentDetailsActivity.class,
				new Intent(app(), EquimpentDetailsActivity.class).putExtra("id", id).putExtra("imei", imei).putExtra("type", 1));
		// The details show contentView only after a successful load; failedRepliesAreShown shows a
		// failed load keeping it GONE.
		until(() -> details.findViewById(R.id.contentView).getVisibility() == View.VISIBLE);
		return details;
	}

	/**
	 * The list as the "me" page shows it (in its container): its rows open the details, its menu
	 * the reference stations.
	 */
	@Test
	public void job45_myDevicesAreListed() throws Exception {
		// A separate user for this test, so the list reflects his devices.
		TestSupport.login("13900000045", "123456");
		uid = Config.getUserId(app());
		machine("Rover 45", 1, uid);
		FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		EquipmentListFragment list = EquipmentListFragment.newInstance(0);
		home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
		final ListView rows = (ListView) list.getView().findViewById(R.id.listView);
		// The adapter holds rows that are not Equipment, so the loop below checks the type before
		// comparing names.
		until(() -> rows.getAdapter().getCount() > 4);
		boolean found = false;
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			found |= rows.getAdapter().getItem(i) instanceof Equipment && "Rover 45".equals(((Equipment) rows.getAdapter().getItem(i)).getName());
		assertTrue(found);
		// Position 3 is the row the other list tests wait to hold an Equipment; clicking it must
		// start the details screen.
		rows.performItemClick(null, 3, 3);
		Intent details = started(home);
		assertEquals(EquimpentDetailsActivity.class.getName(), details.getComponent().getClassName());
		list.getView().findViewById(R.id.more_button).performClick();
		clickPopupItem(1);
		assertEquals(ReferenceStationListActivity.class.getName(), started(home).getComponent().getClassName());
	}

	/** The device settings form, opened over the list of the main screen, hands the renamed device back to it. */
	@Test
	public void aDeviceRenamedInItsSettingsFormShowsRenamedInTheList() throws Exception {
		// TestSupport.login returns the intent that MainActivity is launched with.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.login("13900000047", "123456")).setup().get();
		uid = Config.getUserId(app());
		final JSONObject m = machine("Rover 47c", 1, uid);
		main.getSupportFragmentManager().beginTransaction().replace(R.id.container, EquipmentListFragment.newInstance(0)).commitNow();
		final EquipmentListFragment list = (EquipmentListFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
		final ListView rows = (ListView) list.getView().findViewById(R.id.listView);
		until(() -> rows.getAdapter().getCount() > 4 && rows.getAdapter().getItem(3) instanceof Equipment);
		// The form replaces the list and goes on the back stack, so the list is stopped, not
		// destroyed, and is the same fragment when it comes back.
		main.getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, EquipmentSettingFragment.newInstance((Equipment) rows.getAdapter().getItem(3))).addToBackStack(null).commit();
		until(() -> main.findViewById(R.id.saveButton) != null);
		((EditText) main.findViewById(R.id.editText01)).setText("Rover 47d");
		click(main, R.id.saveButton);
		// A resumed list means the form has left the back stack after saving, and row 3 must then
		// show the new name.
		until(() -> list.isResumed() && ((ListView) list.getView().findViewById(R.id.listView)).getAdapter().getCount() > 4
				&& "Rover 47d".equals(((Equipment) ((ListView) list.getView().findViewById(R.id.listView)).getAdapter().getItem(3)).getName()));
		assertEquals("Rover 47d", column("machine", m.getString("id"), "name"));
	}

	/** Whether the device list shows a device of that name. */
	private static boolean listed(EquipmentListFragment list, String name) {
		ListView rows = (ListView) list.getView().findViewById(R.id.listView);
		// Scans every row; rows that are not Equipment are skipped.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (rows.getAdapter().getItem(i) instanceof Equipment && name.equals(((Equipment) rows.getAdapter().getItem(i)).getName()))
				return true;
		return false;
	}

	/** Added from the device list of the main screen, the device shows in that list. */
	@Test
	public void job46_addDevice() throws Exception {
		row("telemetry", "imei", imei, "typeId", "1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.login("13900000046", "123456")).setup().get();
		uid = Config.getUserId(app());
		// A device already owned under IMEI+"1", so the list has loaded a known row before the add
		// begins.
		row("machine", "imei", imei + "1", "name", "Rover 46a", "typeId", 1, "belongId", uid, "description", "", "shareUserId", "");
		main.getSupportFragmentManager().beginTransaction().replace(R.id.container, EquipmentListFragment.newInstance(0)).commitNow();
		final EquipmentListFragment list = (EquipmentListFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
		// Waiting for the list to load first means the later "Rover 46" row can only come from the
		// add.
		until(() -> listed(list, "Rover 46a"));
		list.getView().findViewById(R.id.more_button).performClick();
		clickPopupItem(0);
		Intent request = started(main);
		final AddEquipmentActivity add = open(AddEquipmentActivity.class, request);
		((EditText) add.findViewById(R.id.name)).setText("Rover 46");
		((EditText) add.findViewById(R.id.barcode)).setText(imei);
		click(add, R.id.btn_add);
		until(() -> add.isFinishing());
		// Robolectric does not pass results between activities built on their own, so the add
		// screen's result is handed to the main screen by hand.
		shadowOf(main).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		until(() -> listed(list, "Rover 46"));
		// The new device belongs to the logged-in user under the name typed into the form.
		JSONObject m = db.one("machine", "imei", imei);
		assertEquals(uid, m.getString("belongId"));
		assertEquals("Rover 46", m.getString("name"));
	}

	@Test
	public void job47_viewRenameAndDeleteDevice() throws Exception {
		final JSONObject m = machine("Rover 47", 1, uid);
		final EquimpentDetailsActivity details = details(m.getString("id"));
		assertEquals("Rover 47", text(details, R.id.textView01));
		assertEquals(imei, text(details, R.id.imeiTextView));
		// The name row opens the input dialog that input fills in.
		click(details, R.id.layout01);
		input("Rover 47b");
		// The store changes first; the label on the screen follows.
		until(() -> "Rover 47b".equals(column("machine", m.getString("id"), "name")));
		until(() -> "Rover 47b".equals(text(details, R.id.textView01)));
		// the device list, back in front, is told to reload
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		// Deleting asks for confirmation and then closes the screen.
		click(details, R.id.deleteButton);
		confirm();
		until(() -> details.isFinishing());
		// The row stays in the store with its owner column emptied.
		assertEquals("", column("machine", m.getString("id"), "belongId"));
	}

	@Test
	public void job48_shareAndCancelShare() throws Exception {
		final JSONObject friend = TestSupport.user("13900000012", "123456");
		final JSONObject m = machine("Rover 48", 1, uid);
		final EquimpentDetailsActivity details = details(m.getString("id"));
		// While the device is unshared, only the share button is offered.
		assertEquals(View.GONE, details.findViewById(R.id.cancelShareButton).getVisibility());
		click(details, R.id.shareButton);
		// The share button starts the contact picker; its result is fed back with a single contact
		// that carries only the friend's id.
		Intent pick = started(details);
		Contact contact = new Contact();
		contact.setId(friend.getString("id"));
		ArrayList<Contact> selects = new ArrayList<Contact>();
		selects.add(contact);
		shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selects", selects));
		until(() -> details.findViewById(R.id.cancelShareButton).getVisibility() == View.VISIBLE);
		// Sharing writes the friend's id into shareUserId and swaps the two buttons.
		assertEquals(friend.getString("id"), column("machine", m.getString("id"), "shareUserId"));
		assertEquals(View.GONE, details.findViewById(R.id.shareButton).getVisibility());

		// The owner's list of shared devices holds it.
		Controller.getController(app()).goMyEquimpentShareActivity(details, 1);
		final MyEquimpentShareActivity mine = open(MyEquimpentShareActivity.class, started(details));
		// the list counts the rows once the adapter has been told of them
		until(() -> mine.listView.getCount() > mine.listView.getHeaderViewsCount() + mine.listView.getFooterViewsCount());
		// The device just shared is the last entry of the owner's shared list.
		assertEquals("Rover 48", mine.equipments.get(mine.equipments.size() - 1).getDeviceName());

		click(details, R.id.cancelShareButton);
		until(() -> details.findViewById(R.id.shareButton).getVisibility() == View.VISIBLE);
		// Cancelling the share empties shareUserId and brings the share button back.
		assertEquals("", column("machine", m.getString("id"), "shareUserId"));
	}

	/** A connected control screen for a reference station's device. */
	private BluetoothControlActivity connectedControl(String code) throws Exception {
		Station s = station("S" + code, code);
		RefrenceStationDetailsActivity stationDetails = open(RefrenceStationDetailsActivity.class,
				new Intent(app(), RefrenceStationDetailsActivity.class).putExtra("data", s));
		// Calls the station menu's handler directly with 0 and 6, which opens the list dialog
		// whose item 0 starts the control screen for the station's device in mode 0.
		new MenuItemClickListener(stationDetails).onItemClick(null, 0, 6);
		pickListItem(0);
		Intent intent = started(stationDetails);
		assertEquals(code, intent.getStringExtra("imei"));
		assertEquals(0, intent.getIntExtra("mode", -1));
		return connected(open(BluetoothControlActivity.class, intent), code);
	}

	/** The control screen linked over Bluetooth to the device of that code. */
	private static BluetoothControlActivity connected(BluetoothControlActivity control, String code) {
		// The adapter must be enabled, or connecting goes no further.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		click(control, R.id.connect);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		// The scan matches a device by its advertised name, which must equal the IMEI.
		shadowOf(device).setName(code);
		// The scan result is delivered by calling the screen's callback directly; the looper is
		// then run so the posted connect work happens.
		control.scanCallback.onLeScan(device, -40, new byte[0]);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent connect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The screen starts the connecting service with the scanned address.
		assertEquals("00:11:22:33:44:55", connect.getStringExtra("address"));
		// The Bluetooth service reports the link up.
		ContactService.getInstance(app()).getStatus().setState(ConnectionState.CONNECTED);
		ContactService.getInstance(app()).notifyChange(ContactService.ACTION_STATE_CHANGED);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return control;
	}

	/** The frame the screen wrote to the device, answered by the receiver stand-in. */
	private static byte[] deviceAnswers() {
		Intent write = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Each write reaches the device as a started service whose intent holds the frame in its
		// data extra.
		byte[] frame = write.getByteArrayExtra("data");
		// The reply goes back hex-encoded as a data-received broadcast limited to this package;
		// the idle lets the receivers run.
		Intent reply = new Intent(ContactService.ACTION_DATA_RECEIVED).setPackage(app().getPackageName())
				.putExtra("data", HexCodec.bytesToHex(Receiver.answer(frame)));
		app().sendBroadcast(reply);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return frame;
	}

	@Test
	public void job49_configureDeviceOverBluetooth() throws Exception {
		final BluetoothControlActivity control = connectedControl("5010000000000049");
		// The status line ends with the connected IMEI.
		assertTrue(text(control, R.id.status).endsWith("5010000000000049"));
		click(control, R.id.debugButton);
		click(control, R.id.imei_read);
		// The frame written must equal BlueCommand.readImei for this IMEI.
		assertEquals(HexCodec.bytesToHex(BlueCommand.readImei("5010000000000049")), HexCodec.bytesToHex(deviceAnswers()));
		assertTrue(text(control, R.id.dataTextView).contains("08> 0"));
	}

	/** A type 2 device allows the difference row of the work mode it reports once that mode is read. */
	@Test
	public void aType2DeviceReadsTheDifferenceOfTheWorkModeItReported() throws Exception {
		String code = "5010000000000059";
		BluetoothControlActivity control = connected(open(BluetoothControlActivity.class,
				new Intent(app(), BluetoothControlActivity.class).putExtra("imei", code).putExtra("type", 2)), code);
		click(control, R.id.work_read);
		// The work-mode read is answered by hand, so the reply can be changed before it is
		// broadcast.
		byte[] reply = Receiver.answer(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getByteArrayExtra("data"));
		reply[13] = '2'; // 移动站模式
		app().sendBroadcast(new Intent(ContactService.ACTION_DATA_RECEIVED).setPackage(app().getPackageName())
				.putExtra("data", HexCodec.bytesToHex(reply)));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		click(control, R.id.read1);
		Intent write = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Reading the difference row must produce a write at all, and it must be the
		// readDifference frame for this IMEI.
		assertNotNull(write);
		assertEquals(HexCodec.bytesToHex(BlueCommand.readDifference(code)), HexCodec.bytesToHex(write.getByteArrayExtra("data")));
	}

	/** The device keeps advertising once connected: the screen stays connected. */
	@Test
	public void aConnectedDeviceSeenAgainInTheScanStaysConnected() throws Exception {
		BluetoothControlActivity control = connectedControl("5010000000000057");
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("5010000000000057");
		// The same device is scanned again after the link is up.
		control.scanCallback.onLeScan(device, -40, new byte[0]);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Seeing it again must not drop the shared status from CONNECTED.
		assertEquals(ConnectionState.CONNECTED, ContactService.getInstance(app()).getStatus().getState());
	}

	/** A node frame for a short address pads it to 16 characters; the node test counts seconds since 2000. */
	@Test
	public void nodeFramesPadTheAddressAndCountSecondsFrom2000() throws Exception {
		// The address "123" is left-padded with zeros to 16 characters before the two-letter type.
		assertTrue(BlueCommand.nodePayload("123", "GZ", 11, null).startsWith("0000000000000123GZ"));
		String start = BlueCommand.startNodeTestPayload("123", "GZ");
		assertTrue(start.startsWith("0000000000000123GZ0B01"));
		// The 8 hex characters after the 16-character address, the type and 4 more characters are
		// the 4-byte seconds field.
		byte[] b = HexCodec.hexToBytes(start.substring(22, 30));
		// Little-endian: bytes 01 02 03 04 give 0x04030201. Only b[3] is left unmasked, so it
		// keeps its sign; that is harmless while the count stays below 2^31.
		long seconds = (b[0] & 0xFFL) | (b[1] & 0xFFL) << 8 | (b[2] & 0xFFL) << 16 | (long) b[3] << 24;
		java.util.Calendar y2000 = java.util.Calendar.getInstance();
		y2000.clear();
		y2000.set(2000, 0, 1);
		// The tolerance is 86400 seconds, one day, so a time-zone offset between the app's clock
		// and this local calendar does not fail the test.
		assertEquals((System.currentTimeMillis() - y2000.getTimeInMillis()) / 1000, seconds, 86400);
	}

	@Test
	public void job50_firmwareUpgrade() throws Exception {
		// The 300 bytes count up and wrap at 256, so the content is not uniform.
		byte[] firmware = new byte[300];
		for (int i = 0; i < firmware.length; i++)
			firmware[i] = (byte) i;
		HttpURLConnection upload = (HttpURLConnection) new URL("http://127.0.0.1:" + TestSupport.backend().port() + "/fileUpload/Upload").openConnection();
		upload.setDoOutput(true);
		upload.setRequestProperty("Content-Type", "application/octet-stream");
		OutputStream out = upload.getOutputStream();
		out.write(firmware);
		out.close();
		// The \A delimiter makes the Scanner return the whole reply as one token; its url field is
		// where the uploaded firmware is served.
		String url = new JSONObject(new java.util.Scanner(upload.getInputStream()).useDelimiter("\\A").next()).getString("url");
		// A firmware row for type 1 devices, version 2.1.0, at the uploaded URL.
		row("firmware", "typeId", "1", "version", "2.1.0", "url", url);
		JSONObject m = machine("Rover 50", 1, uid);
		// The firmware row of the details is there only until the details have loaded.
		EquimpentDetailsActivity details = open(EquimpentDetailsActivity.class,
				new Intent(app(), EquimpentDetailsActivity.class).putExtra("id", m.getString("id")).putExtra("imei", imei).putExtra("type", 1));
		// The version screen needs the device's IMEI, set here directly.
		details.equipment.setSerial(imei);
		click(details, R.id.versionLayout);
		final EquipmentVersionActivity upgrade = open(EquipmentVersionActivity.class, started(details));
		until(() -> text(upgrade, R.id.versionTextView).contains("2.1.0"));
		// The 300-byte download is split into three packets.
		assertEquals(3, upgrade.packets.size());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ContactService.getInstance(app()).getStatus().setState(ConnectionState.CONNECTED);
		click(upgrade, R.id.upgradeButton);
		// refused at the start with status 0A, the device's reason is shown
		byte[] refusal = Receiver.answer(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getByteArrayExtra("data"));
		// Status 0x0A at offset 13 is index 10 of devices_upgrade_status, the toast checked below.
		refusal[13] = 0x0A;
		app().sendBroadcast(new Intent(ContactService.ACTION_DATA_RECEIVED).setPackage(app().getPackageName())
				.putExtra("data", HexCodec.bytesToHex(refusal)));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(app().getResources().getStringArray(R.array.devices_upgrade_status)[10], ShadowToast.getTextOfLatestToast());
		// The second attempt is answered five times in turn and ends with the progress hidden and
		// 100% shown.
		click(upgrade, R.id.upgradeButton);
		for (int i = 0; i < 5; i++)
			deviceAnswers();
		assertEquals(View.GONE, upgrade.progressView.getVisibility());
		assertEquals("100%", text(upgrade, R.id.percentTextView));
	}

	@Test
	public void job51_flowCardOfStation() throws Exception {
		Station s = station("F51", "5010000000000051");
		// The flow-card row is keyed by the station's IMEI.
		row("flowcard", "imei", "5010000000000051", "no", "1440000051", "note", "5G", "validDate", "2030-01-01");
		RefrenceStationDetailsActivity stationDetails = open(RefrenceStationDetailsActivity.class,
				new Intent(app(), RefrenceStationDetailsActivity.class).putExtra("data", s));
		click(stationDetails, R.id.layout_flowcar_ll);
		final FlowCardActivity card = open(FlowCardActivity.class, started(stationDetails));
		until(() -> "1440000051".equals(text(card, R.id.flowcard_id_tv)));
		assertEquals("2030-01-01", text(card, R.id.validtime_tv));
		// buying more data with no store app installed leaves the card screen open
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(card, R.id.buy_btn);
		assertTrue(!card.isFinishing());
		// the device's own details lead to the same card
		EquimpentDetailsActivity details = details(db.one("machine", "imei", "5010000000000051").getString("id"));
		// The device's details offer the flow-card row because a card exists for its IMEI.
		assertTrue(details.findViewById(R.id.flowcardLayout).isShown());
		click(details, R.id.flowcardLayout);
		final FlowCardActivity same = open(FlowCardActivity.class, started(details));
		until(() -> "1440000051".equals(text(same, R.id.flowcard_id_tv)));
	}

	@Test
	public void job52_stationsNearMe() throws Exception {
		station("Near52", "5010000000000052");
		row("telemetry", "imei", "5010000000000052", "locationStatus", "1");
		// The location the app sees, read as latitude then longitude, 0.01 degree north and east
		// of the station.
		System.setProperty("baidu.location", "30.51,114.31");
		Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ReferenceStationListActivity.start(host, null);
		final ReferenceStationListActivity list = open(ReferenceStationListActivity.class, started(host));
		until(() -> {
			for (Station s : list.stations)
				if ("Near52".equals(s.getPhone()))
					return true;
			return false;
		});
		for (Station s : list.stations)
			if ("Near52".equals(s.getPhone()))
				assertEquals(1.5, Double.parseDouble(s.getDescription()), 0);
	}

	/** With a comma-decimal language the user searches a station by name: it is listed with its distance. */
	@Test
	public void aStationSearchedInACommaDecimalLocaleShowsItsDistance() throws Exception {
		Locale locale = Locale.getDefault();
		// German formats decimals with a comma, so a distance written through the default locale
		// would read "1,5" and fail parseDouble.
		Locale.setDefault(Locale.GERMANY);
		try {
			station("Komma58", "5010000000000058");
			System.setProperty("baidu.location", "30.51,114.31");
			Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
			ReferenceStationListActivity.start(host, null);
			final ReferenceStationListActivity list = open(ReferenceStationListActivity.class, started(host));
			// The first location and the lookup it triggers must finish before the search text is
			// typed.
			until(() -> !list.firstLocation && !list.isSearching);
			((EditText) list.findViewById(R.id.search_edit)).setText("Komma58");
			click(list, R.id.search_ok_button);
			until(() -> !list.isSearching);
			// The search keeps only the matching station, and its distance still parses.
			assertEquals(1, list.stations.size());
			assertEquals(1.5, Double.parseDouble(list.stations.get(0).getDescription()), 0);
		} finally {
			// The default locale is process-wide, so it is restored even when an assertion fails.
			Locale.setDefault(locale);
		}
	}

	/** Typing narrows the stations near the user; deleting letters of the keyword brings the others back. */
	@Test
	public void aBroaderKeywordBringsBackTheStationsANarrowerOneHid() throws Exception {
		station("Wide60a", "5010000000000601");
		station("Wide60b", "5010000000000602");
		row("telemetry", "imei", "5010000000000601", "locationStatus", "1");
		row("telemetry", "imei", "5010000000000602", "locationStatus", "1");
		System.setProperty("baidu.location", "30.51,114.31");
		Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ReferenceStationListActivity.start(host, null);
		final ReferenceStationListActivity list = open(ReferenceStationListActivity.class, started(host));
		until(() -> named(list, "Wide60") == 2);
		EditText search = (EditText) list.findViewById(R.id.search_edit);
		// Filtering happens on each text change, so the count is asserted without waiting.
		search.setText("Wide60a");
		assertEquals(1, named(list, "Wide60"));
		// Shortening the keyword must restore the station the longer one hid, so the filter must
		// start from the full result again, not from the already-narrowed list.
		search.setText("Wide60");
		assertEquals(2, named(list, "Wide60"));
	}

	/** How many of the listed stations have a name starting with that text. */
	private static int named(ReferenceStationListActivity list, String name) {
		// Counts by startsWith on the station names.
		int n = 0;
		for (Station s : list.stations)
			if (s.getPhone().startsWith(name))
				n++;
		return n;
	}

	/**
	 * The station settings of a project, opened again after Back, show their pages again; left
	 * before the server has answered, they take the late answer quietly.
	 */
	@Test
	public void stationSettingsReopenedShowTheirPages_andLeftEarlyIgnoreTheAnswer() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Project project = project();
		// Opened and closed twice, so the second opening proves the pages come back.
		for (int i = 0; i < 2; i++) {
			final ReferenceStationSettingFragment2 settings = stationSettings(host, project);
			// The pager must hold two page views before the settings are left.
			until(() -> ((ViewPager) settings.getView().findViewById(R.id.viewpager)).getChildCount() == 2);
			host.getSupportFragmentManager().popBackStackImmediate();
		}
		final ReferenceStationSettingFragment2 left = stationSettings(host, project);
		host.getSupportFragmentManager().popBackStackImmediate();
		// Left before the server answered: the private isRequesting flag must still return to
		// false, which is read by reflection.
		until(() -> !(Boolean) ReflectionHelpers.getField(left, "isRequesting"));
	}

	private static ReferenceStationSettingFragment2 stationSettings(FragmentActivity host, Project project) {
		ReferenceStationSettingFragment2 settings = ReferenceStationSettingFragment2.newInstance(project);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).addToBackStack(null).commit();
		// Running the pending transaction now means the fragment has a view when it is returned.
		host.getSupportFragmentManager().executePendingTransactions();
		return settings;
	}

	@Test
	public void job53_chooseProjectStationOnMap() throws Exception {
		final Station s = station("Map53", "5010000000000053");
		Project project = project();
		// The location is the station's own position.
		System.setProperty("baidu.location", "30.5,114.3");
		Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Controller.getController(app()).goReferenceStationSettingActivity2(host, project);
		ReferenceStationSettingActivity2 setting = open(ReferenceStationSettingActivity2.class, started(host));
		ReferenceChoiceFragment choice = null;
		// The first fragments of the setting screen are searched for the map choice; if several
		// match, the last one wins.
		for (Fragment f : setting.getSupportFragmentManager().getFragments())
			if (f instanceof ReferenceChoiceFragment)
				choice = (ReferenceChoiceFragment) f;
		final ReferenceChoiceFragment map = choice;
		final ViewGroupFinder label = new ViewGroupFinder(map.getView(), "Map53");
		until(() -> label.find() != null);
		// Clicking the label's parent opens the station's details.
		label.find().performClick();
		RefrenceStationDetailsActivity stationDetails = open(RefrenceStationDetailsActivity.class, started(setting));
		// the station keeps its own position; only its mark on the map is moved into the map's system
		assertEquals("30.5", text(stationDetails, R.id.textView04));
		// The count button asks for confirmation before the station is chosen for the project.
		click(stationDetails, R.id.count_button);
		confirm();
		// the screen marks the station chosen once the backend has answered
		until(() -> stationDetails.findViewById(R.id.textView07).getVisibility() == View.VISIBLE);
		// The project's link row holds the refStation id, which the Station carries as its type.
		assertEquals(String.valueOf(s.getType()), db.one("projectRef", "projectId", project.getId()).optString("referenceId"));
		// the list icon keeps the location the map found, latitude as latitude
		map.getView().findViewById(R.id.iv_list).performClick();
		// Latitude 30.5 must be stored as the latitude, within 0.01.
		assertEquals(30.5, Double.parseDouble(AppPreferences.getLatitude(app())), 0.01);
	}

	/** Finds the view showing a text below a root. */
	private static class ViewGroupFinder {
		final View root;
		final String text;

		ViewGroupFinder(View root, String text) {
			this.root = root;
			this.text = text;
		}

		View find() {
			return find(root);
		}

		/**
		 * Depth-first in child order: the first TextView whose text matches exactly gives its
		 * parent; null when none matches. The tree is walked again on each call, so until sees
		 * views added later.
		 */
		private View find(View v) {
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
				return (View) v.getParent();
			if (v instanceof android.view.ViewGroup)
				for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
					View f = find(((android.view.ViewGroup) v).getChildAt(i));
					if (f != null)
						return f;
				}
			return null;
		}
	}

	@Test
	public void job54_stationDetailsCollectAndPassword() throws Exception {
		Station s = station("D54", "5010000000000054");
		final RefrenceStationDetailsActivity stationDetails = open(RefrenceStationDetailsActivity.class,
				new Intent(app(), RefrenceStationDetailsActivity.class).putExtra("data", s));
		// The first row shows the station name, which the Station carries as phone.
		assertEquals("D54", text(stationDetails, R.id.textView01));
		click(stationDetails, R.id.more_btn);
		clickPopupItem(0);
		// Popup item 0 saves the station to the user's collection as data_type 5.
		until(() -> db.one("collection", "userId", uid, "data_type", "5") != null);
		// The menu handler with 1 and 3 opens the input dialog for the station password, stored as
		// usePwd.
		new MenuItemClickListener(stationDetails).onItemClick(null, 1, 3);
		input("abc123");
		until(() -> "abc123".equals(column("refStation", String.valueOf(s.getType()), "usePwd")));
		// renaming its device keeps the device's description
		db.one("machine", "id", s.getBrand()).put("description", "Roof 54");
		click(stationDetails, R.id.layout08);
		until(() -> stationDetails.findViewById(R.id.nameEditText) != null);
		((EditText) stationDetails.findViewById(R.id.nameEditText)).setText("Base 54b");
		click(stationDetails, R.id.saveButton);
		until(() -> "Base 54b".equals(column("machine", s.getBrand(), "name")));
		// Saving the new name must leave the description column as set above.
		assertEquals("Roof 54", column("machine", s.getBrand(), "description"));
		until(() -> "Base 54b".equals(text(stationDetails, R.id.textView02)));
	}

	@Test
	public void job55_createStationAndWriteCoordinates() throws Exception {
		JSONObject m = machine("Base 55", 3, uid);
		Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Controller.getController(app()).goNewReferenceStationActivity(host);
		NewReferenceStationActivity create = open(NewReferenceStationActivity.class, started(host));
		NewReferenceStationFragment form = (NewReferenceStationFragment) create.getSupportFragmentManager().findFragmentById(R.id.container);
		// Choosing a device starts a picker; its result is fed back with a single Equipment.
		click(create, R.id.tv_choice_equ);
		Equipment e = new Equipment();
		e.setId(m.getString("id"));
		e.setName("Base 55");
		e.setImei(imei);
		ArrayList<Equipment> selects = new ArrayList<Equipment>();
		selects.add(e);
		shadowOf(create).receiveResult(started(create), Activity.RESULT_OK, new Intent().putExtra("selects", selects));
		// The label shows its first 20 characters.
		assertEquals(("Base 55(" + imei + ")").substring(0, 20) + "...", text(create, R.id.tv_choice_equ));
		((EditText) form.getView().findViewById(R.id.et_equ_name)).setText("New55");
		((EditText) form.getView().findViewById(R.id.tv_b)).setText("30.52");
		((EditText) form.getView().findViewById(R.id.tv_l)).setText("114.32");
		((EditText) form.getView().findViewById(R.id.tv_h)).setText("26.1");
		click(create, R.id.button_ok);
		until(() -> db.one("refStation", "name", "New55") != null);
		JSONObject r = db.one("refStation", "name", "New55");
		assertEquals(m.getString("id"), r.getString("machineId"));
		// The latitude is stored exactly as typed.
		assertEquals("30.52", r.getString("b"));
		// Writing or saving a latitude that is no number is refused with the point message.
		((EditText) form.getView().findViewById(R.id.tv_b)).setText("1.2.3");
		click(create, R.id.button03);
		assertEquals(app().getString(R.string.point_null), ShadowToast.getTextOfLatestToast());
		// The toast is cleared, so the second assertion proves the save button raised its own
		// refusal.
		ShadowToast.reset();
		click(create, R.id.button_ok);
		assertEquals(app().getString(R.string.point_null), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void job56_reportDeviceLocation() throws Exception {
		// This device's IMEI starts with 503, unlike the 501 codes of the other stations.
		final Station s = station("V56", "5030000000000056");
		RefrenceStationDetailsActivity stationDetails = open(RefrenceStationDetailsActivity.class,
				new Intent(app(), RefrenceStationDetailsActivity.class).putExtra("data", s));
		click(stationDetails, R.id.fictitiousJZZ_layout);
		// The idle runs the posted work that shows the coordinate form.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((EditText) stationDetails.findViewById(R.id.tv_b)).setText("30.6");
		((EditText) stationDetails.findViewById(R.id.tv_l)).setText("114.4");
		((EditText) stationDetails.findViewById(R.id.tv_h)).setText("20.0");
		click(stationDetails, R.id.button_ok);
		confirm();
		until(() -> "30.6".equals(column("refStation", String.valueOf(s.getType()), "b")));
		// Confirming writes the new latitude to both the station row and the device's telemetry
		// row.
		assertEquals("30.6", db.one("telemetry", "imei", "5030000000000056").optString("latitude"));
		until(() -> "30.6".equals(text(stationDetails, R.id.textView04)));
	}

	@Test
	public void emptyOrWrongImeiIsRefused() throws Exception {
		// An empty IMEI sends nothing.
		AddEquipmentActivity add = open(AddEquipmentActivity.class, new Intent(app(), AddEquipmentActivity.class));
		((EditText) add.findViewById(R.id.name)).setText("Rover");
		click(add, R.id.btn_add);
		// An empty IMEI is marked on its field instead of being sent.
		assertNotNull(((EditText) add.findViewById(R.id.barcode)).getError());
		// An IMEI bound to another user: the server's refusal is shown.
		machine("Other", 1, "someone-else");
		((EditText) add.findViewById(R.id.barcode)).setText(imei);
		click(add, R.id.btn_add);
		until(() -> "该设备已被绑定".equals(ShadowToast.getTextOfLatestToast()));
		// The refusal keeps the add screen open.
		assertTrue(!add.isFinishing());
		// Bluetooth needs the 16-character IMEI the device advertises.
		BluetoothControlActivity control = open(BluetoothControlActivity.class,
				new Intent(app(), BluetoothControlActivity.class).putExtra("imei", "12345").putExtra("type", 3));
		click(control, R.id.connect);
		assertEquals(app().getString(R.string.imei_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedRepliesAreShown() throws Exception {
		EquimpentDetailsActivity details = open(EquimpentDetailsActivity.class,
				new Intent(app(), EquimpentDetailsActivity.class).putExtra("id", "no-such-device").putExtra("imei", imei).putExtra("type", 1));
		// An unknown id ends with the reload text in the footer, the server's message as a toast
		// and the content hidden.
		until(() -> app().getString(R.string.click_reload).equals(text(details, R.id.listview_foot_more)));
		assertEquals("设备不存在", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, details.findViewById(R.id.contentView).getVisibility());
		// A device without a data card.
		final FlowCardActivity card = open(FlowCardActivity.class, new Intent(app(), FlowCardActivity.class).putExtra("imei", imei));
		// With no card for the IMEI, the no-data tip shows and buying is hidden.
		until(() -> app().getString(R.string.nodata).equals(text(card, R.id.error_tip)));
		assertEquals(View.GONE, card.findViewById(R.id.buy_btn).getVisibility());
	}

	@Test
	public void aSharedDeviceCanBeLeftButNotDeleted() throws Exception {
		JSONObject friend = TestSupport.user("13900000013", "123456");
		// Owned by the friend and shared with the test user.
		JSONObject m = row("machine", "imei", imei, "name", "Lent", "typeId", 1, "belongId", friend.getString("id"),
				"description", "", "shareUserId", uid);
		EquimpentDetailsActivity details = details(m.getString("id"));
		// Shared with the user: no delete, but the share can be ended from his side.
		assertEquals(View.GONE, details.findViewById(R.id.deleteButton).getVisibility());
		assertEquals(View.VISIBLE, details.findViewById(R.id.cancelShareButton).getVisibility());
		click(details, R.id.cancelShareButton);
		until(() -> "".equals(column("machine", m.getString("id"), "shareUserId")));
	}
}
