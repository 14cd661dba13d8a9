/*
 * Shows the current user's groups, fetched over HTTP, as a sorted and searchable list. The user
 * picks one or several, and the picks go back to the calling activity. The selection list holds a
 * blank placeholder contact with id "0" at its end, which the head-image strip shows as its last
 * slot. Picks are inserted before it, and it is removed just before the list goes into the result
 * intent. getData runs the request on a worker thread and posts a coded Message to myHandler,
 * which updates the list and footer on the main thread; a 30-second timeout runnable posts code
 * 1001 if no reply comes first.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.ContactSelectAdapter;
import com.garrivik.adapter.HeadimgSelectAdapter;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.bean.Contact;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PinYinUtils;
import com.garrivik.widget.LinearLayoutForListView;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.PullToRefreshListview.OnRefreshListener;
import com.garrivik.widget.SideBar;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactSelectMyGroupActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The type values are tested as bit flags with (type & TYPE_SINGLE) > 0. So TYPE_SINGLE (1)
	 * and TYPE_SINGLE_SESSION (5, binary 101) force single selection, while TYPE_MULTI (2),
	 * TYPE_SESSION (4) and TYPE_MULTI_SESSION (6) allow several picks.
	 */
	public static final int TYPE_SINGLE = 1;
    public static final int TYPE_MULTI = 2;
    public static final int TYPE_SESSION = 4;
    public static final int TYPE_SINGLE_SESSION = 5;
    public static final int TYPE_MULTI_SESSION = 6;
    
	private Controller controller;
	/**
	 * Subtracted from the raw click position to get an index into list or search_list; for
	 * example, a click at adapter position 3 selects element 2.
	 */
	public int HEADER_VIEW_COUNT=1;//listview顶部的headerview数目
	private PullToRefreshListview listView;
	private SideBar indexBar;
	private TextView indexText;
	WindowManager windowManager;
	private ContactSelectAdapter adapter;
	private ContactSelectAdapter search_adapter;
	private EditText searchEdt;
	private Button cancelBtn;
	private Button backBtn,countBtn;
	private LinearLayoutForListView selectListView;
	private HeadimgSelectAdapter selectAdapter;
	private String userId;
	private int totalCount=0;
	private final int ROW_COUNT=1000;
	/**
	 * start and end describe a row window of ROW_COUNT rows. After each successful load, start
	 * becomes end+1 and end grows by ROW_COUNT, so 0..999 becomes 1000..1999; pull-to-refresh
	 * resets it to 0..999.
	 */
	private int start=0,end=ROW_COUNT-1;
	private List<Contact> list=new ArrayList<Contact>();
	private List<Contact> search_list=new ArrayList<Contact>();
	private boolean isRequesting=false;
	private boolean isResume=false;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private ArrayList<Contact> selectList = new ArrayList<Contact>();
	private int type;
	private String title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_select_my_group);
		controller=Controller.getController(this);
		SharedPreferences sp=getSharedPreferences("config", Context.MODE_PRIVATE);
		userId=sp.getString("userid", "");
		
		Intent it = getIntent();
        type = it.getIntExtra("type", ContactSelectMyGroupActivity.TYPE_MULTI);
        title = it.getStringExtra("title");
        // Callers must pass a "selects" list, because a placeholder is appended to it below and to
        // it the adapter is bound.
        selectList = (ArrayList<Contact>) it.getSerializableExtra("selects");
		
        listView=(PullToRefreshListview) findViewById(R.id.listView);
        loadMoreView=getLayoutInflater().inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more=(TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress=(ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		
        //右侧索引条
		indexBar=(SideBar) findViewById(R.id.sideBar);
		// The index letter view is added straight to the window as a non-focusable, non-touchable
		// overlay, so it needs the matching removeView in onDestroy.
		indexText=(TextView) getLayoutInflater().inflate(R.layout.listview_index, null);
		indexText.setVisibility(View.INVISIBLE);
		windowManager=(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		LayoutParams lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION, 
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
		windowManager.addView(indexText, lp);
		indexBar.setTextView(indexText);
		
        adapter=new ContactSelectAdapter(this, list);
        search_adapter=new ContactSelectAdapter(this, search_list);
        listView.setAdapter(adapter);
        indexBar.setListView(listView);
        
        searchEdt=(EditText) findViewById(R.id.search_edit);
        cancelBtn=(Button) findViewById(R.id.search_cancel_button);
        backBtn=(Button) findViewById(R.id.back_button);
        countBtn=(Button) findViewById(R.id.count_button);
        
        selectListView=(LinearLayoutForListView) findViewById(R.id.hListView);
        if(!TextUtils.isEmpty(title)){
			TextView titleView = (TextView) findViewById(R.id.title);
			titleView.setText(title);
		}
        
        // Blank end slot for the head-image strip; the count, the strip click check and every
        // return path assume it is the last element.
        Contact contact = new Contact();
		contact.setId("0");
		selectList.add(contact);
        
		selectAdapter = new HeadimgSelectAdapter(this,selectList);
        selectListView.setAdapter(selectAdapter);
        
		showCount();
        setListener();
        getData();
	}
	
	
	public void showCount() {
		// One is subtracted for the placeholder; two picked groups give size 3 and the label
		// "OK(2)".
		countBtn.setText(getString(R.string.ok)+"("+(selectList.size()-1)+")");
	}




	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_button:
			// Drops the placeholder so the returned list holds only real picks.
			selectList.remove(selectList.size() - 1);//最后一个头像置空
			Intent intent = new Intent();
			intent.putExtra("selects", selectList);
			setResult(RESULT_CANCELED, intent);
			finish();
			break;
		case R.id.count_button:
			// Size 1 means only the placeholder is left, so confirming is refused with a toast and
			// the activity stays open.
			if(selectList.size() == 1){
				showToast(getString(R.string.please_select));
				break;
			}
			selectList.remove(selectList.size() - 1);//最后一个头像置空
			Intent it = new Intent();
			it.putExtra("selects", selectList);
			setResult(RESULT_OK, it);
			finish();
			break;
		case R.id.search_cancel_button:
			searchEdt.setText("");
			break;
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 limits this to the first press of a held back key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			selectList.remove(selectList.size() - 1);//最后一个头像置空
			Intent it = new Intent();
			it.putExtra("selects", selectList);
			setResult(RESULT_CANCELED, it);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void setListener(){
		
		selectAdapter.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps on the placeholder slot are ignored. Otherwise the group is unflagged in
				// both display lists, removed from selectList, and the strip is redrawn by setting
				// its adapter again.
				if(position!=selectList.size()-1){//最后一个为空时，不能点击
					Contact contact = selectList.get(position);
					unselectFormList(contact);
					adapter.notifyDataSetChanged();
					search_adapter.notifyDataSetChanged();
					selectList.remove(contact);
					selectListView.setAdapter(selectAdapter);
					showCount();
				}
			}
		});
		//确定按钮
		countBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		//取消搜索按钮
		cancelBtn.setOnClickListener(this);
		
		//搜索框输入响应
		searchEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The query is upper-cased. If PinYinUtils treats it as pinyin, it is matched
				// against each group's sortKey (head letters set in getData), otherwise against
				// the name. search_list is rebuilt from scratch on every change, and an empty
				// query switches back to the full adapter.
				String condition=s.toString().toUpperCase();
				if(!TextUtils.isEmpty(condition)){
					cancelBtn.setVisibility(View.VISIBLE);
					
					boolean pinyin=PinYinUtils.isPinYin(condition);
					search_list.clear();
					for(Contact temp:list){
						if(pinyin){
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
				}else{
					cancelBtn.setVisibility(View.INVISIBLE);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		//搜索框焦点变化响应
		searchEdt.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
			}
		});
		
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				return false;
			}
		});
		//列表项点击切换选中状态
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				int position=arg2-HEADER_VIEW_COUNT;
				// The cancel button is visible exactly while the search text is non-empty, so it
				// shows whether the view is backed by search_list or list.
				if(cancelBtn.getVisibility()==View.VISIBLE){
					if(position>=0 && position<search_list.size()){
						Contact contact=search_list.get(position);
						// In single mode, unselectAll clears every flag, including this contact's,
						// before the toggle. So tapping a group that is already picked selects it
						// again rather than dropping it, and selectList ends up as [that group,
						// placeholder].
						if((type&TYPE_SINGLE)>0){
							unselectAll();
						}
						contact.setSelected(contact.isSelected()?false:true);
						if(contact.isSelected()){
							addToSelectList(contact);
						}else{
							removeFormSelectList(contact);
						}
						
						search_adapter.notifyDataSetChanged();
						selectListView.setAdapter(selectAdapter);
						showCount();
					}
				}else{
					if(position>=0 && position<list.size()){
						Contact contact=list.get(position);
						if((type&TYPE_SINGLE)>0){
							unselectAll();
						}
						contact.setSelected(contact.isSelected()?false:true);
						if(contact.isSelected()){
							addToSelectList(contact);
						}else{
							removeFormSelectList(contact);
						}
						
						adapter.notifyDataSetChanged();
						selectListView.setAdapter(selectAdapter);
						showCount();
					}
				}
			}
		});
		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				// More data is requested only when no request is in flight and totalCount exceeds
				// start. The end is detected when the footer is the last visible item; if
				// getPositionForView throws, that counts as not at the end.
				if(!isRequesting && totalCount>start){
					boolean scrollEnd = false;
		            try {  
		                if(view.getPositionForView(loadMoreView) == view.getLastVisiblePosition()){  
		                    scrollEnd = true;
		                }
		            } catch (Exception e) {
		            	e.printStackTrace();
		                scrollEnd = false;
		            }
		            
					if(scrollEnd){
						foot_more.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);
						getData();
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		
		//下拉刷新
		listView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh clears the list and resets the row window before loading. When offline
				// it posts 1000, so the footer and refresh header still get reset.
				if(!isRequesting){
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if(NetworkUtils.isNetworkConnected(getApplicationContext())){
						list.clear();
						adapter.notifyDataSetChanged();
						start=0;
						end=start+ROW_COUNT-1;
						getData();
					}else{
						myHandler.sendEmptyMessage(1000);
					}
				}
			}
		});
		
		listView.setItemsCanFocus(true);
	}
	
	@Override
	protected void onDestroy() {
		windowManager.removeView(indexText);
		super.onDestroy();
	}
	
	private void getData(){
		if(NetworkUtils.isNetworkConnected(getApplicationContext())){
			isRequesting=true;
			// Armed before the thread starts; any message handled by myHandler cancels it.
			myHandler.postDelayed(timeout, 30000L);
			new Thread(){
				public void run() {
					super.run();
					
					// Defaults to 1004 with a "cannot connect" text, so a null response or a code
					// other than 2 ends up as 1004 without further checks.
					Message msg=new Message();
					msg.what=1004;
					msg.obj=getString(R.string.cannot_connection_server);
					
					getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
					try {
						Thread.sleep(100);
						String result=HttpMessageService.getGroupList(Config.getUserId(context), Config.getUserId(context));

						if(result!=null){
							JSONObject obj=new JSONObject(result);
							int flag=obj.getInt("code");
							// Code 2 is the only success value. Each group becomes a Contact of
							// type 1, and it is pre-flagged if selectList already holds the same
							// id and type, so groups picked earlier show as checked.
							if(flag==2){
								JSONArray resArray=obj.getJSONObject("result").getJSONArray("groupList");
								JSONObject resObj;
								List<Contact> newList=new ArrayList<Contact>();
								for(int i=0;i<resArray.length();i++){
									resObj=resArray.getJSONObject(i);
									Contact data=new Contact();
									data.setId(resObj.getString("group_id"));
									data.setName(resObj.getString("group_name"));
									data.setImg(resObj.getString("img_url"));
									data.setType(1);
									if(isSelect(data)){
										data.setSelected(true);
									}
									newList.add(data);
								}
								start=end+1;
								end+=ROW_COUNT;
								for(Contact temp:newList){
									temp.setSortKey(PinYinUtils.getPinYinHeadChar(temp.getName()));
								}
								// Ordering comes from Contact's own compareTo, after each sortKey
								// is filled from the name's head letters.
								Collections.sort(newList);
								msg.obj=newList;
								msg.what=1003;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj=e;
						msg.what=1002;
					}
					// After a timeout has been handled, isRequesting is false, so a late reply is
					// dropped instead of overwriting the timeout state.
					if(isRequesting)
						myHandler.sendMessage(msg);
				};
			}.start();
		}else{
			myHandler.sendEmptyMessage(1000);
		}
		
	}
	
	private void showToast(String text){
		// Toasts are suppressed while the activity is not resumed.
		if(isResume)
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			myHandler.removeCallbacks(timeout);
			switch (msg.what) {
			case 1002:// 获取群组列表异常
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				
				// For 1002, msg.obj holds the exception caught on the worker thread.
				showToast(getString(R.string.contection_excption)+((Exception)msg.obj).getMessage());
				break;
				
			case 1000:// 无网络连接
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
				
			case 1004:// 获取群组列表未成功
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if(msg.obj!=null){
					showToast((String)msg.obj);
				}
				break;
				
			case 1001:// 获取群组列表超时
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The toast shows only while a request is still marked in flight.
				if(isRequesting)
					showToast(getString(R.string.connection_timeout));
				break;
				
			case 1003:// 获取群组列表成功
				// Replaces the list instead of appending, so each load shows only the latest
				// response.
				list.clear();
				list.addAll((List<Contact>) msg.obj);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				break;
			}
			// The message that carries the timeout runnable has a callback. For it,
			// super.dispatchMessage runs the runnable, which queues 1001, and the flag stays set.
			// The queued 1001 then shows its toast and clears the flag. Coded messages have no
			// callback, so each one ends the request.
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};
	@Override
	public void onResume() {
		isResume=true;
		super.onResume();
	}
	@Override
	public void onPause() {
		isResume=false;
		super.onPause();
	}
	
	/**
	 * Runs on the main thread through postDelayed and only queues code 1001; the handler does the
	 * UI reset.
	 */
	private final Runnable timeout=new Runnable() {
		@Override
		public void run() {
			Message msg;
			msg=new Message();
			msg.what=1001;
			myHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Groups match on both id and type, so the same id under another type counts as a different
	 * entry.
	 */
	private boolean isSelect(Contact contact){
		for(Contact temp:selectList){
			if(temp.getId().equals(contact.getId()) && temp.getType()==contact.getType()){
				return true;
			}
		}
		return false;
	}
	
	//加入到列表中
		private void addToSelectList(Contact contact){
			for(Contact temp:selectList){
				if(temp.getId().equals(contact.getId()) && temp.getType()==contact.getType()){
					return;
				}
			}
			// Duplicates are skipped. A new pick goes before the placeholder, so [A, blank] plus B
			// becomes [A, B, blank].
			selectList.add(selectList.size()-1,contact);//插在空白的之前
		}
		
		private void setListSelect(Contact contact){
			for(Contact temp:list){
				if(temp.getId().equals(contact.getId()) && temp.getType()==contact.getType()){
					temp.setSelected(true);
				}
			}
		}
		
		//从已选择列表中移除
		private void removeFormSelectList(Contact contact){
			// Only the first match is removed. The break is needed because continuing a for-each
			// loop after removing from the list would throw ConcurrentModificationException.
			for(Contact temp:selectList){
				if(temp.getId().equals(contact.getId()) && temp.getType()==contact.getType()){
					selectList.remove(temp);
					break;
				}
			}
		}
		
		//从显示列表中设置为未选中状态
		private void unselectFormList(Contact contact){
			// Both lists are walked because search_list is filled from list's entries, and either
			// one may be on screen when the strip entry is tapped.
			for(Contact temp:list){
				if(temp.getId().equals(contact.getId()) && temp.getType()==contact.getType()){
					temp.setSelected(false);
					break;
				}
			}
			
			for(Contact temp:search_list){
				if(temp.getId().equals(contact.getId()) && temp.getType()==contact.getType()){
					temp.setSelected(false);
					break;
				}
			}
		}
		
		//全部设置为未选中状态，并清空已选择列表
		private void unselectAll(){
			for(Contact temp:list){
				temp.setSelected(false);
			}
			
			for(Contact temp:search_list){
				temp.setSelected(false);
			}
			
			// Resets selectList to just the placeholder, so the strip and count show no picks.
			selectList.clear();
			Contact temp0=new Contact();
			temp0.setId("0");//空白代表结尾
			selectList.add(temp0);
		}
		
		public static void jump(Activity activity,ArrayList<Contact> selects,String title,int type){
	        Intent it = new Intent(activity, ContactSelectMyGroupActivity.class);
	        it.putExtra("selects", selects);
	        it.putExtra("title", title);
	        it.putExtra("type", type);
	        // Results come back under request code 6 with the picked groups in the "selects"
	        // extra, for both RESULT_OK and RESULT_CANCELED.
	        activity.startActivityForResult(it, 6);
	    }

}
