/*
 * Shows every face of the client context's face map in a grid and, on a tap, inserts that face's
 * key into the EditText given by setMsgEt, with the key's bitmap drawn over the key text. The
 * sorted keys list is shared by the adapter and the click listener, so a grid position names the
 * same key in both. The faceMap values are drawable resource ids, used both for the grid icons and
 * for the inserted image. Taps do nothing until setMsgEt has been called.
 */
package com.garrivik.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.garrivik.service.Controller;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 表情面板：列出表情表中的表情，点击后把表情文字（如 "[smile]"）以图片插入输入框的光标处。
 */
public class FaceFragment extends Fragment {

	private EditText msgEt;
	private Map<String, Integer> faceMap;
	/**
	 * Sorted copy of faceMap's keys; index i here is grid position i.
	 */
	private List<String> keys = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_face, container, false);
		faceMap = Controller.getController(getActivity()).getClientContext().getFaceMap();
		keys.addAll(faceMap.keySet());
		// Sorting fixes the grid order, so getView and onItemClick agree on which key sits at each
		// position.
		Collections.sort(keys);
		GridView gridView = (GridView) view.findViewById(R.id.gridView);
		gridView.setAdapter(new FaceAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap before setMsgEt has supplied an input box is ignored.
				if (msgEt != null) {
					insertFace(keys.get(position));
				}
			}
		});
		return view;
	}

	public void setMsgEt(EditText msgEt) {
		this.msgEt = msgEt;
	}

	private void insertFace(String key) {
		SpannableString spannable = new SpannableString(key);
		// If the resource cannot be decoded, bitmap is null and the key is inserted as plain text
		// with no image span.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), faceMap.get(key));
		if (bitmap != null) {
			spannable.setSpan(new ImageSpan(getActivity(), bitmap, ImageSpan.ALIGN_BASELINE), 0,
					key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// getSelectionStart() gives -1 when the box has no cursor; clamping turns that into 0, so
		// the face goes at the start of the text.
		int index = Math.max(msgEt.getSelectionStart(), 0);
		msgEt.getText().insert(index, spannable);
	}

	private class FaceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return keys.size();
		}

		@Override
		public Object getItem(int position) {
			return keys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell already has its 36dp size; only a newly created ImageView needs
			// layout params, and every cell gets the icon for its own position.
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(getActivity());
				int size = getResources().getDimensionPixelSize(R.dimen.dimen_36dp);
				imageView.setLayoutParams(new GridView.LayoutParams(size, size));
			}
			imageView.setImageResource(faceMap.get(keys.get(position)));
			return imageView;
		}
	}
}
