/*
 * Browses downward from the external storage root. showDir refills two parallel lists, files for
 * navigation and names for display, so a tapped position maps to the same index in both. Tapping a
 * folder or ".." calls showDir again, and tapping a file returns RESULT_OK. The back button
 * finishes without setting a result, so the caller sees the default canceled result.
 */
package com.garrivik.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.base.BaseActivity;
import com.garrivik.yantuyun.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks a file from the storage: folders open, a file ends the screen with its path under "path".
 * Starting at the storage root; ".." goes up.
 */
public class FileManager extends BaseActivity implements View.OnClickListener {

	private Button leftButton;
	private TextView title;
	private ListView listView;
	private File dir;
	private List<File> files = new ArrayList<File>();
	private List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_manager);
		leftButton = (Button) findViewById(R.id.leftButton);
		title = (TextView) findViewById(R.id.title);
		listView = (ListView) findViewById(R.id.listView);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		listView.setAdapter(adapter);
		leftButton.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = files.get(position);
				if (file.isDirectory()) {
					showDir(file);
				} else {
					Intent intent = new Intent();
					intent.putExtra("path", file.getAbsolutePath());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		showDir(Environment.getExternalStorageDirectory());
	}

	private void showDir(File target) {
		dir = target;
		title.setText(dir.getAbsolutePath());
		files.clear();
		names.clear();
		// ".." is offered everywhere except at the storage root or a filesystem root, so the list
		// never leads above the starting folder.
		if (dir.getParentFile() != null && !dir.equals(Environment.getExternalStorageDirectory())) {
			files.add(dir.getParentFile());
			names.add("..");
		}
		// listFiles gives null for a folder it can't read; only ".." is then shown.
		File[] children = dir.listFiles();
		if (children != null) {
			// Entries sort by path name, and folders are marked with a trailing "/" in the
			// displayed names.
			Arrays.sort(children);
			for (File child : children) {
				files.add(child);
				names.add(child.isDirectory() ? child.getName() + "/" : child.getName());
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.leftButton) {
			finish();
		}
	}

	public static void jump(Fragment fragment) {
		// Request code 3 sends the chosen path back to this fragment's onActivityResult.
		fragment.startActivityForResult(new Intent(fragment.getActivity(), FileManager.class), 3);
	}
}
