/*
 * Drives the contact, friend search, invitation, friend request and profile screens. Users and
 * friend rows are seeded straight into the backend store, and each test checks both what the
 * screens show and which rows their actions store. The static helpers are shared with
 * ChatCollectionTest: shows walks the view tree for visible, non-editable text, waitShows and
 * waitStored poll through TestSupport.waitFor, next builds the screen an activity started last,
 * and id returns the stored id of an account with password pw. PhoneBook is registered under the
 * contacts authority, so the invitation screen reads a fixed two-entry phone book. Each test logs
 * in before building screens, and after a second login the screens act as the new user.
 */
package com.garrivik.yantuyun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.garrivik.bean.Contact;
import com.garrivik.bean.MessageItem;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Contacts and groups, finding and adding people, invitations, friend requests and profiles
 * (jobs 59 to 63), on the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatContactsTest {

	/** Whether a shown TextView under root has the text. */
	static boolean shows(View root, String text) {
		// isShown also requires every ancestor to be visible, so text inside a hidden subtree
		// never counts.
		if (!root.isShown()) {
			return false;
		}
		// EditText is excluded so that text typed into a search box, such as c60target, cannot
		// satisfy a wait for a result row with the same text.
		if (root instanceof TextView && !(root instanceof EditText)
				&& text.equals(((TextView) root).getText().toString())) {
			return true;
		}
		// Searches the children depth-first and stops at the first match.
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (shows(((ViewGroup) root).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	static void waitShows(final Activity activity, final String text) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shows(activity.getWindow().getDecorView(), text);
			}
		});
	}

	/** Builds and shows the screen the activity started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		// Robolectric removes the intent it returns, so each started screen can be taken only
		// once; if nothing was started, the class check throws a NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup runs the screen through its lifecycle to resumed, which starts its first loads.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static String id(String account) throws Exception {
		return TestSupport.user(account, "pw").getString("id");
	}

	static void waitStored(final String table, final Object... keyValues) throws Exception {
		final BackendServer b = TestSupport.backend();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// keyValues alternate column and value, as in "userId", a, "contactId", b; the
				// store's monitor is held so the read does not interleave with other holders of
				// that lock.
				synchronized (b.store()) {
					return b.store().one(table, keyValues) != null;
				}
			}
		});
	}

	static void befriend(String a, String b) throws Exception {
		// Stores one direction only: a lists b as a contact, but not the other way round.
		TestSupport.backend().store().insert("friend", new JSONObject().put("userId", a).put("contactId", b));
	}

	@Test
	public void contactsListFriendsAndOpenMyGroups() throws Exception {
		String friend = id("c59friend");
		TestSupport.login("c59user", "pw");
		String me = id("c59user");
		befriend(me, friend);
		// The user owns the group and is a member with isHarmast 1, so it shows under the user's
		// groups.
		JSONObject group = TestSupport.backend().store().insert("group",
				new JSONObject().put("name", "c59group").put("img", "").put("ownerId", me));
		TestSupport.backend().store().insert("groupMember", new JSONObject().put("groupId", group.getString("id"))
				.put("userId", me).put("inviteId", me).put("isHarmast", 1));

		// the "me" tab's contacts row opens ContactActivity
		Activity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
		waitShows(contacts, "c59friend");
		ListView list = (ListView) contacts.findViewById(R.id.listView);
		// Position 1 is the row that opens the groups screen, not a contact.
		list.performItemClick(list.getChildAt(1), 1, 0);
		waitShows(next(contacts, MyGroupActivity.class), "c59group");
	}

	// the user touches a letter of the picker's side index while a contact has no name: the list stays
	@Test
	public void contactPickerIndexSkipsAContactWithoutName() throws Exception {
		// Blanks the name on the returned user object, giving the picker a contact with no name.
		TestSupport.user("c59noname", "pw").put("name", "");
		TestSupport.login("c59index", "pw");
		befriend(id("c59index"), id("c59noname"));
		befriend(id("c59index"), id("c59named"));
		Activity pick = TestSupport.loaded(Robolectric.buildActivity(ContactSelectActivity.class), 2);
		View side = pick.findViewById(R.id.sideBar);
		// A down touch at x 1 and at the sidebar's full height lands on the bottom edge of the
		// index; the named contact must still be listed afterwards.
		side.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, side.getHeight(), 0));
		waitShows(pick, "c59named");
	}

	@Test
	public void findPersonAndAddToContacts() throws Exception {
		String target = id("c60target");
		TestSupport.login("c60user", "pw");
		Activity find = Robolectric.buildActivity(FindFriendsActivity.class).setup().get();
		((EditText) find.findViewById(R.id.search_edit)).setText("c60target");
		find.findViewById(R.id.search_ok_button).performClick();
		waitShows(find, "c60target");
		ListView list = (ListView) find.findViewById(R.id.listView);
		// Position 0 is the single search result, which opens its profile.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity detail = next(find, UserDetailActivity.class);
		TestSupport.waitFor(() -> detail.findViewById(R.id.scrollView).isShown());
		// The join button must store a friend row from the user to the target and then show the
		// message button.
		detail.findViewById(R.id.join_button).performClick();
		waitStored("friend", "userId", id("c60user"), "contactId", target);
		TestSupport.waitFor(() -> detail.findViewById(R.id.msg_button).isShown());
	}

	@Test
	public void unknownNumberIsOfferedAnSmsAndARefusedRequestIsReported() throws Exception {
		TestSupport.login("c60r", "pw");
		Activity find = Robolectric.buildActivity(FindFriendsActivity.class).setup().get();
		((EditText) find.findViewById(R.id.search_edit)).setText("13800006199");
		find.findViewById(R.id.search_ok_button).performClick();
		// A number with no user behind it shows the invite layout, whose button starts an SMS to
		// that number.
		TestSupport.waitFor(() -> find.findViewById(R.id.invateLayout).isShown());
		find.findViewById(R.id.invateButton).performClick();
		assertEquals("smsto:13800006199", shadowOf(find).getNextStartedActivity().getDataString());

		// the server refuses a request to nobody: the screen stays and says so
		Activity ask = Robolectric.buildActivity(AddFriendsPostscriptActivity.class,
				new Intent().putExtra("id", "999999")).setup().get();
		ask.findViewById(R.id.bottom_button).performClick();
		TestSupport.waitFor(() -> ask.getString(R.string.cannot_connection_server).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ask.isFinishing());
		assertEquals(null, TestSupport.backend().store().one("friendReq", "to", "999999"));
	}

	/** The phone book: one registered user and one person who is not. */
	public static class PhoneBook extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the selection and returns two rows under whatever projection the caller passes,
		 * so the projection must have four columns or addRow throws; the second number's prefix
		 * and spaces are what the SMS address must drop.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { "Reg User", "13800006101", 0, 1 });
			c.addRow(new Object[] { "New Person", "+86 138 0000 6102", 0, 2 });
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void inviteFromPhoneBookBySms() throws Exception {
		// Only the first phone-book number belongs to a user, so that row alone gets the
		// registered label.
		TestSupport.user("13800006101", "pw");
		TestSupport.login("c61user", "pw");
		Robolectric.buildContentProvider(PhoneBook.class).create("com.android.contacts");
		Activity find = Robolectric.buildActivity(FindFriendsActivity.class).setup().get();
		find.findViewById(R.id.contactLayout).performClick();
		Activity invite = next(find, ContactInvateActivity.class);
		waitShows(invite, "New Person");
		assertTrue(shows(invite.getWindow().getDecorView(), invite.getString(R.string.chat_registered)));
		ListView list = (ListView) invite.findViewById(R.id.listView);
		// Takes the second row after the headers; the expected SMS address shows it is New
		// Person's row.
		View row = list.getChildAt(list.getHeaderViewsCount() + 1);
		row.findViewById(R.id.inv_button).performClick();
		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800006102", sms.getDataString());
		// After the SMS is started, the row must switch to the already-invited text.
		waitShows(invite, invite.getString(R.string.alerdyInv));
		// refreshed, the list holds each person once
		int rows = list.getAdapter().getCount();
		((PullToRefreshListview) list).clickRefresh();
		waitShows(invite, "New Person");
		assertEquals(rows, list.getAdapter().getCount());
	}

	@Test
	public void friendRequestSentAndAccepted() throws Exception {
		String b = id("c62b");
		TestSupport.login("c62a", "pw");
		String a = id("c62a");
		Activity ask = Robolectric.buildActivity(AddFriendsPostscriptActivity.class,
				new Intent().putExtra("id", b)).setup().get();
		((EditText) ask.findViewById(R.id.editText)).setText("c62 hello");
		ask.findViewById(R.id.bottom_button).performClick();
		// Sending the postscript must store a request row from a to b.
		waitStored("friendReq", "from", a, "to", b);

		// After logging in as b, the request must wait as exactly one unread message in the
		// service_noti conversation.
		TestSupport.login("c62b", "pw");
		// the request reached b as a system message
		assertEquals(1, EMChatManager.getInstance().getConversation("service_noti").getUnreadMsgCount());
		// Builds by hand the message the request screen is opened with, giving a as sender.
		MessageItem request = new MessageItem();
		request.setSender(a);
		request.setName("c62a");
		request.setMsg("c62 hello");
		Activity answer = Robolectric.buildActivity(FriendRequsetActivity.class,
				new Intent().putExtra("data", request)).setup().get();
		// Accepting must store a friend row from b to a and show the accepted text.
		answer.findViewById(R.id.button01).performClick();
		waitStored("friend", "userId", b, "contactId", a);
		waitShows(answer, answer.getString(R.string.accepted_request));
	}

	@Test
	public void profileShowsDetailsAndOpensChat() throws Exception {
		// Sets a mobile on the returned user object, which the profile is then expected to show.
		JSONObject friend = TestSupport.user("cprofilezulu", "pw").put("mobile", "13800006301");
		TestSupport.login("c63user", "pw");
		befriend(id("c63user"), id("cprofilealpha"));
		befriend(id("c63user"), friend.getString("id"));
		Activity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
		waitShows(contacts, "cprofilezulu");
		// found by the search box, the one row left opens that friend
		((EditText) contacts.findViewById(R.id.search_edit)).setText("cprofilez");
		ListView list = (ListView) contacts.findViewById(R.id.listView);
		list.performItemClick(list.getChildAt(2), 2, 0);
		Activity detail = next(contacts, UserDetailActivity.class);
		waitShows(detail, "13800006301");
		detail.findViewById(R.id.msg_button).performClick();
		// The message button must start EMChatActivity with the friend's id in the id extra.
		Intent chat = shadowOf(detail).getNextStartedActivity();
		assertEquals(EMChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(friend.getString("id"), chat.getStringExtra("id"));
	}

	@Test
	public void profileIsRecommendedToTheChosenContact() throws Exception {
		TestSupport.user("c63shown", "pw");
		String to = id("c63to");
		TestSupport.login("c63from", "pw");
		befriend(id("c63from"), id("c63shown"));
		Activity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
		waitShows(contacts, "c63shown");
		ListView list = (ListView) contacts.findViewById(R.id.listView);
		list.performItemClick(list.getChildAt(2), 2, 0);
		Activity detail = next(contacts, UserDetailActivity.class);
		TestSupport.waitFor(() -> detail.findViewById(R.id.scrollView).isShown());
		// The more button opens a popup whose first entry starts ContactSelectActivity to
		// recommend the shown profile.
		detail.findViewById(R.id.more_button).performClick();
		((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
		Intent pick = shadowOf(detail).getNextStartedActivity();
		assertEquals(ContactSelectActivity.class.getName(), pick.getComponent().getClassName());
		Contact contact = new Contact();
		contact.setId(to);
		ArrayList<Contact> selects = new ArrayList<Contact>();
		selects.add(contact);
		// Returns a one-contact selects list as the picker's result, which must store an inbox row
		// for that contact.
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selects", selects));
		waitStored("inbox", "userId", to);
	}
}
