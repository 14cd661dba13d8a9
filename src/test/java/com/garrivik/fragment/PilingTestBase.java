/*
 * Shared setup and helpers for the piling tests. Each test logs in fresh, while backend, me and
 * receiver are static and reassigned in logIn, so project() and insert() work only after logIn has
 * run. Seeding goes through the store under its lock, and screens are driven in R.id.container.
 * until polls; live polls and runs the app's requested services in between. Started services are
 * kept in services by class name and destroyed in leave().
 */
package com.garrivik.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.app.activity.MainActivity;
import com.garrivik.app.bean.Project;
import com.garrivik.service.blue.GenerateCmd;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import receiver.Receiver;

/**
 * Shared by the piling tests: a logged-in main screen, the stand-in backend, the receiver
 * stand-in reporting to it, seeding and screen helpers.
 */
public abstract class PilingTestBase {
	/**
	 * The receiver's own imei, used by receiverOn and by the tests that rely on its data file.
	 */
	static final String IMEI = "860000000000001";
	static BackendServer backend;
	static Receiver receiver;
	/**
	 * The logged-in user's row; project() takes its id as the project's owner.
	 */
	static JSONObject me;
	MainActivity main;
	org.robolectric.android.controller.ActivityController<MainActivity> mainScreen;

	/** Each test class logs in with its own account (all tests share one stand-in store). */
	final String account;

	PilingTestBase(String account) {
		this.account = account;
	}

	@Before
	public void logIn() throws Exception {
		// The backend is fetched from TestSupport before every test; the helpers all read it
		// through this static field.
		backend = TestSupport.backend();
		me = TestSupport.user(account, "secret");
		// setup() runs create, start and resume on the main screen, opened with the login intent
		// for this account.
		mainScreen = Robolectric.buildActivity(MainActivity.class, TestSupport.login(account, "secret")).setup();
		main = mainScreen.get();
	}

	/** The receiver on the workstation starts reporting its data file's lines to the server. */
	static void receiverOn() throws Exception {
		// The receiver reports to the backend on the local machine, at the port the backend
		// listens on.
		receiver = Receiver.report("127.0.0.1:" + backend.port(), IMEI, 200);
	}

	@After
	public void receiverOff() {
		// The field is cleared so that a later test without receiverOn does not stop the same
		// receiver again.
		if (receiver != null) receiver.stop();
		receiver = null;
	}

	static JSONObject insert(String table, Object... kv) throws Exception {
		JSONObject row = new JSONObject();
		// kv alternates key and value; an odd count makes kv[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2) row.put((String) kv[i], kv[i + 1]);
		synchronized (backend.store()) {
			return backend.store().insert(table, row);
		}
	}

	static JSONObject row(String table, Object... kv) {
		synchronized (backend.store()) {
			// Tests assert null on the result to prove that no row was saved.
			return backend.store().one(table, kv);
		}
	}

	/** A piling project of mine with its two known points around the receiver's data. */
	static Project project(String name) throws Exception {
		// precisionctl 0.05 matches the accuracy set on the bean below.
		JSONObject p = insert("project", "name", name, "description", "", "typeId", 0, "subType", 0, "userId",
				me.getString("id"), "precisionctl", 0.05, "tiltSet", 0);
		insert("point", "projectId", p.getString("id"), "point", 1, "name", "K1", "x", "1000", "y", "2000", "z", "25",
				"b", "30.5", "l", "114.3", "h", "25");
		// K2 sits 111.2 east of K1 in x and 0.001° north in b. That is about 111.2 m per 0.001° of
		// latitude, so the two frames agree.
		insert("point", "projectId", p.getString("id"), "point", 2, "name", "K2", "x", "1111.2", "y", "2000", "z", "25",
				"b", "30.501", "l", "114.3", "h", "25");
		// The bean is built locally with the values just inserted and is not read back from the
		// server.
		Project bean = new Project();
		bean.setId(p.getString("id"));
		bean.setName(name);
		bean.setRole(0);
		bean.setAccuracy(0.05);
		return bean;
	}

	/** The project's menu, shown in the main screen's content as the project list shows it. */
	ProjectFragment openProject(Project project) throws Exception {
		main.getSupportFragmentManager().beginTransaction().replace(R.id.container, ProjectFragment.newInstance(project))
				.addToBackStack(null).commit();
		until(() -> top(main) instanceof ProjectFragment && top(main).getView() != null);
		return (ProjectFragment) top(main);
	}

	/**
	 * Clicks id in the current top fragment's view, then waits for the screen it opens.
	 */
	Fragment menu(int id, Class<?> screen) throws Exception {
		top(main).getView().findViewById(id).performClick();
		until(() -> screen.isInstance(top(main)) && top(main).getView() != null);
		return top(main);
	}

	static void until(Callable<Boolean> c) throws Exception {
		TestSupport.waitFor(c);
	}

	static Fragment top(FragmentActivity a) throws Exception {
		// Idling runs pending fragment transactions and posted work, so the container reflects the
		// latest commit.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return a.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	static boolean shows(View view, String text) {
		// An invisible or gone view hides its whole subtree, even children that are themselves
		// visible.
		if (view == null || view.getVisibility() != View.VISIBLE) return false;
		if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text)) return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
		return false;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	static void click(ListView list, int position) {
		// A null view is passed, and the row id is taken to be the same as its position.
		list.performItemClick(null, position, position);
	}

	static void longClick(ListView list, int position) {
		// The listener is called directly, so the list must already have one set.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	/** Picks row `which` of the latest ListDialog. */
	static void dialogItem(int which) {
		ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		l.performItemClick(null, which, which);
	}

	/** Types into the latest InputDialog and confirms. */
	static void input(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.content_editText)).setText(text);
		d.findViewById(R.id.positive_button).performClick();
	}

	/** Clicks item i of the latest popup menu (QuickAction). */
	static void popupItem(int i) {
		// The popup's content view holds one child per item, in menu order.
		ViewGroup track = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		track.getChildAt(i).performClick();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static Intent started(Activity a) throws Exception {
		// peek only waits for the request; get consumes it, so the next call sees the request
		// after it.
		until(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Hands the started activity's result back to the activity that started it. */
	static void result(Activity from, Intent request, Activity finished) throws Exception {
		until(() -> finished.isFinishing());
		// Once the started activity is finishing, its result code and intent are delivered to the
		// activity that requested it.
		shadowOf(from).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/**
	 * One controller per service class name, so repeated starts go to the same instance.
	 */
	final java.util.Map<String, org.robolectric.android.controller.ServiceController<?>> services = new java.util.HashMap<>();

	/** Runs the services the app asked for (Robolectric only records the requests), as the system would. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void runServices() throws Exception {
		org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent i;
		// Stops are handled before starts, so a service stopped and started again in one pass gets
		// a new instance.
		while ((i = app.getNextStoppedService()) != null) {
			org.robolectric.android.controller.ServiceController<?> c = services.remove(i.getComponent().getClassName());
			if (c != null) c.destroy();
		}
		while ((i = app.getNextStartedService()) != null) {
			String name = i.getComponent().getClassName();
			org.robolectric.android.controller.ServiceController<?> c = services.get(name);
			// The service is created only once; every start request then delivers its intent
			// through startCommand, using the map size as the start id.
			if (c == null) services.put(name, c = Robolectric.buildService((Class) Class.forName(name), i).create());
			c.withIntent(i).startCommand(0, services.size());
		}
	}

	/** Waits, running the app's services meanwhile. */
	void live(Callable<Boolean> c) throws Exception {
		// Running the services before each check lets their work move forward between polls.
		until(() -> {
			runServices();
			return c.call();
		});
	}

	/** Leaves the app: the screens' timers and receivers stop with them, the services after. */
	@After
	public void leave() {
		// The main screen goes down first so its timers and receivers stop before the services are
		// destroyed.
		mainScreen.pause().stop().destroy();
		for (org.robolectric.android.controller.ServiceController<?> c : services.values()) c.destroy();
	}

	/** The receiver's serial port, once linked over Bluetooth. */
	BluetoothGattCharacteristic serial;

	/**
	 * A screen's Bluetooth mode was turned on: the main screen asks to turn Bluetooth on (the user
	 * agrees), its search finds the receiver advertising imei at address, and the Bluetooth service
	 * links it. The receiver is the GATT peer; its serial port is {@link #serial}.
	 */
	BluetoothGatt linkOverBluetooth(String imei, String address) throws Exception {
		// The first activity the main screen starts must be the request to enable Bluetooth; it is
		// consumed here.
		Intent enable = started(main);
		org.junit.Assert.assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Bluetooth is enabled before the OK result is delivered, so the screen sees the adapter
		// on when it resumes.
		shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		// The device's name is GenerateCmd.BDYGZZ followed by the imei.
		shadowOf(device).setName(GenerateCmd.BDYGZZ + imei);
		// The scan callback gets the device with RSSI -40 and an empty scan record.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
		// live runs the Bluetooth service until it has opened a GATT connection to the device.
		live(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), 0);
		// The characteristic supports write and notify: the service writes commands to it, and the
		// tests push data through notifications.
		serial = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(serial);
		shadowOf(gatt).addDiscoverableService(service);
		// The service is made discoverable before the connection is reported, so discovery after
		// connecting finds the serial characteristic; status 0 is GATT_SUCCESS.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
		return gatt;
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
