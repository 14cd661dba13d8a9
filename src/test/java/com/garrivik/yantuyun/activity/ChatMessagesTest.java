/*
 * Drives the chat screens under Robolectric against EMChatServer and the backend that TestSupport
 * holds, and checks results both on screen and in each user's server history. The static helpers
 * do four things: sendFrom sends as another user, received searches a user's history for a text,
 * chat opens EMChatActivity for an id and conversation type, and type enters text there and sends
 * it. ChatContactsTest supplies id, next, shows, waitShows and waitStored. The account logged in
 * last is the one the screens act as, so tests that switch users log in again before opening a
 * screen.
 */
package com.garrivik.yantuyun.activity;

import static com.garrivik.yantuyun.activity.ChatContactsTest.id;
import static com.garrivik.yantuyun.activity.ChatContactsTest.next;
import static com.garrivik.yantuyun.activity.ChatContactsTest.shows;
import static com.garrivik.yantuyun.activity.ChatContactsTest.waitShows;
import static com.garrivik.yantuyun.activity.ChatContactsTest.waitStored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatServer;
import com.easemob.chat.EMConversation.EMConversationType;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.garrivik.app.activity.MainActivity;
import com.garrivik.app.activity.MessageDetailActivity;
import com.garrivik.bean.Contact;
import com.garrivik.bean.MessageItem;
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.service.Controller;
import com.garrivik.service.ReceiveService;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.TimeUtils;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Conversations, chat, groups, sharing, notifications and background receiving (jobs 64 to 69),
 * on the chat stand-in and the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessagesTest {

	/**
	 * Application context of the Robolectric run, used for string resources, MessageDB, the HTTP
	 * calls and the service controller.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** Another user's device sends a text. */
	static EMMessage sendFrom(String from, String to, boolean group, String text) throws Exception {
		// Built as a text send message; from, receipt and, for groups only, the GroupChat type are
		// set before sending, so with group false the chat type stays as created.
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.setFrom(from);
		message.setReceipt(to);
		if (group) {
			message.setChatType(EMMessage.ChatType.GroupChat);
		}
		message.addBody(new TextMessageBody(text));
		try {
			// Any exception from send is dropped, so a refused send still returns the message;
			// callers that need delivery confirm it with received.
			EMChatServer.getInstance().send(message);
		} catch (Exception refused) {
		}
		return message;
	}

	/**
	 * Scans user's history for this conversation for a text body equal to text; bodies of other
	 * types are skipped, an empty history gives false, and text must not be null because equals is
	 * called on it.
	 */
	static boolean received(String user, String conversation, String text) {
		for (EMMessage m : EMChatServer.getInstance().history(user, conversation)) {
			if (m.getBody() instanceof TextMessageBody && text.equals(((TextMessageBody) m.getBody()).getMessage())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The type goes into the "type" extra as its enum name, such as "Chat" or "GroupChat", beside
	 * the "id" extra; setup() takes the activity through create, start and resume before it is
	 * returned.
	 */
	static Activity chat(String id, EMConversationType type) {
		return Robolectric.buildActivity(EMChatActivity.class, new Intent().putExtra("id", id)
				.putExtra("type", type.name())).setup().get();
	}

	/**
	 * Replaces the field's text rather than appending and then clicks send, so the text goes out
	 * exactly as given, blank text included.
	 */
	static void type(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.chat_edit)).setText(text);
		chat.findViewById(R.id.send_button).performClick();
	}

	@Test
	public void conversationListShowsUnreadAndOpensTheChat() throws Exception {
		String b = id("c64b");
		Intent intent = TestSupport.login("c64a", "pw");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		// The message is sent only after tab 1 of the main screen is selected, so the list being
		// watched is the one that must update.
		sendFrom(b, id("c64a"), false, "c64 hello");
		waitShows(main, "c64 hello");
		// A "1" anywhere in the window's views stands for the unread count of the single new
		// message.
		assertTrue(shows(main.getWindow().getDecorView(), "1"));
		ListView list = (ListView) main.findViewById(R.id.listView);
		// Child 0 is the first row of the list, here the conversation with b.
		list.getChildAt(0).performClick();
		Activity chat = next(main, EMChatActivity.class);
		waitShows(chat, "c64 hello");
		// Opening the chat must have marked b's conversation read, taking its unread count from 1
		// to 0.
		assertEquals(0, EMChatManager.getInstance().getConversation(b).getUnreadMsgCount());
	}

	@Test
	public void chatSendsAndReceivesButNotEmptyText() throws Exception {
		String b = id("c65b");
		TestSupport.login("c65a", "pw");
		String a = id("c65a");
		Activity chat = chat(b, EMConversationType.Chat);
		// Whitespace-only text goes first; the size check below proves it never reached the
		// server, because b's history with a then holds exactly the one later message.
		type(chat, "   ");
		type(chat, "c65 hello");
		TestSupport.waitFor(() -> received(b, a, "c65 hello"));
		assertEquals(1, EMChatServer.getInstance().history(b, a).size());
		waitShows(chat, "c65 hello");
		// The reply goes the other way, from b to a, and must appear in the chat that is already
		// open.
		sendFrom(b, a, false, "c65 reply");
		waitShows(chat, "c65 reply");
	}

	// a message sent on this day of an earlier month is shown with its date, not as today's
	@Test
	public void aMessageFromAnEarlierMonthShowsItsDate() throws Exception {
		String b = id("c65tb");
		TestSupport.login("c65ta", "pw");
		String a = id("c65ta");
		Calendar day = Calendar.getInstance();
		int today = day.get(Calendar.DAY_OF_MONTH);
		// Steps back one day at a time until the day of month equals today's again, landing on the
		// same day of an earlier month: from the 15th it stops at the 15th of the month before,
		// and from 31 March it passes February, which has no 31st, and stops at 31 January.
		do {
			day.add(Calendar.DAY_OF_MONTH, -1);
		} while (day.get(Calendar.DAY_OF_MONTH) != today);
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.setFrom(b);
		message.setReceipt(a);
		message.addBody(new TextMessageBody("c65 last month"));
		// The time is set before sending, and this send is not wrapped the way sendFrom's is, so a
		// refusal fails the test.
		message.setMsgTime(day.getTimeInMillis());
		EMChatServer.getInstance().send(message);
		// The chat must show TimeUtils.getTime of that earlier time rather than a time of today.
		waitShows(chat(b, EMConversationType.Chat), TimeUtils.getTime(day.getTimeInMillis()));
	}

	@Test
	public void failedGroupMessageShowsErrorAndIsResentAfterJoining() throws Exception {
		String b = id("c65gb");
		TestSupport.login("c65ga", "pw");
		String a = id("c65ga");
		// The group is made with b as owner and no other members, so a's first send to it is
		// refused.
		EMChatServer.getInstance().createGroup("c65group", "c65group", b, new ArrayList<String>());
		Activity chat = chat("c65group", EMConversationType.GroupChat);
		type(chat, "c65 to group");
		final View error = chat.findViewById(R.id.error);
		// The error marker on the failed message must show, and b's history must not hold the
		// message.
		TestSupport.waitFor(() -> chat.findViewById(R.id.error).isShown());
		assertFalse(received(b, "c65group", "c65 to group"));
		List<String> me = new ArrayList<String>();
		me.add(a);
		// a is added only after the failure, so the message can reach b only through the resend
		// that follows.
		EMChatServer.getInstance().addGroupMembers("c65group", me);
		chat.findViewById(R.id.error).performClick();
		// Clicking the error marker opens an options dialog, and its list entry at position 0
		// sends the message again; b's history must then hold it.
		Dialog options = ShadowDialog.getLatestDialog();
		((ListView) options.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		TestSupport.waitFor(() -> received(b, "c65group", "c65 to group"));
	}

	@Test
	public void groupMadeFromChatDetailKeepsMembershipOnTheChatServer() throws Exception {
		String b = id("c66b"), c = id("c66c");
		TestSupport.login("c66a", "pw");
		Activity detail = Robolectric.buildActivity(EMChatDetailActivity.class,
				new Intent().putExtra("id", b).putExtra("type", "Chat")).setup().get();
		GridView grid = (GridView) detail.findViewById(R.id.gridView);
		// The test waits until the grid has four cells. add is the second-to-last cell, index 2
		// when the count is 4, and clicking it starts the contact picker.
		TestSupport.waitFor(() -> grid.getChildCount() == 4);
		int add = grid.getAdapter().getCount() - 2;
		grid.performItemClick(grid.getChildAt(add), add, 0);
		Intent pick = shadowOf(detail).getNextStartedActivity();
		// one pick: the chat partner b joins the new group with c
		ArrayList<Contact> picked = new ArrayList<Contact>();
		Contact contact = new Contact();
		contact.setId(c);
		picked.add(contact);
		// The picker's result is delivered by hand: RESULT_OK with a "selects" list holding one
		// Contact whose id is c, which brings up the group-name dialog.
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selects", picked));
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.content_editText)).setText("c66group");
		name.findViewById(R.id.positive_button).performClick();
		waitStored("group", "name", "c66group");
		// The group's id comes from the backend's "group" row with that name, and it must appear
		// among the groups of both b and c on the chat server.
		String group = TestSupport.backend().store().one("group", "name", "c66group").getString("id");
		assertTrue(EMChatServer.getInstance().getGroups(c).contains(group) && EMChatServer.getInstance().getGroups(b).contains(group));

		// c leaves the group: its messages no longer reach c
		TestSupport.login("c66c", "pw");
		Activity groupDetail = Robolectric.buildActivity(EMChatDetailActivity.class,
				new Intent().putExtra("id", group).putExtra("type", "GroupChat")).setup().get();
		waitShows(groupDetail, "c66c");
		groupDetail.findViewById(R.id.bottom_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> !EMChatServer.getInstance().getGroups(c).contains(group));
		// received(b, ...) reads the sender's own history, which holds the message, while c's
		// history must not hold it once c has left.
		sendFrom(b, group, true, "c66 after");
		assertTrue(received(b, group, "c66 after"));
		assertFalse(received(c, group, "c66 after"));
	}

	@Test
	public void aPictureChoiceLeftUnfinishedLeavesTheGroupRenameToWork() throws Exception {
		TestSupport.login("c66ra", "pw");
		// The group is made directly over HTTP, and result.groupId in the reply names it for the
		// edit screen.
		String group = new JSONObject(HttpMessageService.createGroup(id("c66ra"), "", list(id("c66rb")), "c66old"))
				.getJSONObject("result").getString("groupId");
		Activity info = Robolectric.buildActivity(EMModifyGroupInfoActivity.class,
				new Intent().putExtra("id", group).putExtra("type", "GroupChat")).setup().get();
		// the album is opened and left without a picture
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is marked mounted before layout01 is clicked, the dialog's item at position 1 is
		// picked, and no result is ever delivered back to the screen.
		info.findViewById(R.id.layout01).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 1, 1);
		// The rename must still go through: the name is entered in the layout02 dialog and
		// confirmed, then saved with button01, and waitStored checks it in the backend's group
		// row.
		info.findViewById(R.id.layout02).performClick();
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.content_editText)).setText("c66new");
		name.findViewById(R.id.positive_button).performClick();
		info.findViewById(R.id.button01).performClick();
		waitStored("group", "name", "c66new");
	}

	@Test
	public void sharedTextReachesAGroupChosenInMyGroups() throws Exception {
		String b = id("c67b");
		TestSupport.login("c67a", "pw");
		String a = id("c67a");
		String group = new JSONObject(HttpMessageService.createGroup(a, "", list(b), "c67group"))
				.getJSONObject("result").getString("groupId");
		// a creates the group with b in it, and the two become friends, before the share screen
		// loads.
		ChatContactsTest.befriend(a, b);
		// The share screen starts from an ACTION_SEND intent of plain text, as text arriving from
		// another app would.
		Activity share = TestSupport.loaded(Robolectric.buildActivity(ContactSelectActivity.class, new Intent(Intent.ACTION_SEND)
				.setType("text/plain").putExtra(Intent.EXTRA_TEXT, "c67 shared")), 1);
		ListView list = (ListView) share.findViewById(R.id.listView);
		// Position 1 of the share list must open the group chooser, as the class check below
		// requires.
		list.performItemClick(null, 1, 0);
		Intent pick = shadowOf(share).getNextStartedActivity();
		assertEquals(ContactSelectMyGroupActivity.class.getName(), pick.getComponent().getClassName());
		Activity groups = TestSupport.loaded(Robolectric.buildActivity(ContactSelectMyGroupActivity.class, pick), 1);
		waitShows(groups, "c67group");
		ListView groupList = (ListView) groups.findViewById(R.id.listView);
		// Choosing position 1 in the group list and pressing count_button sets the chooser's
		// result, which is then copied back by hand to the share screen through receiveResult.
		groupList.performItemClick(null, 1, 0);
		groups.findViewById(R.id.count_button).performClick();
		shadowOf(share).receiveResult(pick, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
		// Success means b's history for the group holds the shared text.
		TestSupport.waitFor(() -> received(b, group, "c67 shared"));
	}

	/**
	 * Copies the ids in order into a new ArrayList; with no ids the list is empty.
	 */
	static ArrayList<String> list(String... ids) {
		ArrayList<String> l = new ArrayList<String>();
		for (String id : ids) {
			l.add(id);
		}
		return l;
	}

	/** The user of account from asks user id to be friends, with the given words. */
	static void askFriend(String from, String id, String words) throws Exception {
		// Leaves account from logged in, so callers log in as the receiver afterwards; returns
		// once waitStored finds a friendReq row addressed to id.
		TestSupport.login(from, "pw");
		Activity ask = Robolectric.buildActivity(AddFriendsPostscriptActivity.class,
				new Intent().putExtra("id", id)).setup().get();
		((EditText) ask.findViewById(R.id.editText)).setText(words);
		ask.findViewById(R.id.bottom_button).performClick();
		waitStored("friendReq", "to", id);
	}

	@Test
	public void systemNotificationIsListedAndShown() throws Exception {
		askFriend("c68b", id("c68a"), "c68 please add me");

		// The receiver logs in after the request has been stored, so the main screen loads with
		// the notice already waiting.
		Intent intent = TestSupport.login("c68a", "pw");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		waitShows(main, app.getString(R.string.system_msg));
		((ListView) main.findViewById(R.id.listView)).getChildAt(0).performClick();
		// Row 0 is the system-message entry, and clicking it must open SystemMessageActivity.
		Activity notices = next(main, SystemMessageActivity.class);
		waitShows(notices, "c68 please add me");
		ListView list = (ListView) notices.findViewById(R.id.listView);
		// Position 1 of the notice list is the request, and its detail screen must repeat the
		// words.
		list.performItemClick(null, 1, 0);
		waitShows(next(notices, MessageDetailActivity.class), "c68 please add me");
	}

	// the user taps the link in a shown message: the link opens, ending at the space after it
	@Test
	public void linkInAMessageEndsAtTheSpace() throws Exception {
		// The request words put a URL between two spaces, so tapping it shows where the link ends.
		askFriend("c68lb", id("c68la"), "see http://a.example now");
		TestSupport.login("c68la", "pw");
		Activity notices = Robolectric.buildActivity(SystemMessageActivity.class).setup().get();
		waitShows(notices, "see http://a.example now");
		((ListView) notices.findViewById(R.id.listView)).performItemClick(null, 1, 0);
		Activity detail = next(notices, MessageDetailActivity.class);
		TextView text = (TextView) detail.findViewById(R.id.textView01);
		((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
		// Only the first ClickableSpan in the detail text is tapped; the url extra of the activity
		// it starts must hold the URL alone, without the word after it.
		assertEquals("http://a.example", shadowOf(detail).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void receiveServiceStoresOfflineMessages() throws Exception {
		String b = id("c69b");
		TestSupport.login("c69a", "pw");
		String a = id("c69a");
		// session and item describe a chat from b to a; sendMessageForResult posts it to the
		// backend while no receiver is running.
		Session session = new Session();
		session.setSid(a);
		session.setName("c69a");
		session.setType(0);
		MessageItem item = new MessageItem();
		item.setUid(b);
		item.setName("c69b");
		item.setType(1);
		item.setMsg("c69 while away");
		HttpMessageService.sendMessageForResult(b, "", app, session, item);

		// not stored before the service runs (this also makes the database, which the service then opens)
		MessageDB db = new MessageDB(app);
		assertFalse(db.isExist(a, item.getMid()));
		// Under Robolectric, starting a service only records the intent; the test checks that the
		// intent names ReceiveService, then builds the service from it and runs create and one
		// startCommand with start id 1.
		Controller.getController(app).startReceiveService();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ReceiveService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(ReceiveService.class, start).create().startCommand(0, 1);
		// The test ends only when a's local MessageDB holds the message under the mid read from
		// item and the backend has no "inbox" row left for a.
		TestSupport.waitFor(() -> db.isExist(a, item.getMid())
				&& TestSupport.backend().store().one("inbox", "userId", a) == null);
	}
}
