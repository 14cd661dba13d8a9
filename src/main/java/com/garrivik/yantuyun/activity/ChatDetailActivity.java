/*
 * Shows the details of a chat session passed in the launching intent: a member grid, the session
 * name, image and member count, and two switches for the session's top and show flags. From this
 * screen the user can add or remove members, turn a one-to-one chat into a new group, or leave or
 * delete the session. Members are built locally for type 0 sessions and fetched over HTTP on a
 * worker thread otherwise, then handed to the main thread through myHandler. Create, add, remove
 * and exit requests report through defaultHandler instead. Each request sets isRequesting and
 * posts a 20-second timeout. Session changes are written to SessionDB and returned to the caller
 * when isModify is set.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.PersonAdapter;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.bean.Contact;
import com.garrivik.bean.Session;
import com.garrivik.db.SessionDB;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.InputDialog;
import com.garrivik.widget.Switch;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天详情
 */
@Deprecated
public class ChatDetailActivity extends BaseActivity implements OnClickListener {

    protected static final String TAG = ChatDetailActivity.class.getSimpleName();

    private LinearLayout layout01;
    private LinearLayout layout02;
    private LinearLayout layout03;
    private Button bottomBtn;
    private Button backBtn;
    private ImageView img;
    private TextView name;
    private TextView count;
    private PersonAdapter adapter;
    private GridView gridView;
    
    /**
     * The loading footer and the scroll content swap visibility: content stays hidden until a 1003
     * message arrives, while the footer doubles as a tap-to-retry control after a failure.
     */
    private View loadingLayout;
    private TextView loadingTextView;
    private ProgressBar loadingProgressBar;
    private View contentLayout;

    private String userId;
    private String userName;
    private String userImg;
    /**
     * Members shown in the grid, always followed by two placeholder entries labelled add and
     * remove once data has loaded, so real members number list.size() - 2.
     */
    private List<Contact> list = new ArrayList<Contact>();
    private Session session;
    private Switch switch03;
    private Switch switch04;
    /**
     * Set on the main thread before a request starts and read by the worker thread before it posts
     * its result; once a timeout clears it, a late result is dropped instead of delivered.
     */
    private boolean isRequesting = false;
    private Controller controller;
    /**
     * Round-cornered image options for the session image, with ic_group shown while loading, for
     * an empty URI and on failure; the 48dp radius is converted to pixels for the displayer.
     */
    private DisplayImageOptions options;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Set whenever the session changes on this screen; on leaving, a true value saves the session
     * and returns it to the caller with RESULT_OK.
     */
    private boolean isModify = false;
    private ProgressDialog dialog;
    
    /**
     * Success codes handled only by defaultHandler; they sit apart from the 1000 to 1004 status
     * codes used by both handlers.
     */
    private static final int MSG_CREATE_SUCCESS = 1;
    private static final int MSG_ADD_SUCCESS = 2;
    private static final int MSG_REMOVE_SUCCESS = 3;
    private static final int MSG_EXIT_SUCCESS = 4;
    SessionDB recentDB;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_detail);
        CommonApp.getInstance().addActivity(this);
        // The launching intent must carry a Session under "session"; every later step reads its
        // type, sid and flags.
        session = (Session) getIntent().getExtras().getSerializable("session");
        controller = Controller.getController(this);
        userId = getSharedPreferences("config",MODE_PRIVATE).getString("userid", "");
        userName = getSharedPreferences("config",MODE_PRIVATE).getString("nickname", "");
        userImg = getSharedPreferences("config",MODE_PRIVATE).getString("headimg", "");
        recentDB = new SessionDB(getApplicationContext());
         options = new DisplayImageOptions.Builder()
		                .showStubImage(R.drawable.ic_group)   
		                .displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(this, 48)))
		                .showImageForEmptyUri(R.drawable.ic_group)
		                .showImageOnFail(R.drawable.ic_group)
		                .cacheInMemory()
		                .cacheOnDisc()
		                .build();
        // Order matters: views must exist before the adapter is attached to gridView, and
        // listeners are attached before getData so the retry footer and the grid respond once data
        // arrives.
        initViews();
        setAdapter();
        setListener();
        getData();
    }


    private void setAdapter() {
        // The adapter shares the same list instance, so later changes to list only need
        // notifyDataSetChanged to show up.
        adapter = new PersonAdapter(this, list,session);
        gridView.setAdapter(adapter); 
    }

    private void initViews() {
        contentLayout = findViewById(R.id.scrollView);
        loadingLayout = findViewById(R.id.loading_layout);
        loadingTextView = (TextView)loadingLayout.findViewById(R.id.listview_foot_more);
        loadingProgressBar = (ProgressBar)loadingLayout.findViewById(R.id.listview_foot_progress);
        contentLayout.setVisibility(View.GONE);
        
        gridView = (GridView) findViewById(R.id.gridView);
        bottomBtn = (Button) findViewById(R.id.bottom_button);
        backBtn = (Button)findViewById(R.id.back_button);
        layout01 = (LinearLayout) findViewById(R.id.layout01);
        layout02 = (LinearLayout) findViewById(R.id.layout02);
        layout03 = (LinearLayout) findViewById(R.id.layout03);
        
        img = (ImageView) findViewById(R.id.img);
        name = (TextView) findViewById(R.id.name);
        count = (TextView) findViewById(R.id.count);
        
        switch03 = (Switch) findViewById(R.id.switch03);
        // The switches get their initial state here, before setListener attaches the change
        // listeners, so this setup does not write to the database or set isModify.
        switch03.setChecked(session.getTop()==1);
        
        switch04= (Switch) findViewById(R.id.switch04);
        switch04.setChecked(session.getShow() == 1);
    }

    private void setListener() {
        layout01.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        loadingTextView.setOnClickListener(this);
        bottomBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        
        gridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // In remove mode a tap removes the tapped member only when the rules below allow
                // it: nobody removes themselves, only an admin or the member's own inviter may
                // remove them, and a member whose admin flag is 1 is never removed.
                if (adapter.isCanRemove()) {
                    
                    if (userId.equals(list.get(position).getId())) {
                        toast(getString(R.string.cannot_remove_self));
                        
                    } else {
                        if (isAdmin() || userId.equals(list.get(position).getInviter())) {
                            
                            if (list.get(position).getAdmin() == 1) {
                                toast(getString(R.string.not_allow_remove));
                                
                            } else {
                                doRemove(list.get(position));
                            }
                        } else {
                            toast(getString(R.string.not_allow_remove));
                        }
                     
                    }
                } else {
                    // the last two items are the "remove" and "add" buttons
                    if (position == list.size() - 1) {
                        adapter.setCanRemove(true);
                    } else if (position == list.size() - 2) {
                        ArrayList<Contact> selects = new ArrayList<Contact>();
                        ContactSelectActivity.jump(ChatDetailActivity.this, selects, getString(R.string.adding_group_member),2);
                 
                    } else {
                        controller.goUserDetailActivity(ChatDetailActivity.this, list.get(position));
                    }
                }
            }
        });
        gridView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A finger lifted over empty grid space, where pointToPosition returns -1, leaves
                // remove mode and consumes the event; lifts over a tile fall through to the item
                // click handler.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    int position = gridView.pointToPosition(
                            (int) event.getX(), (int) event.getY());
                    if (position == -1) {
                        adapter.setCanRemove(false);
                        return true;
                    }
                }
                return false;
            }
        });
        
        // Tapping this area also leaves remove mode.
        layout02.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                adapter.setCanRemove(false);
            }
        });
        
        switch03.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle stores 1 or 0 on the session and writes it to SessionDB right away;
                // isModify then makes leaving the screen return the changed session.
                if(isChecked){
                	session.setTop(1);
                }else{
                	session.setTop(0);
                }
                recentDB.update(session);
                isModify = true;
            }
        });
        
        switch04.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               if(isChecked){
                session.setShow(1);
              }else{
              session.setShow(0);
                }
                recentDB.update(session);
                isModify = true;
            }
        });
    }

    /**
     * Returns true only when the current user appears in list with the admin flag set to 1; before
     * data loads, or if the user is not listed, it returns false.
     */
    private boolean isAdmin() {
        for (Contact temp : list) {
            if (userId.equals(temp.getId())) {
                if (temp.getAdmin() == 1) {
                    return true;
                }
            }
        }
        return false;
    }
   
    /**
     * Fills the header from session. Type 0 sessions hide the group info entry and relabel the
     * bottom button as deleting the session. The count leaves out the two placeholders: a list of
     * five entries shows 3 followed by the ren string.
     */
    private void dataToView(){
        name.setText(session.getName());
        if (session.getType() == 0) {
            layout01.setVisibility(View.GONE);
            bottomBtn.setText(getString(R.string.delete_session));
        } else {
            session.getType();
        }
        
        count.setText((list.size()-2) + getString(R.string.ren));
        // With an empty image name the ImageView keeps whatever the layout gives it.
        if (!TextUtils.isEmpty(session.getImg())) {
			imageLoader.displayImage("http://files.example/" + session.getImg(),
					img, options);
		}
    }
    
    /**
     * Called after an add or remove changes list; uses the same size - 2 rule as dataToView.
     */
    private void showCount(){
         count.setText((list.size()-2) + getString(R.string.ren));
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Only the first back press event acts, not key repeats; like the back button, it saves a
      // modified session and sets it as the result before finishing.
      if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
        if(isModify) {
        	recentDB.save(session);
            Intent resultIntent = new Intent();
            resultIntent.putExtra("session", session);
            setResult(Activity.RESULT_OK, resultIntent);
        }
        this.finish();
      }
      return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
            	if(isModify) {
            		recentDB.save(session);	
            		Intent resultIntent = new Intent();
            		resultIntent.putExtra("session", session);
            		setResult(Activity.RESULT_OK, resultIntent);
            	}
                finish();
                break;
            case R.id.layout01:
                controller.goModifyGroupInfoActivityActivity(this,session);
                break;
            case R.id.bottom_button:
                showExitGroupChatDialog();
                break;
            // The footer retries loading only while no request is in flight, switching its text
            // back to loading and showing the spinner.
            case R.id.listview_foot_more:
                if (!isRequesting) {
                    loadingTextView.setText(R.string.loading);
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    getData();
                }
                break;
        }
    }

    /**
     * Type 0 sessions have no server-side membership, so the list is built here as self, the other
     * party, then the add and remove placeholders, and a 1003 message with no payload tells
     * myHandler to render it as is. Other types load members from the server; without a network
     * connection a 1000 message is sent at once.
     */
    private void getData() {
        if (session.getType() == 0) {
            Contact self = new Contact();
            self.setName(userName);
            self.setId(userId);
            self.setImg(userImg);
            list.add(self);

            Contact other = new Contact();
            other.setName(session.getName());
            other.setId(session.getSid());
            other.setImg(session.getImg());
            list.add(other);

            Contact add = new Contact();
            add.setName(getString(R.string.add));
            list.add(add);

            Contact remove = new Contact();
            remove.setName(getString(R.string.remove));
            list.add(remove);
            
            myHandler.obtainMessage(1003).sendToTarget();
        } else {
            if (NetworkUtils.isNetworkConnected(this)) {
                isRequesting = true;
                // If no reply arrives within 20 seconds, timeout sends 1001 through myHandler,
                // which clears isRequesting so this worker's later result is dropped.
                myHandler.postDelayed(timeout, 20 * 1000);
                new Thread() {

                    public void run() {
                        super.run();
                        // The message defaults to 1004 with a cannot-connect text, so a null
                        // response from the server ends up as that toast.
                        Message msg = new Message();
                        msg.what = 1004;
                        msg.obj = getString(R.string.cannot_connection_server);
                        final List<Contact> members = new ArrayList<Contact>();
                        try{
                            sleep(100);
                            String result = HttpMessageService.getGroupUser(Config.getUserId(context),
                                    Config.getUserId(context),
                                    session.getSid());
                            if(result != null) {
                               JSONObject obj = new JSONObject(result);
                                // Only code 2 counts as success; any other code sends the server's
                                // desc text as a 1004 message.
                                if(obj.getInt("code") == 2) {
                                    JSONArray group_detail = obj.getJSONObject("result").getJSONArray("group_detail");
                                    // The first group_detail entry refreshes the session's name
                                    // and image; isModify makes sure the caller receives the
                                    // updated session.
                                    if(group_detail.length() > 0) {
                                    	JSONObject resObj = group_detail.getJSONObject(0);
                                    	session.setName(resObj.getString("group_name"));
                                        session.setImg(resObj.getString("img_url"));
                                        isModify = true;
                                    }
                                 
                                    JSONArray resArray = obj.getJSONObject("result").getJSONArray("data");
                                    for(int i = 0;i < resArray.length();i++) {
                                        JSONObject resObj = resArray.getJSONObject(i);
                                        Contact data = new Contact();
                                        data.setId(resObj.getString("ID"));
                                        data.setInviter(resObj.getString("inviteId"));
                                        data.setName(resObj.getString("name"));
                                        data.setImg(resObj.getString("imgurl"));
                                        data.setAdmin(resObj.getInt("isHarmast"));
                                        members.add(data);
                                    }
                                    
                                    // The placeholders are appended after the real members so that
                                    // the grid's last two positions stay add and then remove.
                                    Contact add = new Contact();
                                    add.setName(getString(R.string.add));
                                    members.add(add);

                                    Contact remove = new Contact();
                                    remove.setName(getString(R.string.remove));
                                    members.add(remove);
                                    
                                    msg.what = 1003;
                                    msg.obj = members;
                                    
                                } else {
                                    msg.obj = obj.getString("desc");
                                }
                            }
                        } catch(Exception e){
                            e.printStackTrace();
                            // Parse or network errors become 1002 carrying the exception, whose
                            // message myHandler appends to its toast.
                            msg.obj = e;
                            msg.what = 1002;
                        }
                        if (isRequesting) {
                            myHandler.sendMessage(msg);
                        }
                    }
                }.start();
            } else {
                myHandler.sendEmptyMessage(1000);
            }
        }
    }
  private void showToast(String message){
  	 Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 12 returns an edited session from the group info screen; request code 6
        // returns the contacts selected for adding.
        switch (requestCode) {
            case 12:
                if(resultCode == RESULT_OK) {
                    session = (Session) data.getSerializableExtra("session");
                    dataToView();
                    isModify = true;
                }
                break;
            case 6:
                if(resultCode == RESULT_OK) {
                    @SuppressWarnings("unchecked")
                    ArrayList<Contact> tempList = (ArrayList<Contact>) data.getSerializableExtra("selects");
                    // Walks backwards so removing an entry does not shift those not yet checked;
                    // every selected contact whose id already appears in list is dropped.
                    for(int i = tempList.size() - 1;i >= 0;i--) {
                        for(Contact item : list) {
                            if(tempList.get(i).getId().equals(item.getId())) {
                                tempList.remove(i);
                                break;
                            }
                        }
                    }
                    
                    // In a one-to-one session the selection starts a new group: the other party,
                    // list entry 1, is inserted at index 1 so that person joins too. For example a
                    // selection of [C] becomes [C, other]. The else branch guarantees at least one
                    // entry, so index 1 is always valid.
                    if (session.getType() == 0) {
                        if (tempList.size() == 0) {
                            showToast(getString(R.string.not_create_group));
                            
                        } else {
                            tempList.add(1, list.get(1));
                            showInputGroupNameDialog(tempList);
                        }
                        
                    } else if (session.getType() == 1) {
                        if (tempList.size() == 0) {
                            showToast(getString(R.string.added_group));
                            
                        } else {
                            doAddMember(tempList);
                        }
                    }
                    
                    
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Creates a group with the given contacts and name on a worker thread, reporting through
     * defaultHandler; on success session is replaced by the new group's session.
     */
    private void doCreateGroup(final ArrayList<Contact> tempList, final String name) {
        if (NetworkUtils.isNetworkConnected(this)) {
            getDefaultProgressDialog(getString(R.string.creating_group), false);
            isRequesting = true;
            defaultHandler.postDelayed(defaultTimeout, 20 * 1000);
            new Thread() {

                public void run() {
                    super.run();
                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = getString(R.string.cannot_connection_server);
                    try{
                        sleep(1000);
                        ArrayList<String> ids = new ArrayList<String>();
                        // Fallback group name: the user's nickname followed by each member's name,
                        // joined with the fen_hao string, for example userName, separator, A,
                        // separator, B; a non-empty name argument replaces it.
                        String tempName = userName;
                        for (Contact temp : tempList) {
                            ids.add(temp.getId());
                            tempName += getString(R.string.fen_hao) + temp.getName();
                        }
                        if (!TextUtils.isEmpty(name)) {
                            tempName = name;
                            
                        }
                        String result = HttpMessageService.createGroup(Config.getUserId(context),
                                Config.getUserId(context),
                                ids, tempName);
                        if(result != null) {
                            JSONObject obj = new JSONObject(result);
                            if(obj.getInt("code") == 2) {
                                // A createGroup value of 1 marks success; the group's session row
                                // is reused if one already exists for this user and group id,
                                // otherwise a new type 1 session is inserted with no unread
                                // messages.
                                if (obj.getJSONObject("result").getInt("createGroup") == 1) {
                                    String groupId = obj.getJSONObject("result").getString("groupId");
                                    SessionDB recentDB = new SessionDB(ChatDetailActivity.this.getApplicationContext());
                                    session = recentDB.get(userId, groupId, 1);
                                    if(session == null) {
                                        session = new Session();
                                        session.setUid(userId);
                                        session.setSid(groupId);
                                        session.setType(1);
                                        session.setTime(System.currentTimeMillis());
                                        session.setUnread(0);
                                        session.setName(tempName);
                                        recentDB.insert(session);
                                    }
                                    msg.what = MSG_CREATE_SUCCESS;
                                } else {
                                    msg.obj = getString(R.string.create_failure);
                                }
                            } else {
                                msg.obj = obj.getString("desc");
                            }
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                        msg.obj = e;
                        msg.what = 1002;
                    }
                    if (isRequesting) {
                        defaultHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            defaultHandler.sendEmptyMessage(1000);
        }
    }
    
    /**
     * Sends the chosen contact ids to the server and, on code 2, inserts the contacts into list
     * before the two placeholders. For example [A, B, add, remove] with C added becomes [A, B, C,
     * add, remove].
     */
    private void doAddMember(final ArrayList<Contact> tempList) {
        if (NetworkUtils.isNetworkConnected(this)) {
            getDefaultProgressDialog(getString(R.string.adding_members), false);
            isRequesting = true;
            defaultHandler.postDelayed(defaultTimeout, 20 * 1000);
            new Thread() {

                public void run() {
                    super.run();
                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = getString(R.string.cannot_connection_server);
                    try{
                        sleep(1000);
                        ArrayList<String> ids = new ArrayList<String>();
                        for (Contact temp : tempList) {
                            ids.add(temp.getId());
                        }
                        String result = HttpMessageService.addUserToGroup(Config.getUserId(context),
                                Config.getUserId(context),
                                session.getSid(), ids);
                        if(result != null) {
                            JSONObject obj = new JSONObject(result);
                            if(obj.getInt("code") == 2) {
                                msg.what = MSG_ADD_SUCCESS;
                                list.addAll(list.size() - 2, tempList);  
                            } else {
                                msg.obj = obj.getString("desc");
                            }
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                        msg.obj = e;
                        msg.what = 1002;
                    }
                    if (isRequesting) {
                        defaultHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            defaultHandler.sendEmptyMessage(1000);
        }
    }
    
    /**
     * Asks the server to remove one member from the group; when exitConsult is 1 the member is
     * taken out of list and defaultHandler refreshes the grid and count.
     */
    private void doRemove(final Contact contact) {
        if (NetworkUtils.isNetworkConnected(this)) {
            getDefaultProgressDialog(getString(R.string.removing), false);
            isRequesting = true;
            defaultHandler.postDelayed(defaultTimeout, 20 * 1000);
            new Thread() {

                public void run() {
                    super.run();
                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = getString(R.string.cannot_connection_server);
                    try{
                        sleep(1000);
                        String result = HttpMessageService.exitGroup(Config.getUserId(context),
                                Config.getUserId(context),
                                session.getSid(), contact.getId(),2);
                        if(result != null) {
                            JSONObject obj = new JSONObject(result);
                            if(obj.getInt("code") == 2) {
                                if (obj.getJSONObject("result").getInt("exitConsult") == 1) {
                                    msg.what = MSG_REMOVE_SUCCESS; 
                                    list.remove(contact);
                                } else {
                                    msg.obj = getString(R.string.remove_failure);
                                }
                                
                            } else {
                                msg.obj = obj.getString("desc");
                            }
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                        msg.obj = e;
                        msg.what = 1002;
                    }
                    if (isRequesting) {
                        defaultHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            defaultHandler.sendEmptyMessage(1000);
        }
    }
    
    /**
     * Leaves the group, or deletes a one-to-one session, then removes the session row from
     * SessionDB on success so the main screen no longer lists it.
     */
    private void doExitGroupChat() {
        if (NetworkUtils.isNetworkConnected(this)) {
            if (session.getType() == 0) {
                getDefaultProgressDialog(getString(R.string.deleting_session), false);
                
            } else {
                getDefaultProgressDialog(getString(R.string.exiting_group_chat), false);
            }
            
            
            isRequesting = true;
            defaultHandler.postDelayed(defaultTimeout, 20 * 1000);
            new Thread() {

                public void run() {
                    super.run();
                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = getString(R.string.cannot_connection_server);
                    try{
                        sleep(1000);
                        String result;
                        // One-to-one sessions make no server call; a fixed success reply goes
                        // through the same parsing path. exitConsult is the string "1" there,
                        // which org.json's getInt still reads as 1.
                        if (session.getType() == 0) {
                            result = "{\"code\":2,\"result\":{\"exitConsult\":\"1\"}}";
                            
                        } else {
                            result = HttpMessageService.exitGroup(Config.getUserId(context),
                                    Config.getUserId(context),
                                    session.getSid(), userId,1);
                        }
                        
                        if(result != null) {
                            JSONObject obj = new JSONObject(result);
                            if(obj.getInt("code") == 2) {
                                if (obj.getJSONObject("result").getInt("exitConsult") == 1) {
                                    msg.what = MSG_EXIT_SUCCESS;
                                    SessionDB recentDB = new SessionDB(ChatDetailActivity.this.getApplicationContext());
                                    recentDB.delete(userId, session.getSid(), session.getType());
                                } else {
                                    msg.obj = getString(R.string.exit_group_chat_failue);
                                }
                            } else {
                                msg.obj = obj.getString("desc");
                            }
                        }
                    } catch(Exception e){
                        e.printStackTrace();
                        msg.obj = e;
                        msg.what = 1002;
                    }
                    if (isRequesting) {
                        defaultHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            defaultHandler.sendEmptyMessage(1000);
        }
    }

    /**
     * Replaces the dialog field with a new, shown dialog; a cancel stops the pending
     * defaultTimeout. Each caller here passes false, so back presses do not cancel it.
     */
    private void getDefaultProgressDialog(String msg,boolean cancelable) {
        dialog  = new ProgressDialog(this);
        dialog.setMessage(msg);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                defaultHandler.removeCallbacks(defaultTimeout);
            }
        });
        dialog.show();
    }
    
    /**
     * Returns whether a dialog was open; the field is cleared so a second call does nothing.
     */
    private boolean dismissProgressDialog() {
        boolean dismissed = false;
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
            dismissed = true;
        }
        return dismissed;
    }
    
    /**
     * Asks for a name before creating a group from a one-to-one chat. The positive button
     * dismisses the dialog and calls doCreateGroup only for a non-empty name; an empty name gets a
     * toast instead.
     */
    private void showInputGroupNameDialog(final ArrayList<Contact> tempList) {
        InputDialog.Builder builder = new InputDialog.Builder(this);
        builder.setTitle(R.string.create_group);
        builder.setHitMessage(R.string.please_input_group_name);
        builder.setNegativeButton(R.string.cancel,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                     
                    }
                });
        builder.setPositiveButton(R.string.ok,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String name = ((InputDialog)dialog).getInput();
                        if (TextUtils.isEmpty(name)) {
                            toast(getString(R.string.group_name_cannot_is_null));
                        } else {
                            dialog.dismiss();
                            doCreateGroup(tempList, name);
                        }
                    }
                });
        builder.show();
    }
    
    /**
     * Asks for confirmation before doExitGroupChat, with wording chosen by session type: deleting
     * a one-to-one session or leaving a group chat.
     */
    private void showExitGroupChatDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.tip);
       if (session.getType() == 0) {
            builder.setMessage(R.string.determine_delete_session);
        } else {
            builder.setMessage(R.string.determine_exit_group_chat);
        }
        
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doExitGroupChat();
                    }
                });
        builder.show();
    }
    
    // message codes: 1000 no network, 1001 timeout, 1002 exception,
    // 1003 data loaded, 1004 error message in msg.obj
    private final Handler myHandler = new Handler() {
        // dispatchMessage is overridden rather than handleMessage, so this switch also runs for
        // posted runnables such as timeout. Those carry what 0 and match no case, but they still
        // cancel the pending timeout; they leave isRequesting set.
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // Any dispatched message cancels the pending timeout, so a result that arrives first
            // stops the 1001 from being sent.
            removeCallbacks(timeout);
            
            // Each failure code resets the footer to click to reload so the user can retry through
            // onClick.
            switch (msg.what) {
				case 1000:
				    loadingTextView.setText(R.string.click_reload);
				    loadingProgressBar.setVisibility(View.GONE);
				    showToast(getString(R.string.no_connection));
					break;
                case 1001:
                    loadingTextView.setText(R.string.click_reload);
                    loadingProgressBar.setVisibility(View.GONE);
                    // When the timeout runnable fires, isRequesting is still true, so the timeout
                    // toast shows and the clear at the end then stops the worker's later result.
                    if(isRequesting) {
                        showToast(getString(R.string.connection_timeout));
                    }
                    break;
                case 1002:
                    loadingTextView.setText(R.string.click_reload);
                    loadingProgressBar.setVisibility(View.GONE);
                    showToast(getString(R.string.contection_excption)+((Exception)msg.obj).getMessage());
                    break;
                case 1004:
                    loadingTextView.setText(R.string.click_reload);
                    loadingProgressBar.setVisibility(View.GONE);
                    if (msg.obj != null) {
                        showToast((String)msg.obj);
                    }
                    break;
                case 1003 :
                    // A null payload, as sent for type 0 sessions, keeps the list built in
                    // getData; a member list from the server replaces the current contents.
                    if (msg.obj != null) {
                        @SuppressWarnings("unchecked")
                        List<Contact> members = (List<Contact>) msg.obj;
                        list.clear();
                        list.addAll(members);
                    }
                    dataToView();
                    adapter.notifyDataSetChanged();
                    loadingLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    break;
            }
            // Only real messages end the request; the posted timeout runnable has a callback and
            // must leave isRequesting set for its 1001 message.
            if (msg.getCallback() == null)
                isRequesting = false;
        };
    };
    
    /**
     * Posted with a 20-second delay when a member load starts; it turns the delay into a 1001
     * message on myHandler.
     */
    private final Runnable timeout = new Runnable() {
        
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1001;
            myHandler.sendMessage(msg);
        }
    };
    
    
    /**
     * Handles the create, add, remove and exit requests on the main thread. Codes 1000 to 1004
     * mean the same as in myHandler, and 1 to 4 are the success codes. Every dispatched message,
     * including the posted defaultTimeout runnable, cancels the pending timeout, closes the
     * progress dialog and, unless it is a posted runnable, ends by clearing isRequesting.
     */
    private final Handler defaultHandler = new Handler() {
        // For the timeout runnable, super.dispatchMessage runs it first, which queues the 1001
        // message before the switch below runs.
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            removeCallbacks(defaultTimeout);
            dismissProgressDialog();
            switch (msg.what) {
                case 1000:
                    showToast(getString(R.string.no_connection));
                    break;
                case 1001:
                    // A 1001 toast appears only while a request is still open; the clear at the
                    // end then turns away the worker's late reply.
                    if(isRequesting) {
                        showToast(getString(R.string.connection_timeout));
                    }
                    break;
                case 1002:
                    showToast(getString(R.string.contection_excption)+((Exception)msg.obj).getMessage());
                    break;
                case 1004:
                    if (msg.obj != null) {
                        showToast((String)msg.obj);
                    }
                    break;
                // After a group is created the main screen opens first and then the chat for the
                // new session held in session.
                case MSG_CREATE_SUCCESS:
                    controller.goMainActivity(ChatDetailActivity.this);
                    controller.goChatActivity(ChatDetailActivity.this, session);
                    break;
                // The worker has already changed list, so the grid only needs a refresh and the
                // member count is recomputed.
                case MSG_ADD_SUCCESS:
                    adapter.notifyDataSetChanged();
                    showCount();
                    break;
                case MSG_REMOVE_SUCCESS:
                    adapter.notifyDataSetChanged();
                    showCount();
                    break;
                // The session row was deleted on the worker thread, so only navigation back to the
                // main screen is left.
                case MSG_EXIT_SUCCESS:
                    controller.goMainActivity(ChatDetailActivity.this);
                    break;
                    
            }
            if (msg.getCallback() == null)
                isRequesting = false;
        };
    };
    
    /**
     * Posted with a 20-second delay by each create, add, remove and exit request; it turns the
     * delay into a 1001 message on defaultHandler.
     */
    private final Runnable defaultTimeout = new Runnable() {
        
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1001;
            defaultHandler.sendMessage(msg);
        }
    };
}
