/*
 * Lists the P-BIM projects returned by PBIMHttpService.listProject and imports the one the user
 * picks. getData fetches and parses on a worker thread, then sends a Message to myHandler, which
 * merges the rows into list, sorts them and refreshes the adapter. The timeout runnable and the
 * isRequesting flag keep a single load in flight and throw away late results. Typing in the search
 * box filters list into search_list and swaps adapters. Tapping a row asks for confirmation;
 * ImportTask then calls HttpUserService.readaccess and, on success, opens
 * PilePositionAuditActivity with the returned id and pops this fragment.
 */
package com.garrivik.pbim;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.bean.Contact;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PinYinUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.PilePositionAuditActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BIMProjectListFragment extends BaseFragment implements View.OnClickListener{
	public static int HEADER_COUNT = 1;
	private PullToRefreshListview listView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private View loadMoreView;
	private EditText searchEdt;
	private Button startChatBtn,cancelBtn;
	private PBIMProjectAdapter adapter,search_adapter;
	private int totalCount = 0;
	private final int ROW_COUNT = 1000;
	/**
	 * The paging window covers ROW_COUNT rows. After each successful load it moves forward by
	 * ROW_COUNT, so 0..999 becomes 1000..1999. onRefresh resets it to the first window.
	 */
	private int start = 0, end = ROW_COUNT - 1;
	/**
	 * Set to true by getData and cleared only when myHandler handles the outcome. While true, it
	 * blocks a second refresh or load-more, and the worker posts its result only while it is still
	 * true.
	 */
	private boolean isRequesting = false;
	private ProgressDialog dialog;
	ArrayList<Contact> selects;
	/**
	 * list holds every loaded project and search_list holds the current filter hits. adapter and
	 * search_adapter wrap these same objects, so both lists are changed in place and never
	 * reassigned.
	 */
	private List<PBIMProject> list = new ArrayList<PBIMProject>(),search_list = new ArrayList<PBIMProject>();
	private String accessKey;
	/**
	 * Set by the row click before showTipDialog runs; the dialog text reads its name and
	 * ImportTask reads its code.
	 */
	private PBIMProject selectPBIMProject;
	private String projectId;
	
	/**
	 * Stores both ids as fragment arguments, which the framework keeps across recreation; onCreate
	 * reads them back.
	 */
	public static BIMProjectListFragment newInstance(String projectId,String accessKey){
		BIMProjectListFragment fragment = new BIMProjectListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("projectId", projectId);
		bundle.putString("accessKey", accessKey);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs the fragment to be created through newInstance, because getArguments() is null
		// otherwise.
		accessKey = getArguments().getString("accessKey");
		projectId = getArguments().getString("projectId");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pbim_select_project, container,
				false);
		initViews(view);
		setListener();
		view.setOnTouchListener(this);
		return view;
	}

	private void initViews(View view) {
		listView = (PullToRefreshListview) view.findViewById(R.id.listView);
		// The footer is disabled so a tap on it is not handled as a project. The scroll listener
		// compares its position with the last visible row to detect the end of the list.
		loadMoreView = getActivity().getLayoutInflater().inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		
		searchEdt = (EditText) view.findViewById(R.id.search_edit);
		startChatBtn = (Button) view.findViewById(R.id.back_button);
		cancelBtn = (Button) view.findViewById(R.id.search_cancel_button);
		adapter = new PBIMProjectAdapter(context, list);
		search_adapter = new PBIMProjectAdapter(context, search_list);
		listView.setAdapter(adapter);
		
		setListener();
		// Starts the first load as soon as the views exist.
		getData();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		getActivity().getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			onBackPressed();
			break;
		// Clearing the text fires onTextChanged with an empty query, which hides this button and
		// restores the full adapter.
		case R.id.search_cancel_button:
			searchEdt.setText("");
		default:
			break;
		}
	}

	private void setListener() {
		cancelBtn.setOnClickListener(this);
		startChatBtn.setOnClickListener(this);
		searchEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The query is upper-cased before matching, so typing "ab" searches for "AB" in
				// either the pinyin sort key or the project name.
				String condition = s.toString().toUpperCase();
				if(TextUtils.isEmpty(condition)){
					// The cancel button's visibility also serves as the search-mode flag that the
					// item click listener reads.
					cancelBtn.setVisibility(View.INVISIBLE);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}else{
					cancelBtn.setVisibility(View.VISIBLE);
					// A query that looks like pinyin is matched against the sort key that getData
					// builds from the initials of each name. Any other query is a plain substring
					// test on the name.
					boolean isPinYin = PinYinUtils.isPinYin(condition);
					// Cleared in place because search_adapter holds this very list.
					search_list.clear();
					for(PBIMProject temp :list){
						if(isPinYin){
							if(temp.getSortKey().contains(condition)){
								search_list.add(temp);
							}
						}else{
							if(temp.getName().contains(condition)){
								search_list.add(temp);
							}
						}
						
					}
					listView.setAdapter(search_adapter);
					search_adapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		searchEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// skip the pull-to-refresh header
				position = position-1;
				// Picks the list shown by the visible adapter. The size check ignores the footer:
				// with 3 projects the footer arrives as 4, becomes 3 after the shift, and fails 3
				// < 3.
				if(cancelBtn.getVisibility()==View.VISIBLE){
					if(position<search_list.size()){
						selectPBIMProject = search_list.get(position);
						showTipDialog();
					}
				}else{
					if(position<list.size()){
						selectPBIMProject = list.get(position);
						showTipDialog();
					}
				}
				
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				// Loads more only when no request is running and the server count is larger than
				// the current window start.
				if (!isRequesting && totalCount > start) {
					boolean scrollEnd = false;
					try {
						// The end is reached when the footer is the last visible row. Any failure
						// to locate the footer counts as not reached.
						if (view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
						e.printStackTrace();
						scrollEnd = false;
					}
					if (scrollEnd) {
						foot_more.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);
						getData();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Ignored while a load is running. A refresh drops all rows and resets the window
				// to the first page before fetching.
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					// 网络状况判断
					if (NetworkUtils
							.isNetworkConnected(context)) {// 有网络
						list.clear();
						start = 0;
						end = ROW_COUNT - 1;
						getData();
					} else {
						// When offline, message 1000 ends the refresh animation and shows the
						// no-connection toast.
						myHandler.sendEmptyMessage(1000);
					}
				}
			}
		});
		listView.setItemsCanFocus(true);
	}


	/**
	 * Bound to the looper of the thread that creates the fragment. dispatchMessage is overridden
	 * so the same code sees both posted runnables and sent messages. Any dispatch cancels a
	 * pending timeout, and outcomes are ignored once the fragment is no longer added. Messages
	 * 1000, 1001, 1002 and 1004 end the refresh with a retry footer; 1003 carries the new rows.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			if (BIMProjectListFragment.this.isAdded()) {
				switch (msg.what) {
				case 1000:// no connection
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more
							.setText(R.string.rerefresh);
					toast(getString(R.string.no_connection));
					break;
				case 1001:// timeout
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more
							.setText(R.string.rerefresh);
					if (isRequesting)
						toast(getString(R.string.connection_timeout));
					break;
				case 1002:// exception
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more
							.setText(R.string.rerefresh);
					Exception e = (Exception) msg.obj;
					toast(ExceptionManager.getErrorDesc(context,
							e));
					break;
				case 1003:// success
					// Rows are appended, not replaced; onRefresh has already cleared list.
					// Collections.sort then applies PBIMProject's natural order to the whole list.
					list.addAll((List<PBIMProject>) msg.obj);
					Collections.sort(list);
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
							+ new Date().toLocaleString());
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					break;
				case 1004:// failure
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					String descriptor = (String) msg.obj;
					if (descriptor != null) {
						toast(descriptor);
					}
					break;
				default:
					break;
				}
				// Only real messages clear the flag. When the timeout runnable itself is
				// dispatched it carries a callback, so isRequesting stays true until the 1001 it
				// sends is handled. The worker then finds the flag false and drops its late
				// result.
				if (msg.getCallback() == null)
					isRequesting = false;
			}
		}
	};

	/**
	 * Posted 30 s after each fetch starts; it turns the timeout into message 1001 on the handler.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	private void getData() {
		if (NetworkUtils.isNetworkConnected(context)) {// 有网络
			isRequesting = true;
			myHandler.postDelayed(timeout, 30 * 1000);
			new Thread() {
				public void run() {
					super.run();
					// The message defaults to failure 1004 with the cannot-connect text, so a null
					// reply or a code other than 1000 reports that. A thrown exception becomes
					// 1002, and a full parse becomes 1003 with the new rows.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						sleep(100);
						String result_str = PBIMHttpService.listProject("", "", accessKey);
						if (result_str != null) {
							JSONObject obj = new JSONObject(result_str);
							if (obj.getInt("code") == 1000) {// 查询成功
								JSONArray resArray = obj.getJSONArray("data");
								List<PBIMProject> tempList = new ArrayList<PBIMProject>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									PBIMProject data = new PBIMProject();
									data.setName(resObj.getString("name"));
									data.setCode(resObj.getString("code"));
									tempList.add(data);
								}
								// The window moves on the worker thread, and only after a
								// successful parse.
								start = end + 1;
								end += ROW_COUNT;
								for(PBIMProject temp:tempList){
									// Sort keys are filled here, off the UI thread, so search can
									// match pinyin initials as soon as the rows arrive.
									temp.setSortKey(PinYinUtils.getPinYinHeadChar(temp.getName()));
								}
								msg.obj = tempList;
								msg.what = 1003;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// Once the timeout has been handled the flag is false, so this result is
					// discarded.
					if (isRequesting)
						myHandler.sendMessage(msg);
				}
			}.start();
		} else {
			// The offline path starts no thread and leaves isRequesting unchanged.
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	
	/**
	 * Needs selectPBIMProject to be set. The message is formatted with its name, and confirming
	 * starts ImportTask.
	 */
	private void showTipDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.tip);
		builder.setMessage(String.format(getString(R.string.pbim_import_tip), selectPBIMProject.getName()));
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						new ImportTask().execute();
					}
				});
		builder.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 6 returns a contact selection. The current user is dropped from it, and the
		// import runs only if someone else remains.
		if(resultCode==Activity.RESULT_OK){
			switch (requestCode) {
			case 6:
				String userId = Config.getUserId(context);
				selects = (ArrayList<Contact>) data.getSerializableExtra("selects");
				for(Contact temp:selects){
					if(userId.equals(temp.getId())){
						// Breaking right after remove stops the for-each iterator from throwing
						// ConcurrentModificationException; only the first match is removed.
						selects.remove(temp);
						break;
					}
				}
				if(selects.size()>0){
					new ImportTask().execute();
				}else{
					toast(R.string.cannot_select_self);
				}
				break;
			default:
				break;
			}
		}
	}

	private void getDefaultProgressDialog(String msg,boolean cancelable) {
		// Replaces dialog with a new progress dialog that is shown at once. Cancelling it only
		// closes the dialog and does not stop the running task.
		dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		dialog.show();
	}
	
	private boolean dismissProgressDialog() {
		// Returns true if a dialog was open. Nulling the field makes repeated calls harmless, and
		// they return false.
		boolean result = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			result = true;
		}
		return result;
	}
	
	/**
	 * 发送请求信息
	 * @param tempList
	 * @param id 记录id
	 */
	private void sendRequest(ArrayList<Contact> tempList, String id) {
		String userId = Config.getUserId(context);
		for(Contact temp:tempList) {
			if(!userId.equals(temp.getId())) {
				EMConversation conversation = EMChatManager.getInstance().getConversation(temp.getId());
				EMMessage newMessage = EMMessage
						.createSendMessage(EMMessage.Type.TXT);
				if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
					newMessage.setChatType(EMMessage.ChatType.GroupChat);
				} else {
					newMessage.setChatType(EMMessage.ChatType.Chat);
				}
				newMessage.setReceipt(conversation.getUserName());
				TextMessageBody txtBody = new TextMessageBody(getString(R.string.requst_pile_position_check));
				newMessage.addBody(txtBody);
				newMessage.setAttribute("type", "checkPile");
				newMessage.setAttribute("id", id);
				conversation.addMessage(newMessage);
				try {
					EMChatManager.getInstance().sendMessage(newMessage);
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Imports the selected project's foundation design data. It runs readaccess off the UI thread
	 * behind a progress dialog, then either opens the audit screen or shows the failure text.
	 */
	private class ImportTask extends AsyncTask<String, Integer, Response> {
		public ImportTask() {
			
		}

		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(getString(R.string.being_import),true);
		}

		@Override
		protected Response doInBackground(String... params) {
			// Starts as a failure. The descriptor carries either the created record id on success
			// or the text to toast.
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					// Waits a fixed 5 s before calling the server, so every import takes at least
					// that long.
					Thread.sleep(5000);
					String result_string = HttpUserService.readaccess(Config.getUserId(context), accessKey, projectId,selectPBIMProject.getCode(),PBIMConstants.DATA_CODE_FOUNDATION_DESIGN);
					if(result_string!=null){
						JSONObject obj = new JSONObject(result_string);
						// Only code 2 is success, and result then holds the record id passed to
						// PilePositionAuditActivity. Any other code puts the server's own text
						// into the descriptor.
						if(obj.getInt("code")==2){//导入成功
							String id = obj.getString("result");
							response.setDescriptor(id);
							response.setSuccess(true);
						}else{//失败原因
							response.setDescriptor(obj.getString("result"));
						}
					}else{
						response.setDescriptor(getString(R.string.cannot_connection_server));
					}
				}catch(Exception e){
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
				} 
			}else{
				response.setDescriptor(getString(R.string.network_poor));
			}
			
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			// The dialog closes before either outcome. On success the new record id opens the
			// audit screen and this fragment is popped through onBackPressed.
			dismissProgressDialog();
			if (result.isSuccess()) {
				toast(getString(R.string.pbim_import_success));
				//跳转到含有id的
				PilePositionAuditActivity.jump(BIMProjectListFragment.this.getActivity(), result.getDescriptor(), true);
				BIMProjectListFragment.this.onBackPressed();
			} else {
				toast(result.getDescriptor());
			}
		}

	}
}
