package com.garrivik.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatServer;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.garrivik.app.bean.Project;
import com.garrivik.app.fragment.AppListFragment;
import com.garrivik.app.fragment.CategoryListFragment;
import com.garrivik.app.fragment.MessageFragment;
import com.garrivik.bean.Config;
import com.garrivik.fragment.ContactFragment;
import com.garrivik.fragment.MyFragment;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;
import com.garrivik.yantuyun.activity.LoginActivity;
import com.garrivik.yantuyun.activity.SettingActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 11 and 10: the main screen after login (tabs, right menu, unread badge, forced logout) and
 * logging out from the "me" tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private JSONObject user;
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void logIn() throws Exception {
		user = TestSupport.user("13755500011", "secret11");
		if (TestSupport.backend().store().one("friend", "userId", user.getString("id")) == null) {
			TestSupport.backend().store().insert("friend", new JSONObject().put("userId", user.getString("id"))
					.put("contactId", TestSupport.user("13755500012", "secret12").getString("id")));
		}
		Intent intent = TestSupport.login("13755500011", "secret11");
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = controller.get();
	}

	/**
	 * The contact tab, once made, has listed the friend, as a person sees before going on; at the
	 * end of a test, no load of it runs on into the next test.
	 */
	@After
	public void contactsListed() throws Exception {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof ContactFragment && f.getView() != null) {
				final ListView list = (ListView) f.getView().findViewById(R.id.listView);
				TestSupport.waitFor(() -> list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
			}
		}
	}

	static boolean shows(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The screens the activity started (other intents, such as permission requests, are skipped). */
	static List<String> started(Activity activity) {
		List<String> names = new ArrayList<String>();
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null;) {
			if (i.getComponent() != null) {
				names.add(i.getComponent().getClassName());
			}
		}
		return names;
	}

	@Test
	public void fourTabsEachShowingItsScreen() throws Exception {
		assertEquals(4, main.tabHost.getTabWidget().getTabCount());
		String[] labels = { app.getString(R.string.platform), app.getString(R.string.message),
				app.getString(R.string.contact), app.getString(R.string.me) };
		Class<?>[] screens = { AppListFragment.class, MessageFragment.class, ContactFragment.class, MyFragment.class };
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		for (int i = 0; i < 4; i++) {
			assertTrue(shows(main.tabHost.getTabWidget().getChildTabViewAt(i), labels[i]));
			main.tabHost.getTabWidget().getChildTabViewAt(i).performClick();
			TestSupport.waitFor(() -> true);
			assertEquals(i, pager.getCurrentItem());
			Fragment shown = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i);
			assertEquals(screens[i], shown.getClass());
			assertTrue(shown.isResumed() && shown.getView().getParent() == pager);
		}
	}

	@Test
	public void rightMenuOpensTheProjectsOfItsType() throws Exception {
		TestSupport.backend().store().insert("project", new JSONObject().put("name", "Pier piles")
				.put("typeId", Project.TYPE_PILING).put("userId", user.getString("id")).put("description", ""));
		TestSupport.backend().store().insert("project", new JSONObject().put("name", "Road survey")
				.put("typeId", Project.TYPE_MAPPING).put("userId", user.getString("id")).put("description", ""));
		main.findViewById(R.id.menu_piling_projects).performClick();
		final View container = main.findViewById(R.id.container);
		TestSupport.waitFor(() -> shows(container, "Pier piles"));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CategoryListFragment);
		assertFalse(shows(container, "Road survey"));
	}

	@Test
	public void unreadBadgeFollowsAnIncomingMessage() throws Exception {
		final TextView badge = (TextView) main.tabHost.getTabWidget().getChildTabViewAt(1).findViewById(R.id.textView2);
		assertEquals(View.GONE, badge.getVisibility());
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.setFrom("13755500012");
		message.setTo(user.getString("id"));
		message.addBody(new TextMessageBody("hello"));
		EMChatServer.getInstance().send(message);
		TestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
		main.tabHost.setCurrentTab(1);
		TestSupport.waitFor(() -> shows(main.findViewById(R.id.viewPager), "hello"));
	}

	@Test
	public void reopenedWithoutAChatSessionTheMainScreenLogsInToChatAgain() throws Exception {
		// the chat session ends with the app's process; the saved login stays
		EMChatManager.getInstance().logout();
		Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.waitFor(() -> EMChat.getInstance().isLoggedIn());
	}

	@Test
	public void conflictLeadsBackToLogin() throws Exception {
		controller.newIntent(new Intent(app, MainActivity.class).putExtra("isConflict", true));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.bind_conflict_relong), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> !Config.isLogined(app));
		assertTrue(started(main).contains(LoginActivity.class.getName()));
		assertTrue(main.isFinishing());
	}

	@Test
	public void logoutFromTheMeTabReturnsToLoginWithTheUserCleared() throws Exception {
		main.tabHost.setCurrentTab(3);
		contactsListed();
		TestSupport.waitFor(() -> main.findViewById(R.id.logout_button) != null);
		main.findViewById(R.id.logout_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> !Config.isLogined(app));
		assertTrue(started(main).contains(LoginActivity.class.getName()));
		assertFalse(Config.isLogined(app));
		assertTrue(main.isFinishing());
	}

	@Test
	public void logoutFromSettingsAlsoLogsOutOfChat() throws Exception {
		main.tabHost.setCurrentTab(3);
		contactsListed();
		TestSupport.waitFor(() -> main.findViewById(R.id.layout05) != null);
		main.findViewById(R.id.layout05).performClick();
		final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		settings.findViewById(R.id.logout_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> !Config.isLogined(app));
		assertTrue(started(settings).contains(LoginActivity.class.getName()));
		assertEquals(null, EMChatManager.getInstance().getCurrentUser());
		assertTrue(main.isFinishing() && settings.isFinishing());
	}
}
