/*
 * Shows one saved collection record passed in through the "collection" Serializable extra,
 * normally via jump(). onCreate reads the record, builds the adapter over the still-empty list,
 * inflates the layout, wires the back button and then runs initData. initData parses the record's
 * extra JSON and picks a display by data type: "4" fills the text view with three labelled X/Y/Z
 * triples, "5" with B, L and H coordinates, and "6" fills the list view with one point per JSON
 * array entry.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.adapter.ColletionGivenAdapter;
import com.garrivik.bean.Collection;
import com.garrivik.bean.GivenPointObject;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColletionShowActivity extends Activity{

	private TextView titleTextView;
	private TextView content;
	private Button callBack;
	private ColletionGivenAdapter adapter;

	private Collection collection;
	private ListView listView;
	private List<GivenPointObject> list=new ArrayList<GivenPointObject>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		collection=(Collection)getIntent().getSerializableExtra("collection");
		// The adapter holds this same list instance, so points added later in initData reach the
		// list view through notifyDataSetChanged.
		adapter=new ColletionGivenAdapter(this, list);
		setContentView(R.layout.activity_colletion_show);
		initView();
		initData();
	}
	
	private void initView(){
		titleTextView=(TextView) findViewById(R.id.title);
		content=(TextView) findViewById(R.id.content);
		callBack=(Button) findViewById(R.id.back_button);
		listView=(ListView) findViewById(R.id.listView);
		callBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initData(){
		if(collection!=null){
			titleTextView.setText(collection.getData_title());
			String type=collection.getData_type();
			try {
				// Text that is not valid JSON throws here and lands in the catch below, leaving
				// only the title filled in.
				JSONObject object=new JSONObject(collection.getExtra());
				if(type.equals("4")){
					content.setVisibility(View.VISIBLE);
					String mainFrame = getString(R.string.mainframe); // 主机中心
					String sateliteAntenna = getString(R.string.antenna2); // 卫星天线相位中心
					String dristDeadLine = getString(R.string.piling_position); // 打桩点位
					// optDouble yields NaN for a missing key; each value is rounded to three
					// decimals, e.g. 12.34567 becomes "12.346".
					String x1=String.format("%.3f", object.optDouble("x1"));
					String x2=String.format("%.3f", object.optDouble("x2"));
					String x3=String.format("%.3f", object.optDouble("x3"));
					String y1=String.format("%.3f", object.optDouble("y1"));
					String y2=String.format("%.3f", object.optDouble("y2"));
					String y3=String.format("%.3f", object.optDouble("y3"));
					String z1=String.format("%.3f", object.optDouble("z1"));
					String z2=String.format("%.3f", object.optDouble("z2"));
					String z3=String.format("%.3f", object.optDouble("z3"));
					content.setText(mainFrame+"X:  "+x1+"\n"+
							mainFrame+"Y:  "+y1+"\n"+
							mainFrame+"Z:  "+z1+"\n"+
							"\n"+
							sateliteAntenna +"X:  " +x2+"\n"+
							sateliteAntenna +"Y:  "+y2+"\n"+
							sateliteAntenna +"Z:  "+z2+"\n"+
							"\n"+
							dristDeadLine +"X:  "+x3+"\n"+
							dristDeadLine +"Y:  "+y3+"\n"+
							dristDeadLine +"Z:  "+z3
							);
				}
				if(type.equals("5")){
					String coordinate = getString(R.string.coordinate); // 坐标
					content.setVisibility(View.VISIBLE);
					// Unlike type "4", B and L keep full double precision and H is shown as
					// stored, as text.
					String B=String.valueOf(object.optDouble("b"));
					String H=object.optString("h");
					String L=String.valueOf(object.optDouble("l"));
					content.setText(coordinate +"B:  "+B+"\n"
							+coordinate +"L:  "+L+"\n"
							+coordinate +"H:  "+H);
				}
				if(type.equals("6")){
					listView.setVisibility(View.VISIBLE);
					JSONArray array=object.optJSONArray("list");
					// A missing "list" key gives a null array, which the loop condition turns into
					// zero iterations.
					for(int i=0;array!=null&&i<array.length();i++){
						JSONObject temp=array.optJSONObject(i);
						GivenPointObject given=new GivenPointObject();
						given.setX0(temp.optDouble("x"));
						given.setY0(temp.optDouble("y"));
						given.setZ0(temp.optDouble("z"));
						given.setB(temp.optDouble("b"));
						given.setH(temp.optDouble("h"));
						given.setL(temp.optDouble("l"));
						given.setNo(temp.optString("no"));
						list.add(given);
					}
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stores c under the same "collection" key that onCreate reads back, so Collection must stay
	 * Serializable.
	 */
	public static void jump(Activity activity,Collection c){
		Intent it=new Intent(activity,ColletionShowActivity.class);
		it.putExtra("collection", c);
		activity.startActivity(it);
	}
}
