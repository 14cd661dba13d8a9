/*
 * Backs a chat list in which each MessageItem of a shared list becomes a left (incoming) or right
 * (outgoing) row. What the row shows depends on the item's type code: system notice, voice, image,
 * file, a type-10 card, or text with emoticon images. Taps reach one shared click listener, which
 * finds the item through the position stored in the view's tag and branches on the view id; long
 * taps offer a copy menu. Voice playback is tracked by playPosition: a tap stops the previous
 * clip, then plays the local file or downloads it first, and the player's completion callback
 * clears the flag and posts a redraw. removeHeadMsg trims the oldest rows and keeps playPosition
 * aligned with the shifted list.
 */
package com.garrivik.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.Contact;
import com.garrivik.bean.MessageItem;
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.service.Controller;
import com.garrivik.thread.DownloadThread;
import com.garrivik.utils.AppUtils;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.FileUtils;
import com.garrivik.utils.LogUtils;
import com.garrivik.utils.Player;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.ListDialog;
import com.garrivik.yantuyun.Globals;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.ChatActivity;
import com.garrivik.yantuyun.activity.WebviewActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageAdapter extends BaseAdapter implements MediaPlayer.OnCompletionListener{
	/**
	 * Matches a bracketed token with no whitespace, such as "[smile]". Only matches shorter than
	 * eight characters that are also found in the face map become images.
	 */
	public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");
	private final static String TAG = "MessageAdapter";
	/**
	 * Holds the child views found in an inflated chat row, so binding can reach them without
	 * searching the layout again.
	 */
	static class ViewHolder { // 自定义控件集合     
	    public TextView time;     
	    public RelativeLayout timeLayout;     
	    public TextView msg;     
	    public TextView from;
	    public TextView state;
	    public ImageButton error;
	    public ImageView image;
	    public ImageView voice;
	    public ImageView head;
	    public RelativeLayout relativeLayout1;
	    public ImageView fileIcon;
	    public TextView fileName;
	    public TextView fileSize;
	    public TextView fileState;
	    public RelativeLayout sysLayout;
	    public TextView systemmsg;
	    public LinearLayout msgLayout;
	    public TextView extra;
	    public TextView iconMsg;
	    
	}    
	  
	private Activity activity;	
	private Session session;
	private List<MessageItem> mMsgList;//消息列表
	private LayoutInflater mInflater;   
	private Controller controller;
	private Player player;
	private Handler handler;
	private ImageView playIv = null;
	private DisplayImageOptions options;
	private DisplayImageOptions headimgOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * At most one voice download is kept here, because startDownloadVoice cancels the previous one
	 * before storing a new one.
	 */
	private DownloadThread downloadThread = null;
	/**
	 * List index of the voice item now playing or downloading, or -1 when none. It must be shifted
	 * whenever rows ahead of it are removed.
	 */
	private int playPosition = -1;
	/**
	 * 消息处理类
	 * @param activity
	 * @param session
	 * @param list
	 */
	public MessageAdapter(Activity activity, Session session, List<MessageItem> list) {  
		this.activity = activity;
		this.session = session;
		// Bound to the thread that builds the adapter. refresh posts to it so notifyDataSetChanged
		// runs there, even when the player or the download listener triggers it.
		handler = new Handler();
		// The list is kept by reference, so the caller, upDateMsg and removeHeadMsg all change the
		// same list.
		this.mMsgList=list;  
		this.mInflater = LayoutInflater.from(activity);
		controller = Controller.getController(activity);
		player = new Player(activity);
		// The adapter itself receives playback completion, so it can clear the playing flag and
		// redraw.
		player.setOnCompletionListener(this);
		initImageLoader();	
    } 
	
	/**
	 * 去掉头部消息
	 */
	public void removeHeadMsg(){
		Log.i(TAG, "before remove mMsgList.size() = " + mMsgList.size());
		// Trims only when more than 20 items exist, and then removes the oldest 10. For example,
		// 25 items become 15, while 20 items are left as they are.
		if((mMsgList.size() -10) > 10){
			int len = 10;
			for(int i=0;i<len;i++){
				mMsgList.remove(0);
			}
			// A playing row after the removed block shifts down, so playPosition 14 becomes 4. A
			// playing row inside the removed block has no row left, so playback and any download
			// stop.
			if(playPosition >= len){
				playPosition -= len;
			}else if(playPosition != -1){
				player.stopPlay();
				stopDownloadVoice();
				playPosition = -1;
			}
			notifyDataSetChanged();
		}
		Log.i(TAG, "after remove mMsgList.size() = " + mMsgList.size());
	}
	
	public void setMessageList(List<MessageItem> items){
		this.mMsgList = items;
		this.notifyDataSetChanged();
	}
	
	
	/**
	 * Appends at the end, so a new message becomes the last row.
	 */
	public void upDateMsg(MessageItem msg){    
		mMsgList.add(msg);   
		this.notifyDataSetChanged();    
	} 
	     
	@Override   
	public int getCount() {	
		return mMsgList.size();
    }     
	     
	@Override   
    public Object getItem(int position) {    
        return mMsgList.get(position);    
    }     
	    
	@Override   
    public long getItemId(int position) {    
        // Positions double as ids, so an id changes whenever removeHeadMsg shifts the list.
        return position;    
    }    	  
	     
	@Override   
    public View getView(final int position, View convertView, ViewGroup parent) { 	
		// Binds one row. It picks the left or right layout from the item's direction, resets every
		// optional part, then fills in the parts for the item's type.
		final MessageItem item = mMsgList.get(position);
		boolean isComMsg = item.isIncome();//判断消息是否来自对方    
              
        ViewHolder holder = null;   
        if (convertView != null) { 
        	
        	// A recycled view is reused only when it returns a holder under the position-derived
        	// key. Otherwise a new row is inflated with the layout that matches this item's
        	// direction.
        	if(convertView.getTag(2130837941+position) == null) {    
                holder = new ViewHolder();          
                            
                //根据消息类型加载不同的样式 
                if (isComMsg){
                	convertView = mInflater.inflate(R.layout.chat_item_left, null);
                } else {
                    convertView = mInflater.inflate(R.layout.chat_item_right, null);     
                }
                holder.head = (ImageView)convertView.findViewById(R.id.headimg);  
                holder.time = (TextView) convertView.findViewById(R.id.datetime);     
                holder.timeLayout = (RelativeLayout) convertView.findViewById(R.id.time_layout);
                holder.msg = (TextView) convertView.findViewById(R.id.msg);     
                
                holder.from = (TextView) convertView.findViewById(R.id.name);
                holder.state = (TextView) convertView.findViewById(R.id.state);
                holder.error = (ImageButton) convertView.findViewById(R.id.error);
                holder.voice = (ImageView) convertView.findViewById(R.id.voice);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.relativeLayout1 = (RelativeLayout)convertView.findViewById(R.id.relativeLayout1);
                holder.fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
                holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
                holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
                holder.fileState = (TextView) convertView.findViewById(R.id.file_state);
                holder.sysLayout = (RelativeLayout) convertView.findViewById(R.id.sys_layout);
                holder.systemmsg = (TextView) convertView.findViewById(R.id.systemmsg);
                holder.msgLayout = (LinearLayout) convertView.findViewById(R.id.msg_layout);
                holder.extra = (TextView) convertView.findViewById(R.id.extra);
                holder.iconMsg = (TextView) convertView.findViewById(R.id.icon_msg);
                
                convertView.setTag(Integer.valueOf(2130837941+position));  
            } else {    
                    holder = (ViewHolder) convertView.getTag(2130837941+position);    
            } 
        }else {
        	holder=new ViewHolder();            
            
            if(isComMsg){
                convertView = mInflater.inflate(R.layout.chat_item_left, null);     
            }
            else {
                convertView = mInflater.inflate(R.layout.chat_item_right, null);     
            }
            
            holder.head = (ImageView)convertView.findViewById(R.id.headimg);  
            holder.time = (TextView) convertView.findViewById(R.id.datetime);     
            holder.timeLayout = (RelativeLayout) convertView.findViewById(R.id.time_layout);
            holder.msg = (TextView) convertView.findViewById(R.id.msg);     
            
            holder.from = (TextView) convertView.findViewById(R.id.name);
            holder.state = (TextView) convertView.findViewById(R.id.state);
            holder.error = (ImageButton) convertView.findViewById(R.id.error);
            holder.voice = (ImageView) convertView.findViewById(R.id.voice);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.relativeLayout1 = (RelativeLayout)convertView.findViewById(R.id.relativeLayout1);
            holder.fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
            holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
            holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
            holder.fileState = (TextView) convertView.findViewById(R.id.file_state);
            holder.sysLayout = (RelativeLayout) convertView.findViewById(R.id.sys_layout);
            holder.systemmsg = (TextView) convertView.findViewById(R.id.systemmsg);
            holder.msgLayout = (LinearLayout) convertView.findViewById(R.id.msg_layout);
            holder.extra = (TextView) convertView.findViewById(R.id.extra);
            holder.iconMsg = (TextView) convertView.findViewById(R.id.icon_msg);
            
			 convertView.setTag(Integer.valueOf(2130837941+position));
        }
       
    	holder.time.setText(TimeUtils.getChatTime(item.getTime()));
    	// The timestamp header shows on the first row and wherever more than ten minutes passed
    	// since the previous message. For example, 12:00 followed by 12:11 shows it, and 12:00
    	// followed by 12:09 hides it.
    	if(position == 0){
    		holder.timeLayout.setVisibility(View.VISIBLE);
    	}else{
    		if(item.getTime() - mMsgList.get(position-1).getTime() > 10*60*1000){//10分钟以上的聊天
    			holder.timeLayout.setVisibility(View.VISIBLE);
    		}else{
    			holder.timeLayout.setVisibility(View.GONE);
    		}
    	}
		
	    // Type 5 rows show only the system text, with the normal bubble hidden.
	    if (item.getType() == 5){// 系统消息
	    	holder.msgLayout.setVisibility(View.GONE);
	    	holder.sysLayout.setVisibility(View.VISIBLE);
	    	holder.systemmsg.setText(item.getMsg());
	    }else{
	    	holder.msgLayout.setVisibility(View.VISIBLE);
	    	holder.sysLayout.setVisibility(View.GONE);
		    // The placeholder avatar is set first, so a reused row does not keep another message's
		    // avatar.
		    holder.head.setImageResource(R.drawable.ic_personal);
		    
		    if(isComMsg){
	    		holder.from.setText(item.getName());
	    		holder.from.setVisibility(View.VISIBLE);
		    }else{
		    	// Outgoing rows clear the name text instead of hiding the view.
		    	holder.from.setText("");
		    	holder.from.setVisibility(View.VISIBLE);
	    	}
	     	
	        // States 0 and 3 show a warning icon on the error button, and clicking it opens the
	        // resend dialog. State 4 on a voice message shows an unread mark instead.
	        if(item.getState() == 0 || item.getState() == 3) {		//未发送							     	
				holder.error.setImageResource(R.drawable.ic_warn);//重发按钮设置为错误图标
				holder.error.setVisibility(View.VISIBLE);
			} else if(item.getState() == 4 && item.getType() == 2) {//未阅读
				holder.error.setImageResource(R.drawable.unread);//重发按钮设置为未阅读图标
				holder.error.setVisibility(View.VISIBLE);
			} else {
				holder.error.setVisibility(View.GONE);
			}
			// Every optional part is reset before the type branch, because a reused row may carry
			// the visibility of a different message type.
			holder.msg.setVisibility(View.VISIBLE);
	        holder.state.setVisibility(View.GONE);
	        holder.voice.setVisibility(View.GONE);
	        holder.image.setVisibility(View.GONE);
	        holder.fileIcon.setVisibility(View.GONE);
	        holder.fileName.setVisibility(View.GONE);
	        holder.fileSize.setVisibility(View.GONE);
	        holder.fileState.setVisibility(View.GONE);
	        holder.extra.setVisibility(View.GONE);
	        if(item.getType() == 2) {// 语音
	        	holder.state.setVisibility(View.VISIBLE);
		        holder.voice.setVisibility(View.VISIBLE);
		        // For voice, the file size is read as milliseconds. Above 60 seconds it shows
		        // minutes and seconds, so 75000 gives 1′15″. Exactly 60000 stays 60″.
		        if(item.getFileSize()/1000L > 60) {
		        	holder.state.setText(item.getFileSize()/1000L/60L + "′" + item.getFileSize()/1000L%60L + "″");
		        }else {
		        	holder.state.setText(item.getFileSize()/1000L + "″");
				}
		        
		        if(item.isIncome()){
		        	holder.voice.setImageResource(R.drawable.voice_left_play_selector);
		        }else{
		        	holder.voice.setImageResource(R.drawable.voice_right_play_selector);
		        }
		        
		        // The item's play flag decides whether the icon animates or rests on its first
		        // frame, so a reused row does not keep animating.
		        AnimationDrawable animDrawable = (AnimationDrawable) holder.voice.getDrawable();
				if(item.isPlay()){
			        animDrawable.start();
				}else{
					  animDrawable.stop();
					  animDrawable.selectDrawable(0);
				}
		    	holder.msg.setText("                    ");// 用空格占位
		    } else if(item.getType() == 3) {// 图片
	        	holder.msg.setText("");
	        	holder.image.setVisibility(View.VISIBLE);
	        	// A local path wins and is shown as a file URI. Otherwise the remote URL is passed
	        	// through AppUtils.getStandardImageUrl.
	        	if(!TextUtils.isEmpty(item.getFilePath())){
	        		Uri uri = Uri.parse("file://"+item.getFilePath());
	        		imageLoader.displayImage(uri.toString(), holder.image, options);
	        	}else{   
	        		imageLoader.displayImage(AppUtils.getStandardImageUrl(item.getFileUrl()), holder.image, options);
	        	}
	        } else if(item.getType() == 4) {// 文件
	        	holder.msg.setVisibility(View.GONE);
	        	holder.fileIcon.setVisibility(View.VISIBLE);
	        	holder.fileName.setVisibility(View.VISIBLE);
	        	holder.fileSize.setVisibility(View.VISIBLE);
	        	holder.fileState.setVisibility(View.VISIBLE);
	        	
	        	holder.fileName.setText(item.getFileName());
	        	holder.fileSize.setText(FileUtils.getFileSizeString(item.getFileSize()));
	        	holder.fileIcon.setImageResource(CommonUtils.getFileIconId(item.getFileName()));
	        	// An incoming file reads downloaded once it has a local path. An outgoing file
	        	// reads sent once it has an upload URL, sending while its state is 1, and unsent
	        	// otherwise.
	        	if(isComMsg) {
					if(TextUtils.isEmpty(item.getFilePath())) {
						holder.fileState.setText(activity.getString(R.string.undownload));
					} else {
						holder.fileState.setText(activity.getString(R.string.downloaded));
					}
				} else {
					if(!TextUtils.isEmpty(item.getFileUrl())) {
						holder.fileState.setText(activity.getString(R.string.sended));
					} else {// 文件未上传
						if(item.getState() == 1) {
							holder.fileState.setText(activity.getString(R.string.at_send));
						} else {
							holder.fileState.setText(activity.getString(R.string.unsend));
						}
					}
				}
	        } else if(item.getType() == 10){
	        	holder.msg.setText(convertNormalStringToSpannableString(item.getMsg()), TextView.BufferType.SPANNABLE);
	        	holder.extra.setVisibility(View.VISIBLE);
	        	holder.extra.setText(activity.getString(R.string.click_view_detail));
	        }else{// 文字
	        	holder.msg.setText(convertNormalStringToSpannableString(item.getMsg()), TextView.BufferType.SPANNABLE);
	        }
	        
	        // The avatar URL is built from the item's image path. An empty path keeps the default
	        // icon.
	        if(TextUtils.isEmpty(item.getImg())){
	        	holder.head.setImageResource(R.drawable.ic_personal);
	        }else{
	        	imageLoader.displayImage("http://files.example/"+item.getImg(), holder.head, headimgOptions);
	        }
            
		    // Each clickable view stores its list position as its tag, and the shared listeners
		    // read it back to find the item.
		    holder.relativeLayout1.setTag(position);
	        holder.relativeLayout1.setOnClickListener(onClickListener);
	        holder.relativeLayout1.setOnLongClickListener(onLongClickListener);
	           
	        holder.error.setTag(position);     
	        holder.error.setOnClickListener(onClickListener);   
	        
	        holder.head.setTag(position);     
	        holder.head.setOnClickListener(onClickListener);   
	        
		    holder.systemmsg.setTag(position);     
	        holder.systemmsg.setOnClickListener(onClickListener);   
	          
	        holder.head.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					String fileName = item.getName();
					return true;
				}
			});
	    }
        return convertView;    
    }
	
	/**
	 * One listener serves the bubble, the error button and the avatar, and branches on the view
	 * id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();     
            final MessageItem item = mMsgList.get(pos);
            boolean isComMsg = item.isIncome();
            switch (v.getId()) {

            case R.id.relativeLayout1:
            	 if(item.getType() == 2) {// 语音
			        // v is the bubble layout, so the voice icon is looked up inside it.
			        ImageView voiceView = (ImageView) v.findViewById(R.id.voice);
	            	  //处理语音播放问题
    				if(playPosition != -1) {// 之前已经播放过
    					mMsgList.get(playPosition).setPlay(false);
    					player.stopPlay();
    	        		stopDownloadVoice();
					}
    				
    				// A second tap on the playing row acts as a stop toggle. Its flag was already
    				// cleared above, so it returns without restarting.
    				if(playPosition == pos) {// 点击正在播放的line，则停止播放
    					player.stopPlay();
    					playPosition = -1;
    					notifyDataSetChanged();
    					return;
    				}
    				
    				// Marks and animates at once, then plays the local file if it still exists or
    				// downloads it. The flag is cleared later in onCompletion.
    				playPosition = pos;
    				mMsgList.get(pos).setPlay(true);
			        AnimationDrawable animDrawable = (AnimationDrawable) voiceView.getDrawable();
			        animDrawable.start();
			        
	        		if(!TextUtils.isEmpty(item.getFilePath()) && FileUtils.isExist(item.getFilePath())){
	        			player.startPlay(item.getFilePath());
	        		} else {
	        			startDownloadVoice(item);
	        		}
	        	} else if(item.getType() == 4) {// 文件
	        		controller.goFileDetailActivity(activity, item);
	        	} else if(item.getType() == 3) {// 图片不处理
	        	} else if(item.getType() == 10) {// 跳转用户详情
	        		Contact contact = new Contact();
	        		contact.setId(item.getExtra());
	        		controller.goUserDetailActivity(activity, contact);
	        	} else {// 文字
	        		if(!TextUtils.isEmpty(item.getMsg())){
	        			Pattern pSite = Pattern.compile("(?i)http://[^\u4e00-\u9fa5\\s]+");
	        			Matcher mSite = pSite.matcher(item.getMsg());
	        			while(mSite.find()){
	        				String urlStr = mSite.group();
	        				WebviewActivity.jump(activity,"",urlStr);
	        			}
	        		}
	        	}
                break;
                
            case R.id.error:
            	   ((ChatActivity) activity).showResendDialog(item);    
                break;   
            case R.id.headimg:
            	// An avatar tap builds a Contact from the message's sender, image and name for the
            	// detail screen.
            	Contact contact = new Contact();
            	contact.setId(item.getSender());
            	contact.setImg(item.getImg());
            	contact.setName(item.getName());
            	controller.goUserDetailActivity(activity, contact);
            	break;         
            }
		}
	};
	
	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			// A long tap on a bubble opens the copy menu for that position.
			int pos = (Integer) v.getTag();
			showMenuDialog(pos);
			return true;
		}
	};	
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		LogUtils.d(TAG, "player complation");
		if(playPosition != -1){
			mMsgList.get(playPosition).setPlay(false);
			playPosition = -1;
		}
		refresh();
	}
	

	private void startDownloadVoice(final MessageItem item){
		// Cancels any earlier download, so only one finish callback can start playback.
		stopDownloadVoice();
		
		downloadThread = new DownloadThread(activity, "http://files.example/" + item.getFileUrl(), 
				Globals.VOICE_SAVEPATH, item.getFileName(), false, new DownloadThread.OnDownloadListener() {
			
			@Override
			public void onDownloadProgress(int totalSize, int dowloadSize) {
				
			}
			
			@Override
			public void onDownloadFinish(File file) {
				// On success, the local path and state 5 are stored on the item and in the
				// database under the session id, so later taps play the file directly. If the file
				// is missing or playback does not start, the list is redrawn.
				if(file !=null && file.exists()){
					LogUtils.d(TAG, "onDownloadFinish");
					MessageDB db = new MessageDB(activity);
					item.setFilePath(file.getAbsolutePath());
					item.setState(5);
					db.updateState(session.getSid(), item.getMid(), item.getState());
					db.updateFilePath(session.getSid(), item.getMid(), item.getFilePath());
					if(!player.startPlay(item.getFilePath())){
						refresh();
					}
				}else{
					refresh();
				}
			}
		});
		downloadThread.start();
		
	}
	
	/**
	 * Cancels the active download, if any, and forgets it.
	 */
	private void stopDownloadVoice(){
		if(downloadThread!=null){
			downloadThread.cancel();
			downloadThread = null;
		}
	}
	
	/**
	 * Posts the redraw to the adapter's handler instead of calling it directly from a callback.
	 */
	private void refresh(){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	
	private CharSequence convertNormalStringToSpannableString(String message) {   
        String hackTxt;   
        if (message == null) {   
            hackTxt = "";   
        } else {   
            // Null becomes empty text. A message that starts with "[" and ends with "]" gets a
            // trailing space before emoticons are matched.
            if (message.startsWith("[") && message.endsWith("]")) {   
                hackTxt = message + " ";   
            } else {   
                hackTxt = message;   
            }   
        }   
        SpannableString value = SpannableString.valueOf(hackTxt);  				        
        Matcher localMatcher = EMOTION_URL.matcher(value);   
        while (localMatcher.find()) {   
            String str2 = localMatcher.group(0);   
            int k = localMatcher.start();   
            int m = localMatcher.end();   
            // Only tokens shorter than eight characters, brackets included, are looked up.
            // "[smile]" (7) is checked, while "[laughing]" (10) stays text. Unknown tokens and
            // resources that fail to decode also stay as text.
            if (m - k < 8) {
            	if(controller.getClientContext().getFaceMap().containsKey(str2)) {
            		int face = controller.getClientContext().getFaceMap().get(str2);  
            		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), face);
            		if (bitmap != null) {   
                		ImageSpan localImageSpan = new ImageSpan(activity, bitmap,    
                            ImageSpan.ALIGN_BASELINE);    
                		value.setSpan(localImageSpan, k, m,   
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   
            		}
            	}

            }   
        }   
        return value;   
    }   
	
	/**
	 * Message images use a default picture for the loading, empty and failed states. Avatars use
	 * the personal icon with a rounded displayer of 40 dp. Both cache in memory and on disk.
	 */
	private void initImageLoader(){
		options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.ic_default)
			.showImageForEmptyUri(R.drawable.ic_default)          
			.showImageOnFail(R.drawable.ic_default)             
			.cacheInMemory()                        
			.cacheOnDisc() 
			.build();               
		
		headimgOptions = new DisplayImageOptions.Builder()
			.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(activity, 40)))   //设置图片角度  
			.showStubImage(R.drawable.ic_personal)
			.showImageForEmptyUri(R.drawable.ic_personal)          
			.showImageOnFail(R.drawable.ic_personal)             
			.cacheInMemory()                        
			.cacheOnDisc() 
			.build(); 
	}
	
	/**
	 * The menu has one entry, copy, which is index 0.
	 */
	private void showMenuDialog(final int pos) {
		ListDialog.Builder builder = new ListDialog.Builder(activity);
		builder.setTitle(R.string.options);
		builder.addItem(activity.getString(R.string.copy));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			@SuppressLint("NewApi")
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(which == 0) {
					MessageItem item = mMsgList.get(pos);
					// Above API 11 the content ClipboardManager is used, otherwise the older text
					// one. Both receive the raw message text, not the rendered spans.
					int sdkVersion = android.os.Build.VERSION.SDK_INT;
					if(sdkVersion > 11) {
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(item.getMsg());
					}else if(sdkVersion <= 11) {
						android.text.ClipboardManager copyOld = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
						copyOld.setText(item.getMsg());
					}
					Toast.makeText(activity, activity.getString(R.string.copy_tip), Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.show();
	}
}
