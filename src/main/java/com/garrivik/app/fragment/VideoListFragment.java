/*
 * Queries the media store for videos newest first, keeps those whose file still exists, and shows
 * one list row per video with its name, duration and size. The fields paths and durations are
 * appended in the same order as the row labels, so a row's position indexes both. A click puts
 * that entry in the host activity's result as RESULT_OK and finishes the activity.
 */
package com.garrivik.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.easemob.util.DateUtils;
import com.garrivik.app.base.BaseFragment;
import com.garrivik.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频列表：列出设备上的视频，点击后把路径（"path"）和时长秒数（"dur"）返回给选择视频界面的调用者。
 */
public class VideoListFragment extends BaseFragment {

	private List<String> paths = new ArrayList<String>();
	private List<Integer> durations = new ArrayList<Integer>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		List<String> names = new ArrayList<String>();
		Cursor cursor = getActivity().getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION }, null,
				null, MediaStore.Video.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				// DURATION is in milliseconds and integer division drops the rest, so 90500 ms is
				// stored and shown as 90 seconds.
				int duration = (int) (cursor.getLong(1) / 1000);
				// A row whose path is null or whose file is gone is skipped before any list grows,
				// which keeps the two fields and the labels aligned.
				if (path != null && new File(path).exists()) {
					paths.add(path);
					durations.add(duration);
					names.add(new File(path).getName() + "  " + DateUtils.toTimeBySecond(duration)
							+ "  " + FileUtils.getFileSizeString(new File(path).length()));
				}
			}
			cursor.close();
		}
		listView.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("path", paths.get(position));
				intent.putExtra("dur", durations.get(position));
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		});
		return listView;
	}
}
