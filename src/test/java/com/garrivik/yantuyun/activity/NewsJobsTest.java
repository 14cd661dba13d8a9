/*
 * Robolectric tests of the news screen and its activities: listing news and activities, opening a
 * news page, and posting an activity with one picture. They also cover reading, commenting on,
 * sharing and deleting an activity, and the refusals for empty input, a non-writer's delete, a
 * removed activity and an unknown writer. Most tests start from fromMyScreen, which logs in,
 * clicks a row of MyFragment and returns the intent it started. Each next screen is built from the
 * intent the previous one started, since Robolectric only records started intents. Activities and
 * comments are put into the backend store, and every store access here is made while synchronized
 * on the store.
 */
package com.garrivik.yantuyun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.bean.Comment;
import com.garrivik.bean.NewsActivityObject;
import com.garrivik.bean.NewsObject;
import com.garrivik.fragment.ActivityFragment;
import com.garrivik.fragment.MyFragment;
import com.garrivik.fragment.NewsFragmentMoudel;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Jobs 70-72: news and activities read from the "my" screen, an activity posted with a picture,
 * then read, commented and deleted; and the rules these rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

	/** Logs in, shows the "my" page of the main screen and clicks one of its rows; returns what it opened. */
	public static Intent fromMyScreen(String account, int rowId) throws Exception {
		TestSupport.login(account, "pw1234");
		// A bare FragmentActivity hosts MyFragment, and commitNow adds it at once so its view
		// exists before the click. The result is null if the click started nothing.
		FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		MyFragment my = new MyFragment();
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, my).commitNow();
		my.getView().findViewById(rowId).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (type.isInstance(f) && f.getView() != null) return (T) f;
		return null;
	}

	static ListView list(Fragment f) {
		// The id is listview, all lower case, unlike the listView used by the other screens.
		return (ListView) f.getView().findViewById(R.id.listview);
	}

	/**
	 * Puts in one activity by userId with one picture file: type 0, url upload/x.jpg, size 3. The
	 * returned row carries the id the store gave it, which later tests use to find its comments.
	 */
	private static JSONObject addActivity(String userId, String title) throws Exception {
		BackendServer b = TestSupport.backend();
		synchronized (b.store()) {
			return b.store().insert("activity", new JSONObject().put("userId", userId).put("title", title).put("place", "Wuhan")
					.put("content", "Bring helmets").put("d_time", "2024-05-02 09:00:00").put("type", "0")
					.put("files", new JSONArray().put(new JSONObject().put("type", 0).put("url", "upload/x.jpg")
							.put("file_name", "x.jpg").put("size", 3))));
		}
	}

	private static NewsActivity newsScreen(String account) throws Exception {
		// Clicking layout_news must start NewsActivity, and the screen is then built from that
		// very intent.
		Intent intent = fromMyScreen(account, R.id.layout_news);
		assertEquals(NewsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
	}

	/** The activity page of the news screen, once its first page is loaded. */
	private static ActivityFragment activityPage(NewsActivity news) throws Exception {
		((ViewPager) news.findViewById(R.id.viewpager)).setCurrentItem(3);
		// Item 3 of the pager is the activity page. The wait ends only when that fragment has a
		// view and its progress layout has gone.
		TestSupport.waitFor(() -> fragment(news, ActivityFragment.class) != null
				&& fragment(news, ActivityFragment.class).getView().findViewById(R.id.progress_layout).getVisibility() == View.GONE);
		return fragment(news, ActivityFragment.class);
	}

	/** The list position of the activity with this title, or -1. */
	private static int row(ActivityFragment page, String title) {
		// Every position is tried, headers and footers included, but only NewsActivityObject items
		// can match, so -1 means no loaded activity has this title.
		ListView list = list(page);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof NewsActivityObject
					&& title.equals(((NewsActivityObject) list.getItemAtPosition(i)).getTitle())) return i;
		return -1;
	}

	private static NewsCommentActivity openActivity(NewsActivity news, ActivityFragment page, String title) throws Exception {
		ListView list = list(page);
		// The item click starts the comment screen for a result. Its intent is taken from the
		// shadow, and the screen built from it is waited on until its loading layout has gone.
		list.performItemClick(null, row(page, title), 0);
		Intent open = shadowOf(news).getNextStartedActivityForResult().intent;
		NewsCommentActivity screen = Robolectric.buildActivity(NewsCommentActivity.class, open).setup().get();
		TestSupport.waitFor(() -> screen.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
		return screen;
	}

	@Test
	public void job70_newsAndActivitiesAreListedAndANewsItemOpensItsPage() throws Exception {
		BackendServer b = TestSupport.backend();
		synchronized (b.store()) {
			b.store().seed("news", new JSONObject().put("id", 7001).put("type", "0").put("title", "Piling day")
					.put("content", "All crews").put("link", "http://files.example/news/7001.html").put("url", "")
					.put("time", "2024-05-01 10:00:00").put("writer", "editor").put("ishot", true));
		}
		String uid = TestSupport.user("13870000070", "pw1234").getString("id");
		addActivity(uid, "Site visit");
		NewsActivity news = newsScreen("13870000070");

		// More than three entries means the news list has loaded, and position 2 must then be the
		// news item that was put in.
		TestSupport.waitFor(() -> fragment(news, NewsFragmentMoudel.class) != null
				&& list(fragment(news, NewsFragmentMoudel.class)).getAdapter().getCount() > 3);
		ListView newsList = list(fragment(news, NewsFragmentMoudel.class));
		assertEquals("Piling day", ((NewsObject) newsList.getItemAtPosition(2)).getNewsTitle());
		// Waiting until a drawn row shows the title makes sure the list is bound before the item
		// click.
		TestSupport.waitFor(() -> "Piling day".equals(((TextView) newsList.findViewById(R.id.titleTextView)).getText().toString()));
		newsList.performItemClick(null, 2, 0);
		// The news item opens a web view on its link, not on its empty url.
		Intent page = shadowOf(news).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://files.example/news/7001.html", page.getStringExtra("url"));

		// The add button is hidden while a news page is current and shown once the activity page
		// is. A row above 0 means the activity is listed.
		assertEquals(View.GONE, news.findViewById(R.id.add).getVisibility());
		ActivityFragment activities = activityPage(news);
		assertTrue(row(activities, "Site visit") > 0);
		assertEquals(View.VISIBLE, news.findViewById(R.id.add).getVisibility());
	}

	@Test
	public void job71_anActivityIsPostedWithAPicture() throws Exception {
		NewsActivity news = newsScreen("13870000071");
		ActivityFragment page = activityPage(news);
		news.findViewById(R.id.add).performClick();
		Intent add = shadowOf(news).getNextStartedActivityForResult().intent;
		AddNewsActivityActivity screen = Robolectric.buildActivity(AddNewsActivityActivity.class, add).setup().get();

		// A four-byte file in the app's cache is the picture the picker hands back.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "site.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		out.write(new byte[] { 1, 2, 3, 4 });
		out.close();
		screen.findViewById(R.id.img_button).performClick();
		// The picture button starts ImageSelectActivity for a result, answered here with the
		// file's path in the files list.
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(ImageSelectActivity.class.getName(), picker.getComponent().getClassName());
		ArrayList<String> files = new ArrayList<String>();
		files.add(picture.getPath());
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("files", files));

		((EditText) screen.findViewById(R.id.activity_title)).setText("Crane training");
		((EditText) screen.findViewById(R.id.activity_content)).setText("Saturday at the yard");
		screen.findViewById(R.id.send_button).performClick();
		// The store is read only after the screen finishes, once sending has completed.
		TestSupport.waitFor(() -> screen.isFinishing());

		BackendServer b = TestSupport.backend();
		JSONObject stored;
		synchronized (b.store()) {
			stored = b.store().one("activity", "title", "Crane training");
		}
		assertEquals("Saturday at the yard", stored.getString("content"));
		assertEquals(TestSupport.user("13870000071", "pw1234").getString("id"), stored.getString("userId"));
		JSONObject file = stored.getJSONArray("files").getJSONObject(0);
		assertEquals(0, file.getInt("type"));
		// The stored file entry is a picture (type 0) whose url starts with upload/, not the local
		// path.
		assertTrue(file.getString("url").startsWith("upload/"));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		// The news screen hands the result to the activity page, which loads the new activity.
		shadowOf(news).receiveResult(add, Activity.RESULT_OK, null);
		TestSupport.waitFor(() -> row(page, "Crane training") > 0);
	}

	@Test
	public void job72_anActivityIsReadCommentedAndDeletedByItsWriter() throws Exception {
		String uid = TestSupport.user("13870000072", "pw1234").getString("id");
		String id = addActivity(uid, "Survey walk").getString("id");
		NewsActivity news = newsScreen("13870000072");
		NewsCommentActivity screen = openActivity(news, activityPage(news), "Survey walk");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.scrollView).getVisibility());
		assertEquals("Survey walk", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		android.widget.GridView pictures = (android.widget.GridView) screen.findViewById(R.id.imageGridView);
		assertEquals(1, pictures.getAdapter().getCount());
		// Clicking the only picture opens the multi preview, whose pager must hold one page.
		pictures.performItemClick(null, 0, 0);
		ImageMulPreviewActivity2 preview = Robolectric.buildActivity(ImageMulPreviewActivity2.class,
				shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
		assertEquals(1, ((ViewPager) preview.findViewById(R.id.pager)).getAdapter().getCount());

		ListView comments = (ListView) screen.findViewById(R.id.listView);
		// the (empty) comment page has loaded: the list's footer says there are no more
		TestSupport.waitFor(() -> screen.getString(R.string.no_sign).equals(((TextView) comments.getAdapter()
				.getView(0, null, comments).findViewById(R.id.listview_foot_more)).getText().toString()));
		// comment_btn opens the input. The sent text must become the adapter's only item and be
		// stored in the report table under this activity's id.
		screen.findViewById(R.id.comment_btn).performClick();
		((EditText) screen.findViewById(R.id.chat_edit)).setText("I will come");
		screen.findViewById(R.id.send_button).performClick();
		TestSupport.waitFor(() -> comments.getAdapter().getCount() == 1 && comments.getAdapter().getItem(0) instanceof Comment);
		assertEquals("I will come", ((Comment) comments.getAdapter().getItem(0)).getComment());
		BackendServer b = TestSupport.backend();
		synchronized (b.store()) {
			assertEquals("I will come", b.store().one("report", "activityId", id).getString("content"));
		}

		// The writer's delete asks for confirmation. After the positive button, the screen
		// finishes with RESULT_OK, and both the activity and its comments are gone from the store.
		screen.findViewById(R.id.delete_btn).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		synchronized (b.store()) {
			assertNull(b.store().one("activity", "id", id));
			assertNull(b.store().one("report", "activityId", id));
		}
	}

	// An activity with more comments than one page: all are listed, and the loaded activity can be shared
	@Test
	public void everyCommentPageIsListedAndTheActivityCanBeShared() throws Exception {
		String uid = TestSupport.user("13870000077", "pw1234").getString("id");
		String id = addActivity(uid, "Long talk").getString("id");
		BackendServer b = TestSupport.backend();
		synchronized (b.store()) {
			// Twelve comments, c0 to c11, all with the same time.
			for (int i = 0; i < 12; i++)
				b.store().insert("report", new JSONObject().put("activityId", id).put("writerId", uid).put("content", "c" + i)
						.put("d_time", "2024-05-02 10:00:00"));
		}
		NewsActivity news = newsScreen("13870000077");
		NewsCommentActivity screen = openActivity(news, activityPage(news), "Long talk");
		ListView comments = (ListView) screen.findViewById(R.id.listView);
		// A count of 12 means every comment is listed; the first inserted, c0, comes last, at
		// index 11.
		TestSupport.waitFor(() -> comments.getAdapter().getCount() == 12);
		assertEquals("c0", ((Comment) comments.getAdapter().getItem(11)).getComment());

		// The share button is shown once the activity has loaded, and it starts
		// ContactSelectActivity for a result.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.share_button).getVisibility());
		screen.findViewById(R.id.share_button).performClick();
		assertEquals(ContactSelectActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void emptyCommentIsRefusedAndOnlyTheWriterMayDelete() throws Exception {
		// The activity belongs to 13870000073, but the screen is opened as 13870000074.
		String writer = TestSupport.user("13870000073", "pw1234").getString("id");
		String id = addActivity(writer, "Not yours").getString("id");
		NewsActivity news = newsScreen("13870000074");
		NewsCommentActivity screen = openActivity(news, activityPage(news), "Not yours");

		screen.findViewById(R.id.comment_btn).performClick();
		// Sending with no text is refused with content_is_null, and no comment is stored.
		screen.findViewById(R.id.send_button).performClick();
		assertEquals(screen.getString(R.string.content_is_null), ShadowToast.getTextOfLatestToast());

		// A non-writer's delete is refused at once with not_allow_delete, with no confirmation,
		// and the activity stays in the store.
		screen.findViewById(R.id.delete_btn).performClick();
		assertEquals(screen.getString(R.string.not_allow_delete), ShadowToast.getTextOfLatestToast());
		BackendServer b = TestSupport.backend();
		synchronized (b.store()) {
			assertNull(b.store().one("report", "activityId", id));
			assertNotNull(b.store().one("activity", "id", id));
		}
	}

	@Test
	public void anActivityDeletedMeanwhileShowsItNoLongerExists() throws Exception {
		String uid = TestSupport.user("13870000075", "pw1234").getString("id");
		String id = addActivity(uid, "Gone soon").getString("id");
		NewsActivity news = newsScreen("13870000075");
		// The activity page loads first, so the activity is still listed; only then is its row
		// removed. Opening it must show the empty view and hide the content.
		ActivityFragment page = activityPage(news);
		BackendServer b = TestSupport.backend();
		synchronized (b.store()) {
			b.store().remove("activity", "id", id);
		}
		NewsCommentActivity screen = openActivity(news, page, "Gone soon");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.empty).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.scrollView).getVisibility());
	}

	// The user taps the writer of an activity whose account is gone: the server's error shows, no empty profile
	@Test
	public void theProfileOfAWriterUnknownToTheServerIsNotShown() throws Exception {
		// 7600000 matches no account, so the writer's profile cannot be found.
		addActivity("7600000", "Writer gone");
		NewsActivity news = newsScreen("13870000076");
		NewsCommentActivity screen = openActivity(news, activityPage(news), "Writer gone");
		screen.findViewById(R.id.writerLayout).performClick();
		Activity detail = Robolectric.buildActivity(UserDetailActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		View content = detail.findViewById(R.id.scrollView);
		// The wait ends on either outcome, so a profile shown by mistake fails the assertions
		// below instead of timing out.
		TestSupport.waitFor(() -> content.isShown() || "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, content.getVisibility());
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anActivityNeedsContentAndTitle() throws Exception {
		// Built directly with the userId and newsType extras. Content is checked before title:
		// with neither, the toast is pls_input_content; with content only,
		// pls_input_activity_title. No screen is started, and the screen stays open.
		AddNewsActivityActivity screen = Robolectric.buildActivity(AddNewsActivityActivity.class,
				new Intent().putExtra("userId", "1").putExtra("newsType", "0")).setup().get();
		screen.findViewById(R.id.send_button).performClick();
		assertEquals(screen.getString(R.string.pls_input_content), ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.activity_content)).setText("Text");
		screen.findViewById(R.id.send_button).performClick();
		assertEquals(screen.getString(R.string.pls_input_activity_title), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertTrue(!screen.isFinishing());
	}
}
