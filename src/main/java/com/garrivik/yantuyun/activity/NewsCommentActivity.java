/*
 * Displays one news activity with its header, images, attachments and paged comments. It lets the
 * user comment, reply, delete the activity or a comment, copy its text and share it to chat
 * conversations. onCreate starts getActivity, whose worker thread appends to the image and
 * attachment lists of newsActivityObject and reports to loadHandler. On success, initDataView
 * binds the views and adapters, and getData pages comments into commentlist through myHandler.
 * Delete, comment and share each run on their own worker thread behind a progress dialog and
 * report to defaultHandler, and every request shares the isRequesting flag with the timeouts and
 * handlers.
 */
package com.garrivik.yantuyun.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.garrivik.adapter.CommentAdapter;
import com.garrivik.adapter.FileAdapter;
import com.garrivik.adapter.GridImagesAdapter;
import com.garrivik.bean.Attachment;
import com.garrivik.bean.Comment;
import com.garrivik.bean.Config;
import com.garrivik.bean.Contact;
import com.garrivik.bean.NewsActivityObject;
import com.garrivik.exception.ExceptionTool;
import com.garrivik.fragment.FaceFragment;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpNewsService;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.NoScrollGridView;
import com.garrivik.widget.NoScrollListView;
import com.garrivik.widget.pageindicator.JazzyViewPager;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsCommentActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Result codes placed in Message.what by the worker threads and timeout runnables. Codes 0 to
	 * 4 belong to one kind of request each. Codes from 1000 up are common outcomes that each
	 * handler treats in its own way.
	 */
	public static final int MSG_NOT_EXIST = 0;
	private static final int MSG_DELETE_SUCCESS = 1;
	private static final int MSG_ADD_COMMENT_SUCCESS = 2;
	private static final int MSG_DELETE_COMMENT_SUCCESS = 3;
	private static final int MSG_SHARE_SUCCESS = 4;
	private static final int MSG_NO_NETWORK = 1000;
	private static final int MSG_TIMEOUT = 1001;
	private static final int MSG_EXCEPTION = 1002;
	private static final int MSG_LOAD_SUCCESS = 1003;
	private static final int MSG_FAILURE = 1004;

	private JazzyViewPager.TransitionEffect[] mEffects = {
			JazzyViewPager.TransitionEffect.Standard,
			JazzyViewPager.TransitionEffect.Tablet,
			JazzyViewPager.TransitionEffect.CubeIn,
			JazzyViewPager.TransitionEffect.CubeOut,
			JazzyViewPager.TransitionEffect.FlipVertical,
			JazzyViewPager.TransitionEffect.FlipHorizontal,
			JazzyViewPager.TransitionEffect.Stack,
			JazzyViewPager.TransitionEffect.ZoomIn,
			JazzyViewPager.TransitionEffect.ZoomOut,
			JazzyViewPager.TransitionEffect.RotateUp,
			JazzyViewPager.TransitionEffect.RotateDown,
			JazzyViewPager.TransitionEffect.Accordion };
	/**
	 * Comments shown by adapter, appended in server order as pages arrive. A comment posted here
	 * is inserted at index 0, and a deleted one is removed by its list position.
	 */
	private List<Comment> commentlist = new ArrayList<Comment>();
	private CommentAdapter adapter;
	/**
	 * userId comes from the intent extra and decides who may delete. userName and userImg come
	 * from the "config" preferences and are copied into comments the user posts.
	 */
	private String userId, userName, userImg;
	private Button sendButton;
	private Button shareButton;
	private FaceFragment fragment_face;
	private InputMethodManager imm;
	private EditText chatEditText;
	private android.view.WindowManager.LayoutParams params;
	/**
	 * Set in onResume and cleared in onPause; showToast only shows text while it is true.
	 */
	private boolean isResume = false;
	/**
	 * Page size sent with each comment request, as a string.
	 */
	private String size = "10";
	/**
	 * One-based number of the next comment page to request; it is raised after each page that
	 * loads.
	 */
	private int page = 1;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private TextView title;
	private Button callBack;
	private TextView name;
	private TextView content;
	private NoScrollGridView imageGrid;
	private NoScrollListView fileListView;
	private TextView empty;
	private ImageButton delete;
	private NoScrollListView commentListView;
	private TextView address;
	private TextView time;
	private ImageButton comment;
	private ImageButton face;
	private ImageView headImage;
	private GridImagesAdapter imageAdapter;
	private FileAdapter fileAdapter;
	private ProgressDialog dialog;
	private LinearLayout chatLayout, loadingLayout;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;
	/**
	 * Shared by every request. A request sets it when it starts, and the timeout cases read it. A
	 * handler clears it when it finishes with a result. The delete, comment, share and load
	 * workers post only while it is still set. Starts true.
	 */
	private boolean isRequesting = true;
	private LinearLayout writerLayout;
	private View contentLayout;
	/**
	 * Matches a bracketed token with no whitespace inside, such as "[smile]". Group 0 includes the
	 * brackets and is the key looked up in the face map.
	 */
	public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");
	private Controller controller;
	private NewsActivityObject newsActivityObject;
	/**
	 * Comment count reported by the server with each page; paging continues until commentlist
	 * holds this many.
	 */
	private int totalCount = 0;
	private LinearLayout activityLayout;

	/**
	 * Opens the copy menu; returning false leaves the long click unconsumed.
	 */
	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			showMenuDialog();
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_comment);
		// getActivity later calls add on this object's image and attachment lists, so they must be
		// mutable lists.
		newsActivityObject = (NewsActivityObject) getIntent()
				.getSerializableExtra("newsActivityObject");
		controller = Controller.getController(getApplicationContext());
		userName = getSharedPreferences("config", MODE_PRIVATE).getString(
				"nickname", "");
		userImg = getSharedPreferences("config", MODE_PRIVATE).getString(
				"headimg", "");
		userId = getIntent().getStringExtra("userId");
		initImageLoader(this);
		initView();
		// Starts loading the activity details; the header and the comments are bound only once
		// this succeeds.
		getActivity();
	}

	private void initView() {
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		params = getWindow().getAttributes();
		FragmentManager fm = getSupportFragmentManager();
		contentLayout = findViewById(R.id.scrollView);
		activityLayout = (LinearLayout) findViewById(R.id.activityLayout);
		loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
		loadingTextView = (TextView) loadingLayout
				.findViewById(R.id.listview_foot_more);
		loadingProgressBar = (ProgressBar) loadingLayout
				.findViewById(R.id.listview_foot_progress);
		fragment_face = (FaceFragment) fm.findFragmentById(R.id.fragment_face);
		callBack = (Button) findViewById(R.id.back_button);
		shareButton = (Button) findViewById(R.id.share_button);
		sendButton = (Button) findViewById(R.id.send_button);
		title = (TextView) findViewById(R.id.title);
		headImage = (ImageView) findViewById(R.id.headimage);
		name = (TextView) findViewById(R.id.name);
		empty = (TextView) findViewById(R.id.empty);
		content = (TextView) findViewById(R.id.content);
		address = (TextView) findViewById(R.id.address);
		time = (TextView) findViewById(R.id.time);
		imageGrid = (NoScrollGridView) findViewById(R.id.imageGridView);
		fileListView = (NoScrollListView) findViewById(R.id.fileListView);
		delete = (ImageButton) findViewById(R.id.delete_btn);
		comment = (ImageButton) findViewById(R.id.comment_btn);
		commentListView = (NoScrollListView) findViewById(R.id.listView);
		chatLayout = (LinearLayout) findViewById(R.id.chat_layout);
		face = (ImageButton) findViewById(R.id.face_button);
		chatEditText = (EditText) findViewById(R.id.chat_edit);
		writerLayout = (LinearLayout) findViewById(R.id.writerLayout);
		// One footer row serves for both the paging spinner and the "no comments" or retry text.
		// It is neither clickable nor enabled.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		// Added before any adapter is set. The handlers remove it once every comment has loaded
		// and add it back when the list becomes empty.
		commentListView.addFooterView(loadMoreView);
		chatLayout.setVisibility(View.GONE);
		fragment_face.setMsgEt(chatEditText);
		// The share button and the content stay hidden until loadHandler gets MSG_LOAD_SUCCESS.
		shareButton.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
		// The emoji panel starts hidden. face_button toggles it, and sending or closing the chat
		// bar hides it again.
		fragment_face.getView().setVisibility(View.GONE);
		setListener();
	}

	private void initDataView() {
		// The avatar is loaded through the rounded display options; an empty path skips loading.
		if (!newsActivityObject.getImageUrl().equals("")) {
			imageLoader.displayImage("http://files.example/"
					+ newsActivityObject.getImageUrl(), headImage, options);
		}
		name.setText(newsActivityObject.getWriter());
		title.setText(newsActivityObject.getTitle());
		time.setText(newsActivityObject.getD_time());
		// The place is left out when it is the quoted text "null", leaving the address view as
		// laid out.
		if (!"\"null\"".equals(newsActivityObject.getPlace())) {
			address.setText(newsActivityObject.getPlace());
		}
		// 消息
		content.setText(convertNormalStringToSpannableString(newsActivityObject
				.getContent()));
		// Adapters are built only now, after getActivity's worker has appended to the image and
		// attachment lists, so they show the loaded files.
		setAdapter();
		// Comment paging starts only after the header is shown.
		getData();
	}

	private void setAdapter() {
		adapter = new CommentAdapter(this, commentlist, 0);
		commentListView.setAdapter(adapter);
		fileAdapter = new FileAdapter(this, newsActivityObject.getAttachments());
		fileListView.setAdapter(fileAdapter);
		imageAdapter = new GridImagesAdapter(this,
				newsActivityObject.getImgs());
		imageGrid.setAdapter(imageAdapter);
	}

	private void setListener() {
		callBack.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		writerLayout.setOnClickListener(this);
		delete.setOnClickListener(this);
		comment.setOnClickListener(this);
		face.setOnClickListener(this);
		chatEditText.setOnClickListener(this);
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens the preview of all activity images, starting at the tapped one.
				controller.goImageMulPreviewActivity3(
						NewsCommentActivity.this,
						newsActivityObject.getImgs(), position);
			}
		});
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Attachment attachment = newsActivityObject.getAttachments()
						.get(position);
				controller.goFileDetailActivity(NewsCommentActivity.this,
						attachment);
			}
		});
		commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer row sits at position commentlist.size(), so taps on it are ignored
				// here.
				if (position < commentlist.size()) {
					showCommentDialog(position);
				}
			}
		});
		chatEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean flag = false;
				// Back is consumed only while the window's soft input mode is STATE_VISIBLE and
				// the emoji panel shows. In that case the panel closes; otherwise the key is
				// passed on.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& params.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
					if (fragment_face.getView().getVisibility() == View.VISIBLE) {
						fragment_face.getView().setVisibility(View.GONE);
						flag = true;
					} else {
						flag = false;
					}

				}
				return flag;
			}
		});
	}

	/**
	 * Turns text that holds bracketed emoji codes into a SpannableString in which the known short
	 * codes are drawn as images. A null message gives empty text.
	 */
	private CharSequence convertNormalStringToSpannableString(String message) {
		String hackTxt;
		if (message == null) {
			hackTxt = "";
		} else if (message.startsWith("[")
				&& message.endsWith("]")) {
			// When the whole message begins with "[" and ends with "]", a space is appended, so
			// the text ends in a plain character after the last image span.
			hackTxt = message + " ";
		} else {
			hackTxt = message;
		}
		SpannableString value = SpannableString.valueOf(hackTxt);
		Matcher localMatcher = EMOTION_URL.matcher(value);
		while (localMatcher.find()) {
			String str2 = localMatcher.group(0);
			int k = localMatcher.start();
			int m = localMatcher.end();
			// Only tokens shorter than 8 characters, brackets included, are replaced. "[smile]"
			// spans 7 and is looked up; "[laughing]" spans 10 and stays as text.
			if (m - k < 8) {
				// The face map gives a drawable resource id for each known code; unknown codes
				// stay as written.
				if (controller.getClientContext().getFaceMap().containsKey(str2)) {
					int face = (Integer) controller.getClientContext().getFaceMap()
							.get(str2);
					Bitmap bitmap = BitmapFactory.decodeResource(
							getResources(), face);
					if (bitmap != null) {
						ImageSpan span = new ImageSpan(this, bitmap,
								ImageSpan.ALIGN_BASELINE);
						// The image span covers the whole code, brackets included.
						value.setSpan(span, k, m,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		return value;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			this.finish();
			break;
		case R.id.send_button:
			// The keyboard is hidden before the text is checked, so it closes even when the text
			// is empty.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			String content = chatEditText.getText().toString();
			if (TextUtils.isEmpty(content)) {
				showToast(getString(R.string.content_is_null));
			} else {
				fragment_face.getView().setVisibility(View.GONE);
				// The box is cleared only when the server accepts the comment
				// (MSG_ADD_COMMENT_SUCCESS), so a failed send keeps the draft.
				doAddComment(content);
			}
			break;
		case R.id.face_button:
			if (fragment_face.getView().getVisibility() == View.VISIBLE) {
				fragment_face.getView().setVisibility(View.GONE);
			} else {
				// Opening the panel hides the keyboard first. It then blocks the main thread for
				// 80 ms before making the panel visible.
				imm.hideSoftInputFromWindow(chatEditText.getWindowToken(), 0);
				try {
					Thread.sleep(80);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				fragment_face.getView().setVisibility(View.VISIBLE);
			}
			break;
		case R.id.share_button:
			// Starts contact selection with an empty preselection list, the share title and the
			// code 2.
			ArrayList<Contact> selects = new ArrayList<>();
			ContactSelectActivity.jump(this, selects, getString(R.string.share),
					2);
			break;
		case R.id.writerLayout:
			Contact contact = new Contact();
			contact.setId(newsActivityObject.getWriterId());
			controller.goUserDetailActivity(this, contact);
			break;
		case R.id.delete_btn:
			// Only the writer of the activity may delete it; anyone else gets a short toast.
			if (userId.equals(newsActivityObject.getWriterId())) {
				showDeleteDialog();
			} else {
				toast(getString(R.string.not_allow_delete));
			}
			break;
		case R.id.comment_btn:
			// Toggles the chat bar. Closing it also hides the emoji panel; opening it leaves the
			// panel as it was.
			if (chatLayout.getVisibility() == View.VISIBLE) {
				fragment_face.getView().setVisibility(View.GONE);
				chatLayout.setVisibility(View.GONE);
			} else {
				chatLayout.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Fetches the activity's details and files on a worker thread and reports to loadHandler.
	 * Without a network, MSG_NO_NETWORK goes straight to loadHandler, and the loading row shows
	 * the reload text.
	 */
	private void getActivity() {
		loadingLayout.setVisibility(View.VISIBLE);
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// If no result arrives within 60 seconds, loadTimeout sends MSG_TIMEOUT to
			// loadHandler; any result message cancels it.
			loadHandler.postDelayed(loadTimeout, 60 * 1000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// Starts as MSG_FAILURE with the "cannot connect" text, which is what is sent
					// when the service returns null.
					msg.what = MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpNewsService.getActivityById(userId,
								newsActivityObject.getActivityId());
						Log.e("根据ID取活动result", result);
						if (result != null) {
							JSONObject jo = new JSONObject(result);
							int code = jo.getInt("code");
							// Only code 2 is parsed; any other code sends MSG_FAILURE with the
							// server's "desc" text.
							if (code == 2) {
								int getActivityById = jo.getJSONObject(
										"result").getInt("getActivityById");
								// A getActivityById value other than 1, or an empty list, reports
								// MSG_NOT_EXIST, which shows the empty view.
								if (getActivityById == 1) {
									JSONArray resArray = jo.optJSONObject(
											"result").optJSONArray("list");
									if (resArray.length() > 0) {
										JSONObject reportObj = resArray
												.optJSONObject(0);

										JSONArray filesArray = reportObj
												.optJSONObject("files")
												.optJSONArray("files");
										// Files are split by type. Type 0 is an image whose url
										// goes into getImgs. Any other type becomes an Attachment
										// holding the type, url, file name and size.
										for (int j = 0; j < filesArray.length(); j++) {
											JSONObject fileObj = filesArray
													.optJSONObject(j);
											int type = fileObj.getInt("type");
											if (type == 0) {
												newsActivityObject.getImgs()
														.add(fileObj
																.getString("url"));
											} else {
												Attachment attachment = new Attachment();
												attachment.setType(type);
												attachment.setUrl(fileObj
														.getString("url"));
												attachment.setName(fileObj
														.getString("file_name"));
												attachment.setSize(fileObj
														.getLong("size"));
												newsActivityObject
														.getAttachments().add(
																attachment);
											}

										}
										msg.what = MSG_LOAD_SUCCESS;
									} else {
										msg.what = MSG_NOT_EXIST;
									}
								} else {
									msg.what = MSG_NOT_EXIST;
								}
							} else {
								msg.obj = jo.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = MSG_EXCEPTION;
					}
					// After a timeout has cleared isRequesting, this late result is dropped, so
					// the timeout state stays on screen.
					if (isRequesting) {
						loadHandler.sendMessage(msg);
					}
				};
			}.start();
		} else {
			loadHandler.sendEmptyMessage(MSG_NO_NETWORK);
		}
	}

	/**
	 * 初始化图片缓存
	 * 
	 * @param context
	 */

	private void initImageLoader(Context context) {

		imageLoader = ImageLoader.getInstance();
		// Draws rounded corners with a 32 dp radius and uses the personal placeholder while
		// loading and for empty or failed urls. Images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(CommonUtils.dp2px(context,
								32)))
				// 弧形
				.showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
	}

	/**
	 * 复制对话框
	 */
	private void showMenuDialog() {
		// One-item menu: item 0 copies the text of the content view. Emoji codes are copied as
		// their plain bracketed text.
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.options);
		builder.addItem(getString(R.string.copy));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					final String contextStr = content.getText().toString();
					// Above API 11 the android.content clipboard is used, otherwise the older
					// android.text one; the two branches cover every SDK level.
					int sdk = Build.VERSION.SDK_INT;
					if (sdk > 11) {
						ClipboardManager copy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						copy.setText(contextStr);
					} else if (sdk <= 11) {
						android.text.ClipboardManager copy = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						copy.setText(contextStr);
					}
					Toast.makeText(NewsCommentActivity.this,
							getString(R.string.copy_tip), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		builder.show();
	}

	/**
	 * 显示删除对话框
	 */
	private void showDeleteDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.determine_delete);
		builder.setNegativeButton(R.string.cancel, null);
		// Delete runs only from the positive button; cancel just closes the dialog.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doDeleteActivity();
			}
		});
		builder.show();
	}

	/**
	 * 删除活动
	 */
	private void doDeleteActivity() {
		// Deletes the activity on a worker thread behind a non-cancelable progress dialog. The
		// result goes to defaultHandler, with a 60 second timeout.
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.deleting), false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 60 * 1000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(10);
						String result = HttpNewsService.delNewsActivity(
								newsActivityObject.getActivityId(), userId);
						Log.e("删除活动", result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							// Only code 2 together with delActivity 1 counts as deleted. Any other
							// delActivity reports the delete-failure text; another code reports
							// the server's "desc".
							if (code == 2) {
								int delActivity = obj.getJSONObject("result")
										.getInt("delActivity");
								if (delActivity == 1) {
									msg.what = MSG_DELETE_SUCCESS;
								} else {
									msg.obj = getString(R.string.delete_failure);
								}
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = MSG_EXCEPTION;
					}
					if (isRequesting) {
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(MSG_NO_NETWORK);
		}
	}

	/**
	 * 弹出选择对话框
	 */
	public void showCommentDialog(final int position) {
		// The menu holds "delete" when the user wrote the activity or the comment, and "reply"
		// when the comment is someone else's. So the activity's writer sees delete and reply on
		// others' comments. Anyone sees only delete on their own comment, and other users see only
		// reply.
		final Comment comment = commentlist.get(position);
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.options);
		if (userId.equals(newsActivityObject.getWriterId())
				|| userId.equals(comment.getUid())) {
			builder.addItem(getString(R.string.delete));
		}
		if (!userId.equals(comment.getUid())) {
			builder.addItem(getString(R.string.reply_title));
		}
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Index 0 is delete whenever delete was added, so the same check used when
				// building the menu picks the action. Otherwise index 0 and index 1 both mean
				// reply.
				if (which == 0) {
					if (userId.equals(newsActivityObject.getWriterId())
							|| userId.equals(comment.getUid())) {
						doDeleteComment(position);
					} else {
						// Reply opens the chat bar and fills the box with the reply prefix, the
						// commenter's name and the colon string.
						chatLayout.setVisibility(View.VISIBLE);
						chatEditText.setText(getString(R.string.reply_title)
								+ comment.getName()
								+ getString(R.string.maohao));
					}
				} else {
					chatLayout.setVisibility(View.VISIBLE);
					chatEditText.setText(getString(R.string.reply_title)
							+ comment.getName() + getString(R.string.maohao));
				}
			}
		});
		builder.show();
	}

	/**
	 * 删除评论
	 */
	private void doDeleteComment(final int postion) {
		// Deletes the comment at the given list position on a worker thread. The position travels
		// in arg1, so defaultHandler removes that entry on success.
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.deleting), false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 60 * 1000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(10);
						String result = HttpNewsService
								.delActivityComment(commentlist.get(postion)
										.getId());
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2) {
								// Success needs code 2 and delReport 1; any other delReport
								// reports the delete-failure text.
								int delReport = obj.getJSONObject("result")
										.getInt("delReport");
								if (delReport == 1) {
									msg.arg1 = postion;
									msg.what = MSG_DELETE_COMMENT_SUCCESS;
								} else {
									msg.obj = getString(R.string.delete_failure);
								}
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = MSG_EXCEPTION;
					}
					if (isRequesting) {
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(MSG_NO_NETWORK);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 6 with RESULT_OK carries the chosen contacts under "selects", which are
		// then shared. Every request code is also passed to the superclass.
		switch (requestCode) {
		case 6:
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<Contact> tempList = (ArrayList<Contact>) data
						.getSerializableExtra("selects");
				doShare(tempList);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 转发消息，发送个人或群组
	 * 
	 * @param tempList
	 */
	private void doShare(final ArrayList<Contact> tempList) {
		// Sends the activity to each chosen contact's conversation as a chat text message. The
		// result goes to defaultHandler, with a 30 second timeout.
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 30 * 1000);
			new Thread() {
				public void run() {
					Message msg = new Message();
					msg.what = MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Config.getNickname(getApplicationContext());

						for (Contact temp : tempList) {
							// The user's own id is skipped, so nothing is sent to oneself.
							if (userId.equals(temp.getId())) {
								// 自己不能给自己转发消息
							} else {
								EMConversation conversation = EMChatManager
										.getInstance().getConversation(
												temp.getId());
								EMMessage newMessage = EMMessage
										.createSendMessage(EMMessage.Type.TXT);

								// Group conversations get a group chat message and every other
								// conversation type a one-to-one chat message, addressed to the
								// conversation's user name.
								if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
									newMessage
											.setChatType(EMMessage.ChatType.GroupChat);
								} else {
									newMessage.setChatType(EMMessage.ChatType.Chat);
								}
								newMessage.setReceipt(conversation
										.getUserName());

								// The body is the activity text; the attributes mark it with type
								// "card" and carry the activity id in "extra".
								TextMessageBody txtBody = new TextMessageBody(
										newsActivityObject.getContent());
								newMessage.addBody(txtBody);
								newMessage.setAttribute("type", "card");
								newMessage.setAttribute("extra",
										newsActivityObject.getActivityId());
								// The message is stored in the local conversation and then handed
								// to the chat manager to send.
								conversation.addMessage(newMessage);
								EMChatManager.getInstance().sendMessage(
										newMessage);
							}
						}

						// Success is reported after the loop. An exception from any contact stops
						// the loop and reports MSG_EXCEPTION, and messages already sent to earlier
						// contacts stay sent.
						msg.what = MSG_SHARE_SUCCESS;
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = MSG_EXCEPTION;
					}
					if (isRequesting) {
						defaultHandler.sendMessage(msg);
					}
				};
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(MSG_NO_NETWORK);
		}

	}

	/**
	 * Replaces the dialog field with a new progress dialog and shows it. The cancel listener drops
	 * the pending defaultTimeout; every call in this class passes false for isCancel.
	 */
	private void getDefaultProgressDialog(String msg, boolean isCancel) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(isCancel);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				defaultHandler.removeCallbacks(defaultTimeout);
			}
		});
		dialog.show();
	}

	/**
	 * Returns true only if a dialog was open. Clearing the field makes a second call do nothing.
	 */
	private boolean dismissProgressDialog() {
		boolean flag = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			flag = true;
		}
		return flag;
	}

	/**
	 * 发布评论
	 */
	private void doAddComment(final String comment) {
		// Posts a comment on a worker thread, with a 60 second timeout. On success a Comment is
		// built locally from the returned id and the user's own name, image, text and the current
		// time.
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 60 * 1000);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String result = HttpNewsService.addActivityComment(
								newsActivityObject.getActivityId(),
								TimeUtils.fromMilliseconds(System
										.currentTimeMillis()), comment, userId);
						Log.e("添加评论返回结果", result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2) {
								int addReport = obj.getJSONObject("result")
										.getInt("addReport");
								// An addReport other than 1 leaves the starting MSG_FAILURE with
								// the "cannot connect" text.
								if (addReport == 1) {
									Comment temp = new Comment();
									temp.setName(userName);
									temp.setId(obj.getJSONObject("result")
											.getString("id"));
									temp.setUid(userId);
									temp.setImg(userImg);
									temp.setComment(comment);
									temp.setTime(TimeUtils
											.fromMilliseconds(System
													.currentTimeMillis()));
									msg.obj = temp;
									msg.what = MSG_ADD_COMMENT_SUCCESS;
								}
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = MSG_EXCEPTION;
					}
					if (isRequesting) {
						defaultHandler.sendMessage(msg);
					}
				};
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(MSG_NO_NETWORK);
		}
	}

	/**
	 * Requests the current page of comments on a worker thread, with a 30 second timeout, and
	 * hands the parsed list to myHandler. Without a network nothing is requested and no message is
	 * sent.
	 */
	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			myHandler.postDelayed(timeout, 30 * 1000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpNewsService
								.getActivityCommenteport(
										newsActivityObject.getActivityId(),
										size, String.valueOf(page));
						Log.e("获取到的评论", result);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							// A code other than 2 leaves MSG_FAILURE with the "cannot connect"
							// text.
							if (code == 2) {
								// totalCount is written on the worker thread and read by myHandler
								// once the page message arrives.
								totalCount = obj.getJSONObject("result")
										.getInt("total");
								JSONArray resArray = obj
										.getJSONObject("result")
										.getJSONArray("reportList");
								List<Comment> loaded = new ArrayList<Comment>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									Comment data = new Comment();
									data.setId(resObj.getString("id"));
									data.setUid(resObj.getString("writer_id"));
									data.setName(resObj
											.getString("writer_name"));
									data.setImg(resObj.getString("writer_img"));
									data.setTime(resObj.getString("d_time"));
									data.setComment(resObj
											.getString("content"));
									loaded.add(data);
								}
								msg.obj = loaded;
								msg.what = MSG_LOAD_SUCCESS;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = MSG_EXCEPTION;
					}
					// Unlike the other requests, the result is sent to myHandler whatever
					// isRequesting holds.
					myHandler.sendMessage(msg);
				}
			}.start();
		}
	}

	/**
	 * Shared by delete, comment and share requests. Every message first cancels the pending
	 * timeout and closes the progress dialog, then clears isRequesting at the end unless it is a
	 * posted runnable.
	 */
	private final Handler defaultHandler = new Handler() {
		// dispatchMessage is overridden instead of handleMessage, so a posted defaultTimeout also
		// passes through this code. Its own message has what 0, which matches no case, but it
		// still closes the progress dialog. It then leaves isRequesting set, so the MSG_TIMEOUT it
		// queued shows the timeout toast and clears the flag, and any later worker result is
		// dropped.
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			defaultHandler.removeCallbacks(defaultTimeout);
			dismissProgressDialog();
			switch (msg.what) {
			case MSG_DELETE_SUCCESS:
				toast(getString(R.string.delete_success));
				// RESULT_OK goes back to the screen that started this one through jump with
				// request code 1.
				setResult(RESULT_OK);
				finish();
				break;
			case MSG_ADD_COMMENT_SUCCESS:
				// The new comment is placed at the top of the list.
				commentlist.add(0, (Comment) msg.obj);
				chatEditText.setText("");
				adapter.notifyDataSetChanged();
				if (commentlist.size() == 0) {
					foot_progress.setVisibility(View.GONE);
				} else {
					commentListView.removeFooterView(loadMoreView);
				}
				break;
			case MSG_DELETE_COMMENT_SUCCESS:
				// msg.arg1 holds the position captured when the delete started.
				commentlist.remove(msg.arg1);
				toast(getString(R.string.delete_success));
				adapter.notifyDataSetChanged();
				if (commentlist.size() == 0) {
					// When the last comment is deleted, the footer comes back with the "no
					// comment" text and no spinner.
					commentListView.addFooterView(loadMoreView);
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(getString(R.string.no_comment));
				}
				break;
			case MSG_SHARE_SUCCESS:
				toast(getString(R.string.share_success));
				break;
			case MSG_NO_NETWORK:
				showToast(getString(R.string.no_connection));
				break;
			// The timeout toast shows only while a request is still marked as running.
			case MSG_TIMEOUT:
				// 联网超时
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case MSG_EXCEPTION:
				showToast(ExceptionTool.getErrorTip((Exception) msg.obj));
				break;
			case MSG_FAILURE:
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			default:
				break;
			}
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};

	/**
	 * Each write request schedules this with postDelayed; when it fires, it queues MSG_TIMEOUT on
	 * defaultHandler. Every message defaultHandler handles removes it, as does canceling the
	 * progress dialog.
	 */
	private final Runnable defaultTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = MSG_TIMEOUT;
			defaultHandler.sendMessage(msg);
		}
	};

	/**
	 * 加载
	 */
	private final Handler loadHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// A fired loadTimeout also passes through here with what 0, which equals
			// MSG_NOT_EXIST. Returning early keeps it from showing the empty view and from
			// clearing isRequesting before its MSG_TIMEOUT arrives.
			if (msg.getCallback() != null) {
				return;
			}
			removeCallbacks(loadTimeout);
			switch (msg.what) {
			case MSG_NOT_EXIST:// 无数据
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.GONE);
				empty.setVisibility(View.VISIBLE);
				break;
			case MSG_LOAD_SUCCESS:
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				shareButton.setVisibility(View.VISIBLE);
				// Binding the data here also starts comment paging.
				initDataView();
				break;
			case MSG_NO_NETWORK:
				// Each failure case replaces the spinner on the loading row with the reload text.
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				showToast(getString(R.string.no_connection));
				break;
			case MSG_TIMEOUT:// 联网超时
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case MSG_EXCEPTION:// 出现异常
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				showToast(ExceptionTool.getErrorTip((Exception) msg.obj));
				break;
			case MSG_FAILURE:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			default:
				break;
			}
			isRequesting = false;
		}
	};

	/**
	 * Fires 60 seconds after getActivity starts, unless a result message removes it first.
	 */
	private final Runnable loadTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = MSG_TIMEOUT;
			loadHandler.sendMessage(msg);
		}
	};
	// 获取评论
	private final Handler myHandler = new Handler() {
		// Here a fired timeout's own message (what 0) matches no case but still clears
		// isRequesting. The MSG_TIMEOUT it queued then shows the retry text.
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Any message, the timeout's own included, cancels a pending timeout, so each page
			// request gets its own 30 second guard.
			removeCallbacks(timeout);
			switch (msg.what) {
			// An empty first page keeps the footer with its "none" text. While the server holds
			// more comments, the next page is fetched at once (the list shows all its rows, so it
			// has no end to scroll to); after the last one the footer is removed.
			case MSG_LOAD_SUCCESS:
				commentlist.addAll((List<Comment>) msg.obj);
				adapter.notifyDataSetChanged();
				// For example, with total 25 and size 10, pages 1 and 2 bring 10 comments each and
				// page 3 brings 5. After page 3, commentlist holds 25, which is not below
				// totalCount, so the footer is removed and paging stops.
				page++;
				if (commentlist.size() == 0) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(getString(R.string.no_sign));
				} else if (commentlist.size() < totalCount) {
					getData();
				} else {
					commentListView.removeFooterView(loadMoreView);
				}
				break;

			// Each failure keeps the comments already loaded, hides the spinner and shows the
			// retry text in the footer.
			case MSG_FAILURE:
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			case MSG_NO_NETWORK:
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			case MSG_TIMEOUT:
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			case MSG_EXCEPTION:
				adapter.notifyDataSetChanged();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				break;
			default:
				break;
			}
			isRequesting = false;
		}
	};

	/**
	 * Fires 30 seconds after a page request starts, unless a message on myHandler removes it
	 * first.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = MSG_TIMEOUT;
			myHandler.sendMessage(msg);
		}
	};

	@Override
	protected void onResume() {
		isResume = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		isResume = false;
		super.onPause();
	}

	/**
	 * Long toast, shown only while the screen is resumed, so results that arrive in the background
	 * are not shown.
	 */
	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Short toast, shown whether or not the screen is in front.
	 */
	private void toast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Starts this screen for a result with request code 1, passing the activity object as a
	 * Serializable extra along with the viewer's id. After a delete this screen returns RESULT_OK.
	 */
	public static void jump(Activity activity,
			final NewsActivityObject newsActivityObject, final String userId) {
		Intent intent = new Intent(activity, NewsCommentActivity.class);
		intent.putExtra("newsActivityObject", newsActivityObject);
		intent.putExtra("userId", userId);
		activity.startActivityForResult(intent, 1);
	}
}
