package com.garrivik.yantuyun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/**
 * Contacts, people and friends (jobs 59 to 63) through the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatContactsTest {

	/** Whether a TextView under root shows text. */
	static boolean shows(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())
				&& root.isShown()) {
			return true;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (shows(((ViewGroup) root).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	static void dump(View v, String ind) {
		System.out.println(ind + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " " + (v.getVisibility()) + " " + (v instanceof TextView ? ((TextView) v).getText() : "") + (v instanceof ListView ? " count=" + ((ListView) v).getCount() : "") + " " + v.getWidth() + "x" + v.getHeight() + " children=" + (v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() : -1));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}

	static void waitShows(final Activity activity, final String text) throws Exception {
		try { TestSupport.waitFor(new Callable<Boolean>() { public Boolean call() { return shows(activity.getWindow().getDecorView(), text); } }); } catch (AssertionError e) { dump(activity.getWindow().getDecorView(), ""); throw e; }
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shows(activity.getWindow().getDecorView(), text);
			}
		});
	}

	@Test
	public void contactsTabListsFriendsAndOpensMyGroups() throws Exception {
		BackendServer b = TestSupport.backend();
		JSONObject friend = TestSupport.user("c59friend", "pw");
		Intent main = TestSupport.login("c59user", "pw");
		String me = TestSupport.user("c59user", "pw").getString("id");
		b.store().insert("friend", new JSONObject().put("userId", me).put("contactId", friend.getString("id")));
		JSONObject group = b.store().insert("group", new JSONObject().put("name", "c59group").put("img", "").put("ownerId", me));
		b.store().insert("groupMember", new JSONObject().put("groupId", group.getString("id")).put("userId", me)
				.put("inviteId", me).put("isHarmast", 1));

		// the "me" tab's contacts row opens ContactActivity
		Activity activity = Robolectric.buildActivity(ContactActivity.class).setup().get();
		waitShows(activity, "c59friend");
		ListView list = (ListView) activity.findViewById(R.id.listView);
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyGroupActivity.class.getName(), next.getComponent().getClassName());
		Activity groups = Robolectric.buildActivity(MyGroupActivity.class, next).setup().get();
		waitShows(groups, "c59group");
	}
}
