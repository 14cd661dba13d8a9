/*
 * Lists the titles of a passed list of menu items and returns the tapped item as the result. It
 * leaves the screen with a custom exit animation.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garrivik.bean.MenuItem;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu of the items in extra "list"; the chosen one comes back in result extra "item".
 */
public class ListMenuActivity extends Activity implements AdapterView.OnItemClickListener {

	private ArrayList<MenuItem> list;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra must be present; a missing list makes the loop below throw.
		list = (ArrayList<MenuItem>) getIntent().getSerializableExtra("list");
		List<String> titles = new ArrayList<String>();
		for (MenuItem item : list) {
			titles.add(item.getTitle());
		}
		ListView listView = new ListView(this);
		// Rows follow the list order, so a row position indexes the same item in list.
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		data.putExtra("item", list.get(position));
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// Runs on every close, including Back, so the exit animation is always applied. The 0
		// enter animation means the screen below appears without one.
		overridePendingTransition(0, R.anim.anim_loading_menu_activity_out);
	}
}
