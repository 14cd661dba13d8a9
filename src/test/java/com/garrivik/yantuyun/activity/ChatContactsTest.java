package com.garrivik.yantuyun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.app.activity.MainActivity;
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

	static void waitShows(final Activity activity, final String text) throws Exception {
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

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);
		waitShows(activity, "c59friend");

		ListView list = null;
		for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof com.garrivik.fragment.ContactFragment) {
				list = (ListView) f.getView().findViewById(R.id.listView);
			}
		}
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyGroupActivity.class.getName(), next.getComponent().getClassName());
		Activity groups = Robolectric.buildActivity(MyGroupActivity.class, next).setup().get();
		waitShows(groups, "c59group");
	}
}
