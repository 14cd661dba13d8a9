/*
 * Lets the user pick up to nine local images from a grid, or take a photo, and returns the chosen
 * paths as the "files" extra with RESULT_OK. The grid lists the images from
 * ImageUtils.LocalImgFileList in reverse order, with a camera entry at position 0. selectList,
 * taken from the "selects" extra, is shared by the grid adapter, the thumbnail strip above the
 * grid and the result. hashImage maps each selected path to its strip view so the list and the
 * strip stay in step. Confirming with any file over 100 KB offers original or compressed upload;
 * compression runs on a worker thread and reports back through myHandler, which finishes the
 * activity.
 */
package com.garrivik.yantuyun.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garrivik.adapter.ImageSelectAdapter;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.FileTraversal;
import com.garrivik.utils.BitmapUtils;
import com.garrivik.utils.FileUtils;
import com.garrivik.utils.ImageTool;
import com.garrivik.utils.ImageUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.SingleSelectListDialog;
import com.garrivik.yantuyun.Globals;
import com.garrivik.yantuyun.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 
 *@ 类描述： 多选本地图片，并可拍照
 *
 */
public class ImageSelectActivity extends BaseActivity implements View.OnClickListener {
	public final static int REQUEST_GETIMAGE_CAMEAR = 1;

	Button choise_button;
	private Button back_btn;
	private ProgressDialog dialog;
	
	GridView imgGridView;
	ArrayList<String> selectList;//选中未上传的照片集
	ArrayList<String> allFileList;//所有本地图片集
	LinearLayout select_layout;//选中横条布局
	RelativeLayout relativeLayout2;
    ImageSelectAdapter imgsAdapter;//绑定的 adapter
    ImageUtils util;
    /**
     * Maps a path to its thumbnail in select_layout, used to remove the right view when a
     * selection is undone.
     */
    HashMap<String, ImageView> hashImage;
    List<FileTraversal> locallist;
    FileTraversal fileTraversal;
    Bundle bundle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_mulselect);
		initViews();
		setListeners();
		// Must be present in the intent. The adapter gets this same list, so edits made here show
		// in the grid after notifyDataSetChanged.
		selectList = getIntent().getStringArrayListExtra("selects");
		allFileList = new ArrayList<String>();
		
		util = new ImageUtils(this);
		locallist = util.LocalImgFileList();
		for(FileTraversal temp : locallist){
			allFileList.addAll(temp.filecontent);
		}
		// Reversing, then inserting the drawable id at index 0, makes grid position 0 the camera
		// tile and shifts every file one position along.
		Collections.reverse(allFileList);
		allFileList.add(0, String.valueOf(R.drawable.photograph));
		imgsAdapter = new ImageSelectAdapter(ImageSelectActivity.this, allFileList,selectList, onItemClickClass);
		imgGridView.setAdapter(imgsAdapter);
		
		hashImage = new HashMap<String, ImageView>();
		initSelectLayout();
	}
	private void initViews() {
		choise_button = (Button) findViewById(R.id.button3);
		back_btn = (Button) findViewById(R.id.back_button);
		select_layout = (LinearLayout) findViewById(R.id.selected_image_layout);
		relativeLayout2 = (RelativeLayout) findViewById(R.id.relativeLayout2);
		imgGridView = (GridView) findViewById(R.id.gridView1);
	}

	private void setListeners() {
		back_btn.setOnClickListener(this);
		choise_button.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			this.finish();
			break;
		case R.id.button3:
			readyResult();
			break;
		default:
			break;
		}
	}
    /**
     * Totals the sizes of the selected files: bigSize is the real total, and smallSize counts each
     * file over 100 KB as 100 KB. With files of 50 KB and 300 KB, bigSize is 350 KB, smallSize is
     * 150 KB and the choice dialog is shown. With only small files the list is returned at once.
     */
    private void readyResult(){		
		boolean bigImg = false;
		long bigSize = 0;
		long smallSize = 0;
		for (int i = 0; i < selectList.size(); i++) {
			File file = new File(selectList.get(i));
			bigSize = bigSize + file.length();
			if (file.length() > (100 * 1024)) {
				bigImg = true;
				smallSize = smallSize+100*1024;
			} else {
				smallSize = smallSize + file.length();
			}
		}

		if (bigImg) {
			showImageDialog(bigSize, smallSize);
		} else {
			Intent intent = new Intent();
			intent.putStringArrayListExtra("files", selectList);
			setResult(RESULT_OK, intent);
			finish();
		}
    }
    
    /**
     * Receives the bitmap loaded by ImageUtils.imgExcute and puts it on the strip thumbnail.
     */
    ImageTool.ImgCallBack imgCallBack = new ImageTool.ImgCallBack() {
		@Override
		public void resultImgCall(ImageView imageView, Bitmap bitmap) {
			imageView.setImageBitmap(bitmap);
		}
	};
    ImageSelectAdapter.OnItemClickClass onItemClickClass = new ImageSelectAdapter.OnItemClickClass() {
		
		@Override
		public void OnItemClick(View v, int Position, CheckBox checkBox) {
			if(Position == 0){//拍照
				startCamera();
			}else{
				String filapath = allFileList.get(Position);
				// Clicking a selected file unselects it, removing its strip view, its map entry
				// and its list entry together.
				if (selectList.contains(filapath)) {
					select_layout.removeView(hashImage.get(filapath));
					select_layout.invalidate();
					hashImage.remove(filapath);
					selectList.remove(filapath);
				} else {
					// New selections are refused once nine are held.
					if(selectList.size()>= 9){
						Toast.makeText(getApplicationContext(), "最多只能选9张!", Toast.LENGTH_SHORT).show();
					}else{
						ImageView imageView = newIconImage(filapath);
						hashImage.put(filapath, imageView);
						selectList.add(filapath);
						select_layout.addView(imageView);
						select_layout.invalidate();
					}
				}
				// Refreshes the count on the confirm button and lets the adapter redraw the check
				// states.
				choise_button.setText(getString(R.string.ok)+"("+selectList.size()+")");
				imgsAdapter.notifyDataSetChanged();
			}
		}
	};
	/**
	 * Builds a 36dp square strip thumbnail that shows a placeholder until the bitmap loads
	 * asynchronously. The path is stored as the tag so a click can find which selection to remove.
	 */
	public ImageView newIconImage(String filepath) {
		int dimen36dp = (int) ImageSelectActivity.this.getResources().getDimension(R.dimen.dimen_36dp);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dimen36dp, dimen36dp);
		layoutParams.setMargins(10, 0, 10, 0);

		ImageView imageView = new ImageView(ImageSelectActivity.this);
		imageView.setLayoutParams(layoutParams);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageResource(R.drawable.imgbg);
		util.imgExcute(imageView, imgCallBack, filepath);
		imageView.setOnClickListener(new OnSelectClickListener());
		imageView.setTag(filepath);
		return imageView;
	}
	/**
	 * Tapping a strip thumbnail unselects that path, the same removal as clicking the file in the
	 * grid.
	 */
	class OnSelectClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			String filepath = (String) v.getTag();
			select_layout.removeView(hashImage.get(filepath));
			hashImage.remove(filepath);
			selectList.remove(filepath);
			choise_button.setText("确定(" + selectList.size() + ")");
			imgsAdapter.notifyDataSetChanged();
		}

	}
	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
    
    /**
     * Camera output path, set in startCamera and read in onActivityResult when the photo comes
     * back.
     */
    private String filePath = "";
    private boolean isRequesting = false;

	private void startCamera() {
		// 调用系统相机
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			// create save path
			File dir = new File(Globals.IMAGE_SAVEPATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			// The file name is built from the current time.
			filePath = Globals.IMAGE_SAVEPATH
					+ TimeUtils.getYYMMDDHHMMSS(System.currentTimeMillis()) + ".jpg";

			File csavePath = new File(filePath);

			Uri mImageUri = Uri.fromFile(csavePath);

			startActionCamera(mImageUri);

		} else {
			showToast(getString(R.string.no_sdcard));
		}
	}

	private void startActionCamera(Uri output) {
		String action = MediaStore.ACTION_IMAGE_CAPTURE;
		Intent intent = new Intent(action);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.putExtra("return-data", true);
		// The request code is matched in onActivityResult.
		startActivityForResult(intent, REQUEST_GETIMAGE_CAMEAR);

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case REQUEST_GETIMAGE_CAMEAR:
			
			if (resultCode == RESULT_OK) {
				
				File file = new File(filePath);

				// A photo taken while nine are already selected is deleted rather than kept.
				// Otherwise it joins the selection, and readyResult either returns at once or asks
				// about compression.
				if (file.exists()) {
					if(selectList.size() >= 9){
						file.delete();
						Toast.makeText(getApplicationContext(), "最多只能选9张图片!", Toast.LENGTH_SHORT).show();
						return;
					}else{
						selectList.add(file.getAbsolutePath());
						readyResult();
					}
				} else {
					Toast.makeText(getApplicationContext(), "拍照文件不存在！", Toast.LENGTH_SHORT).show();
				}
			}

			break;


		default:

			break;

		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//根据选中的列表，创建上部选中的图标选中的图标列表
	private void initSelectLayout(){
		// Preselected paths from the intent get strip thumbnails and set the button count.
		for (int i = 0; i < selectList.size(); i++) {//用于初始进入时 有默认的选中列表
			
			String filepath = selectList.get(i);
			
			ImageView imageView = newIconImage(filepath);
			hashImage.put(filepath, imageView);
			select_layout.addView(imageView);
			choise_button.setText(getString(R.string.ok)+"("+selectList.size()+")");
		}
	}
	/**
	 * Item 0 returns the originals, labelled with their total size in MB: bigSize / 1,048,576, so
	 * 3,145,728 bytes gives 3.0 for the format. Any other choice compresses the files first.
	 */
	private void showImageDialog(long bigSize, long smallSize) {
		// 0 原图 1 压缩
		final String[] ss = { getString(R.string.original_image),
				getString(R.string.female), };
		SingleSelectListDialog.Builder builder = new SingleSelectListDialog.Builder(
				this);
		builder.setTitle(R.string.options);
		builder.addItem(String.format(getString(R.string.original_image),
				(float) bigSize / (1024 * 1024)));
		builder.addItem(getString(R.string.compress_image2)); // 适当压缩
		builder.setSelectPosition(0);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						if (which == 0) {
							Intent intent = new Intent();
							intent.putStringArrayListExtra("files", selectList);
							setResult(RESULT_OK, intent);
							finish();
						} else {
							doCompress();
						}
					}
				});
		builder.show();
	}

	/**
	 * Shows a non-cancelable progress dialog. Then, on a worker thread, it writes a compressed
	 * copy of each file over 100 KB into TEMP_SAVEPATH under the same file name, passing 480 and
	 * 800 as width and height. Smaller files are kept as they are, and the list keeps its order.
	 */
	private void doCompress() {
		getDefaultProgressDialog(getString(R.string.compressing),false);
		new Thread() {
			@Override
			public void run() {
				super.run();
				Message msg = new Message();
				msg.what = MSG_COMPRESS_SUCCESS;
				try {
					int width = 480;
					int height = 800;
					ArrayList<String> tempList = new ArrayList<String>();
					for (int i = 0; i < selectList.size(); i++) {
						File file = new File(selectList.get(i));
						if (file.length() > (100 * 1024)) {

							File path = new File(Globals.TEMP_SAVEPATH);
							if (!path.exists()) {
								path.mkdirs();
							}
							String newPath = Globals.TEMP_SAVEPATH
									+ FileUtils.getFileName(selectList.get(i));

							BitmapUtils.compressImageFromFile(
									selectList.get(i), newPath, width, height);
							tempList.add(newPath);
						} else {
							tempList.add(selectList.get(i));
						}
					}
					// selectList is replaced only after every file is handled, so an exception
					// leaves the original paths in place.
					selectList.clear();
					selectList.addAll(tempList);

				} catch (Exception e) {
					e.printStackTrace();
					// The exception travels in the message so the handler can show its text.
					msg.obj = e;
					msg.what = MSG_CONTECTION_EXPTION;
				}
				myHandler.sendMessage(msg);
			}
		}.start();
	}
	private void getDefaultProgressDialog(String msg,boolean cancelable) {
		dialog = new ProgressDialog(this);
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
	private boolean dismissProgressDialog(){
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}
	
	private final static int MSG_CONTECTION_EXPTION = 1002;
	private final static int MSG_COMPRESS_SUCCESS = 1003;

	/**
	 * Created with the activity on the main thread, so messages from the worker thread are handled
	 * there, where dialogs and finish can be used.
	 */
	private final Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(android.os.Message msg) {

			super.dispatchMessage(msg);
			// The progress dialog is closed whichever message arrives.
			dismissProgressDialog();
			
			switch (msg.what) {
			case MSG_CONTECTION_EXPTION:
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case MSG_COMPRESS_SUCCESS:

				Intent intent = new Intent();
				intent.putStringArrayListExtra("files", selectList);
				setResult(RESULT_OK, intent);
				finish();

				break;

			default:
				break;
			}
		};
	};
}
