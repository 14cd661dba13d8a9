/*
 * Shows the support layers found near one pile. A background task fetches one page of geological
 * rows for the project. The rows nearest the pile along Y are kept, and each layer name they list
 * becomes one row with an elevation, a depth and an effective length. The fragment's arguments
 * must be read in onCreate before onCreateView starts the load. When the load succeeds, showData
 * runs getDistance, then getData, then copyList, each reading lists filled by the step before. The
 * adapter is notified only after list_supporting has been rebuilt.
 */
package com.garrivik.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.adapter.SupportingDetailsAdapter;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.AddressData;
import com.garrivik.bean.Config;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.bean.SupportingDetails;
import com.garrivik.bean.Suppporting;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.planeview.PileView;
import com.garrivik.planeview.PlanePoint;
import com.garrivik.planeview.SupportingPlaneView;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpProjectService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 托架列表
 */
public class SupportingFragment extends BaseFragment implements
		View.OnClickListener {

	private static final String TAG = SupportingFragment.class.getSimpleName();

	/**
	 * Set to the hosting activity in onCreate; the background task uses it for network checks,
	 * user config and error strings.
	 */
	public Context context;
	private Controller controller;
	private Button leftButton, rightButton;
	private ListView listView;
	private FrameLayout frame_layout;
	private SupportingPlaneView planeView;
	private PileView pile;
	private LinearLayout loadingLayout;
	private LinearLayout layout01;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private SupportingDetailsAdapter adapter;
	private Project project;
	/**
	 * Set in onPreExecute and cleared by whichever of the timeout or onPostExecute runs first, so
	 * the other one does nothing and a response arriving after the timeout is never shown.
	 */
	private boolean isRequesting = false;

	/**
	 * Raw rows from the server. After getDistance it holds at most the four rows nearest the pile
	 * along Y, and this trimmed list is what the details fragment receives.
	 */
	private List<AddressData> list = new ArrayList<AddressData>();
	private int totalCount = 0;
	private final int ROW_COUNT = 10;
	/**
	 * Row offset used to derive the page number as start / 10 + 1, so the starting value 0
	 * requests page "1".
	 */
	private int start = 0;
	private int end = ROW_COUNT - 1;
	/**
	 * Backs the adapter. getData clears it and copyList refills it, so notifyDataSetChanged must
	 * follow both.
	 */
	private List<SupportingDetails> list_supporting = new ArrayList<SupportingDetails>();
	private List<AddressData> list_data = new ArrayList<AddressData>();
	private List<SupportingDetails> tempList = new ArrayList<SupportingDetails>();
	private List<Suppporting> list_supp = new ArrayList<Suppporting>();
	/**
	 * Groups of Suppporting entries that share a name; each group holds at least two entries.
	 */
	private List<List<Suppporting>> list_repeat = new ArrayList<List<Suppporting>>();
	/**
	 * Rounds to three decimals and is then parsed back, for example 12.34567 to "12.346". The US
	 * symbols keep '.' as the decimal separator so Double.parseDouble accepts the text in any
	 * device locale.
	 */
	private DecimalFormat df = new DecimalFormat("#.000", new DecimalFormatSymbols(Locale.US));
	private Handler handler = new Handler();
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			if (isRequesting) {
				isRequesting = false;
				toast(R.string.connection_timeout);
				showLoadFailure();
			}
		}
	};
	/**
	 * The pile's coordinates: pile_y drives the nearest-row filter, pile_x and pile_y the planar
	 * distance in getData, and pile_z the effective length.
	 */
	private double pile_x, pile_y, pile_z;
	private String pile_name;
	/**
	 * May be null; in that case no depth is set on any row.
	 */
	private PlanePoint machine;

	/**
	 * Absolute Y offsets of the rows from the pile, sorted ascending by getDistance.
	 */
	private double[] distance;
	private Map<Integer, Double> list_dis;
	/**
	 * The largest Y offset among the kept rows, passed to the plane view with the pile.
	 */
	private double last;

	/**
	 * Packs the arguments into a Bundle so they survive fragment recreation; onCreate reads them
	 * back under the same keys.
	 */
	public static SupportingFragment newInstance(Project project, double x,
			double y, double z, String pile_name, PlanePoint machine) {
		SupportingFragment fragment = new SupportingFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("project", project);
		bundle.putDouble("pile_x", x);
		bundle.putDouble("pile_y", y);
		bundle.putDouble("pile_z", z);
		bundle.putString("pile_name", pile_name);
		bundle.putSerializable("machine", machine);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getActivity();
		controller = Controller.getController(context);
		project = (Project) getArguments().getSerializable("project");
		pile_x = getArguments().getDouble("pile_x");
		pile_y = getArguments().getDouble("pile_y");
		pile_z = getArguments().getDouble("pile_z");
		pile_name = getArguments().getString("pile_name");
		machine = (PlanePoint) getArguments().getSerializable("machine");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_supporting, null);
		this.leftButton = (Button) view.findViewById(R.id.back_button);
		this.rightButton = (Button) view.findViewById(R.id.more_button);
		this.loadingLayout = (LinearLayout) view
				.findViewById(R.id.loadingLayout);
		this.loadingTextView = (TextView) view
				.findViewById(R.id.loadingTextView);
		this.loadingProgressBar = (ProgressBar) view
				.findViewById(R.id.loadingProgressBar);
		this.planeView = (SupportingPlaneView) view
				.findViewById(R.id.planeView);
		this.layout01 = (LinearLayout) view.findViewById(R.id.layout01);
		frame_layout = (FrameLayout) view.findViewById(R.id.frame_layout);
		this.listView = (ListView) view.findViewById(R.id.listView);
		setListener();
		setAdapter();
		// An empty list starts a load; otherwise the view was recreated while the fragment kept
		// its rows, so they are redrawn without a request.
		if (list.size() == 0) {
			new LoadingTask().execute();
		} else {
			showData();
		}
		view.setOnTouchListener(this);
		return view;
	}

	private void setListener() {
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		loadingLayout.setOnClickListener(this);
	}

	private void setAdapter() {
		adapter = new SupportingDetailsAdapter(getActivity(), list_supporting);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			getActivity().finish();
			break;
		case R.id.more_button:
			// Hands over the trimmed row list together with the pile data.
			jump(R.id.container, SupportingDetailsFragment.newInstance(list,
					pile_x, pile_y, pile_z, pile_name, machine));
			break;
		case R.id.loadingLayout:
			// Clearing first keeps the reloaded page from being appended to rows that are already
			// held.
			list.clear();
			showLoading();
			new LoadingTask().execute();
			break;
		default:
			break;
		}
	}

	private void showLoading() {
		loadingTextView.setText(R.string.loading);
		loadingProgressBar.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
	}

	private void showNoData() {
		loadingLayout.setVisibility(View.GONE);
		layout01.setVisibility(View.VISIBLE);
	}

	private void showLoadFailure() {
		loadingProgressBar.setVisibility(View.GONE);
		loadingTextView.setText(R.string.click_reload);
		loadingLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Rebuilds list_supporting through getDistance, which also trims list, before the adapter is
	 * notified.
	 */
	private void showData() {
		loadingLayout.setVisibility(View.GONE);
		frame_layout.setVisibility(View.VISIBLE);
		planeView.setVisibility(View.VISIBLE);
		getDistance();

		System.out.println("list_supporting-------------------<"
				+ list_supporting.size());
		System.out.println("list-------------------<"
				+ list.size());
		for (AddressData data : list) {
		}

			// Draws the pile at its X/Y position, passing last, the Y offset of the farthest kept
			// row.
			planeView.addPile(pile_name, pile_x, pile_y, 0, 0, last);
			planeView.moveToCenter();


		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private class LoadingTask extends AsyncTask<Void, Integer, Response> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isRequesting = true;
			showLoading();
			// Shows the failure state if no result has arrived after 45 seconds.
			handler.postDelayed(timeout, 45000L);
		}

		@Override
		protected Response doInBackground(Void... params) {
			Response response = new Response();
			response.setSuccess(false);
			// Without a connection, no request is made and the response carries the network_poor
			// message.
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					// The page number and page size are sent as strings.
					String result = HttpProjectService.getGeoloicalData(
							Config.getUserId(context),
							Config.getToken(context), project.getId(),
							(start / 10 + 1) + "", ROW_COUNT + "");
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						// Only code 2 counts as success; any other code reports the server's desc
						// text.
						if (code == 2) {
							totalCount = obj.getJSONObject("result").getInt(
									"totalCount");
							JSONArray resArray = obj.getJSONObject("result")
									.getJSONArray("list");
							// getString and getInt throw when a key is missing, and the catch
							// below turns that into an error descriptor, so one bad row fails the
							// whole load.
							for (int i = 0; i < resArray.length(); i++) {
								JSONObject resObj = resArray.getJSONObject(i);
								AddressData data = new AddressData();
								data.setId(resObj.getInt("id"));
								data.setName(resObj.getString("name"));
								data.setOne_supporting_name(resObj
										.getString("firstName"));
								data.setOne_elevation(resObj
										.getString("firstHigh"));
								data.setTwo_supporting_name(resObj
										.getString("secondName"));
								data.setTwo_elevation(resObj
										.getString("secondHigh"));
								data.setThree_supporting_name(resObj.getString(
										"thirdName"));
								data.setThree_elevation(resObj
										.getString("thirdHigh"));
								data.setX(resObj.getString("x"));
								data.setY(resObj.getString("y"));
								data.setZ(resObj.getString("z"));
								list.add(data);
							}
							// list_data is overwritten later by getDistance from the trimmed list.
							list_data.addAll(list);
							response.setSuccess(true);
						} else {
							response.setDescriptor(obj.getString("desc"));
						}
					} else {
						response.setDescriptor(context
								.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					// Any parse or transport exception becomes a readable message through
					// ExceptionManager rather than escaping the task.
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(
							context, e));
				}
			} else {
				response.setDescriptor(context.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			// If the timeout already fired, the result is dropped.
			if (isRequesting) {
				isRequesting = false;
				handler.removeCallbacks(timeout);
				// The fragment may have been detached while the request ran, and the views are
				// touched only while it is attached.
				if (isAdded()) {
					if (result.isSuccess()) {
						// A successful request with no rows shows the empty view instead of the
						// plane view.
						if (list.size() == 0) {
							showNoData();
						} else {
							showData();
						}
					} else {
						toast(result.getDescriptor());
						showLoadFailure();
					}
				}
			}
		}

	}

	private void getDistance() {

		// 地质数据的坐标与所有桩点中的Y坐标最小的一组
		Map<Double, List<AddressData>> map = new HashMap<Double, List<AddressData>>();
		distance = new double[list.size()];
		for (int i = 0; i < list.size(); i++) {
			AddressData data = list.get(i);
			double data_y = Double.parseDouble(data.getY());
			// Only the Y offset is measured here, whereas getData uses the full planar distance.
			distance[i] = Math.abs(data_y - pile_y);
			// The map is keyed by distance, so rows at exactly the same distance share one key
			// and are kept together in its list.
			if (!map.containsKey(distance[i])) {
				map.put(distance[i], new ArrayList<AddressData>());
			}
			map.get(distance[i]).add(data);
			System.out.println("distance["+i+"]"+distance[i]);
		}
		// Sorting the offsets lets each one be looked up in the map, where remove(0) hands out a
		// different row for every repeat of the same offset. For offsets 5, 2, 2, 9, 7 the sorted
		// order is 2, 2, 5, 7, 9, so the two rows at 2 and the rows at 5 and 7 are kept, and last
		// becomes 7.
		Arrays.sort(distance);
		// More than four rows are cut to the four nearest; four or fewer are all kept.
		if (distance.length > 4) {
			list.clear();
			for (int i = 0; i < 4; i++) {
				AddressData data2 = map.get(distance[i]).remove(0);
				list.add(data2);
			}
			last = distance[3];
		}else{
			for(int i=0;i<distance.length;i++){
				last = distance[distance.length-1];
			}
			list.clear();
			// Loops over distance.length, so every row sharing a key is taken once.
			for(int i=0;i<distance.length;i++){
				AddressData data2 = map.get(distance[i]).remove(0);
				list.add(data2);
			}
		}
		
		// getData reads list_data, so it must mirror the trimmed list.
		list_data.clear();
		list_data.addAll(list);

		getData();
	}

	private void getData() {
		// 如果有重名的托架，存入同一个list
		list_supp.clear();
		list_repeat.clear();
		list_supporting.clear();

		System.out.println("list_data--------------->"+list_data.size());
		
		for (int i = 0; i < list_data.size(); i++) {
			AddressData data = list_data.get(i);
			// The straight-line distance from the row's X/Y to the pile, used later as an
			// interpolation weight.
			double distance = distanceCenter(
					Double.parseDouble(data.getX()),
					Double.parseDouble(data.getY()), pile_x, pile_y);
			// An empty layer name means the row has no such layer, so no entry is made for it.
			if(!"".equals(data.getOne_supporting_name())){
				Suppporting s = new Suppporting();
				s.setName(data.getOne_supporting_name());
				s.setHeight(data.getOne_elevation());
				s.setDistance(distance);
				list_supp.add(s);
			}
			if(!"".equals(data.getTwo_supporting_name())){
				Suppporting s = new Suppporting();
				s.setName(data.getTwo_supporting_name());
				s.setHeight(data.getTwo_elevation());
				s.setDistance(distance);
				list_supp.add(s);
			}
			if(!"".equals(data.getThree_supporting_name())){
				Suppporting s = new Suppporting();
				s.setName(data.getThree_supporting_name());
				s.setHeight(data.getThree_elevation());
				s.setDistance(distance);
				list_supp.add(s);
			}
		}
		//重名的放入同一list
		List<Suppporting> list_temp = new ArrayList<Suppporting>();
		list_temp.addAll(list_supp);
		// Each pass removes the entry at index 0, because w is stepped back after the removal,
		// along with every later entry of the same name. For names A, B, A the first pass builds
		// the group [A, A] and the second pass finds B alone, so no group is made for it.
		// list_supp ends empty.
		for (int w = 0; w < list_supp.size(); w++) {
			Suppporting s = list_supp.get(w);
			List<Suppporting> list_i = new ArrayList<Suppporting>();
			list_supp.remove(s);
			w--;
			for (int j = 0; j < list_supp.size(); j++) {
				Suppporting s1 = list_supp.get(j);
				if(s.getName().equals(s1.getName())){
					if(list_i.size()==0){
						list_i.add(s);
					}
					list_i.add(s1);
					list_supp.remove(s1);
					j--;
				}
			}
			if(list_i.size()>0){
			list_repeat.add(list_i);
			}
		}
		//list_temp移除重名的托架
		for(int a=0;a<list_repeat.size();a++){
			List<Suppporting> list_a = list_repeat.get(a);
			for(int c=0;c<list_a.size();c++) {
				Suppporting s1 = list_a.get(c);
			
			for(int b=0;b<list_temp.size();b++){
				Suppporting b1 = list_temp.get(b);
					if(s1.getName().equals(b1.getName()) ){
						list_temp.remove(b1);
						b=0;
					}
				}
			}
		}
	    System.out.println("list_temp000------------"+list_temp.size());
		//显示未重名的托架数据
		for(int e=0;e<list_temp.size();e++){
			SupportingDetails details = new SupportingDetails();
			Suppporting data = list_temp.get(e);
			details.setName(data.getName());
			details.setElevation(Double.parseDouble(df.format(Double
					.parseDouble(data.getHeight()))));
			//圆盘没有连接实时提送时，不显示入土深度
			if(machine!=null){
				double dep = Double.parseDouble(df.format(machine.getZ()
					- details.getElevation()));
			details.setDepth(dep);
			}
			double eff = Double.parseDouble(df.format(pile_z
					- details.getElevation()));
			details.setEffective_length(eff);
			list_supporting.add(details);
		}
		
		System.out.println("list_repeat----------------->"+list_repeat.size());
		//给重名的托架赋值
		for (int r = 0; r < list_repeat.size(); r++) {
			SupportingDetails details = new SupportingDetails();
			List<Suppporting> list_item = list_repeat.get(r);
			double d = 0;
			double e1 = 0;
			int zero = 0;
			for (int j = 0; j < list_item.size(); j++) {
				Suppporting data = list_item.get(j);
				double dis = data.getDistance();
				if (dis == 0) {
					zero++;
				}
				// Rows sharing a name get an inverse-distance weighted elevation. For distances 1
				// and 3 with heights 10 and 20, d is 1 + 1/3 = 4/3, so the weights are 0.75 and
				// 0.25 and the result is 12.5. A distance of 0 takes the whole weight, shared among
				// the rows at distance 0.
				d += 1 / dis;
			}
			for(int k=0;k<list_item.size();k++){
				Suppporting data = list_item.get(k);
				// Every entry in a group has the same name, so overwriting it each time is
				// harmless.
				details.setName(data.getName());
				double e;
				if (zero > 0) {
					e = (data.getDistance() == 0 ? 1.0 / zero : 0) * Double.parseDouble(data.getHeight());
				} else {
					e = (1 / data.getDistance()) / d
							* Double.parseDouble(data.getHeight());
				}
				e1 += e;
			}
			double ele = Double.parseDouble(df.format(e1));
			details.setElevation(ele);
			//圆盘没有连接实时提送时，不显示入土深度
			if(machine!=null){
				double dep = Double.parseDouble(df.format(machine.getZ()
						- details.getElevation()));
			    details.setDepth(dep);
			}
			double eff = Double.parseDouble(df.format(pile_z
					- details.getElevation()));
			details.setEffective_length(eff);
			// Group rows are held in tempList so that copyList can append them after the rows with
			// unique names.
			tempList.add(details);
		}
		System.out.println("list_supporting0000000000------------>"+list_supporting.size());
		copyList();
	}
	/**
	 * Euclidean distance in the plane; for example (3, 4) measured from (0, 0) gives 5.
	 */
	protected double distanceCenter(double dou_x, double dou_y,
			double currentX, double currentY) {
		double distance = Math.sqrt(Math.abs((dou_x - currentX))
				* Math.abs((dou_x - currentX))
				+ Math.abs((dou_y - currentY))
				* Math.abs((dou_y - currentY)));

		return distance;

	}

	/**
	 * Appends the group rows and then orders all rows: names made only of digits come first in
	 * numeric order, and the others follow in string order. The names "10", "2", "B", "A" come out
	 * as 2, 10, A, B.
	 */
	public void copyList() {
		
		System.out.println("tempList---------------->"+tempList.size());
		list_supporting.addAll(tempList);
		tempList.clear();
		List<SupportingDetails> list01 = new ArrayList<SupportingDetails>();
		List<SupportingDetails> list02 = new ArrayList<SupportingDetails>();
		for(int i=0;i<list_supporting.size();i++){
			SupportingDetails data = list_supporting.get(i);
			if(isNumeric(data.getName())){
                list01.add(data);
			}else{
				list02.add(data);
			}
		}
		 Collections.sort(list02,  
		            new Comparator<SupportingDetails>() {  
		  
						@Override
		                public int compare(SupportingDetails arg0, SupportingDetails arg1) {  
		                    return arg0.getName().compareTo(arg1.getName());  
		                }  
		            }
		    );  
		 // Comparing parsed integers puts "2" before "10", whereas a string comparison would put
		 // "10" first.
		 Collections.sort(list01, new Comparator<SupportingDetails>(){

				@Override
				public int compare(SupportingDetails arg0,
						SupportingDetails arg1) {
					
					int hits0 = Integer.parseInt(arg0.getName());
					int hits1 = 0;
					if(!"".equals(arg1.getName())){
						hits1 = Integer.parseInt(arg1.getName());
					}
					if ( hits1 < hits0 ) {

						return 1;

					} else if ( hits1 == hits0 ){  

						return 0;

					} else {
						
						return -1;
					}
				}

	    }); 
		list_supporting.clear();
		list_supporting.addAll(list01);
		list_supporting.addAll(list02);
		System.out.println("list_supporting111111111111------------>"+list_supporting.size());
	}
	
	/**
	 * Scans from the last character to the first and returns false at the first character that
	 * Character.isDigit rejects.
	 */
	public static boolean isNumeric(String str) { 
		   int i = str.length();
		   while (--i >= 0) {   
			   if (!Character.isDigit(str.charAt(i))) {   
				   return false; 
			   } 
		   }
		   return true;  
	}
}
