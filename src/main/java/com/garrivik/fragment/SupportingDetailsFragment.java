/*
 * Shows, for one pile, a pull-to-refresh table of supporting points built from a list of surveyed
 * addresses, with each point's elevation, depth and effective length. onCreate reads the arguments
 * packed by newInstance, and onCreateView wires the list and calls getData. getData builds rows on
 * a worker thread into tempList and reports through myHandler. On the main thread the handler
 * merges the rows into the adapter's list via copyList, or ends the refresh with a toast. A
 * 30-second timeout runnable on the same handler ends a stalled load, and isRequesting, shared by
 * thread, handler and refresh listener, drops a result that arrives after that timeout.
 */
package com.garrivik.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.adapter.SupportingDetailsAdapter;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.AddressData;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.SupportingDetails;
import com.garrivik.bean.Suppporting;
import com.garrivik.planeview.PlanePoint;
import com.garrivik.service.Controller;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SupportingDetailsFragment extends BaseFragment implements View.OnClickListener{
	private Context context;
	private Button back_button, more_btn;
	private PullToRefreshListview listView;
	private SupportingDetailsAdapter adapter;
	private String userId;// 用户名
	private int totalCount = 0;
	private final int ROW_COUNT = 10;
	/**
	 * First page bounds, inclusive: 0 to ROW_COUNT - 1, that is 0 to 9, reset on every refresh.
	 */
	private int start = 0, end = 9;
	private boolean isRequesting = false, isResume = false;
	private View loadMoreView;// 底部
	private TextView foot_more;
	private ProgressBar foot_progress;
	/**
	 * The pile's x and y are the centre for every support distance; z is the level from which the
	 * effective length is measured.
	 */
	private double pile_x,pile_y,pile_z;
	private List<AddressData> list_data;
	private Project project;
	private List<SupportingDetails> list;
	private LinearLayout layout01;
	private ProgressDialog dialog;
	private Controller controller;
	/**
	 * Filled by the worker thread and emptied on the main thread by copyList after it merges the
	 * rows.
	 */
	private List<SupportingDetails> tempList= new ArrayList<SupportingDetails>();
	private String pile_name;
	 private List<Suppporting> list_supp = new ArrayList<Suppporting>();
	 /**
	  * Groups of same-named supports; the flat list_supp ends holding at most one ungrouped
	  * support.
	  */
	 private List<List<Suppporting>> list_repeat = new ArrayList<List<Suppporting>>();
	 private PlanePoint machine;
	 private Map<Integer, Double> list_dis;
	/**
	 * The list is cast to Serializable, so a List implementation that is not Serializable throws
	 * ClassCastException here; a null machine leaves every row's depth unset.
	 */
	public static SupportingDetailsFragment newInstance(List<AddressData> list,double pile_x,double pile_y,double pile_z,String pile_name ,PlanePoint machine){
		SupportingDetailsFragment fragment = new  SupportingDetailsFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("list", (Serializable) list);
		bundle.putDouble("pile_x", pile_x);
		bundle.putDouble("pile_y", pile_y);
		bundle.putDouble("pile_z", pile_z);
		bundle.putString("pile_name", pile_name);
		bundle.putSerializable("machine", machine);
		fragment.setArguments(bundle);
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		controller = Controller.getController(context);
		SharedPreferences pres = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// Empty string when the "config" preferences hold no user id.
		userId = pres.getString("userid", "");
		pile_x  = getArguments().getDouble("pile_x");
		pile_y  = getArguments().getDouble("pile_y");
		pile_z  = getArguments().getDouble("pile_z");
		pile_name = getArguments().getString("pile_name");
		machine = (PlanePoint) getArguments().getSerializable("machine");
		// Without a list argument list_data stays null, and getData then fails inside its try
		// block and reports 1002.
		if(getArguments().getSerializable("list") != null){
			list_data = (List<AddressData>) getArguments().getSerializable("list");
		}
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_supporting_details,container,false);
		back_button = (Button) view.findViewById(R.id.back_button);
		listView = (PullToRefreshListview) view.findViewById(R.id.listView);
		// Inflated without a parent and made unclickable, the footer serves only as a status line
		// with a progress bar.
		loadMoreView = inflater.inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		// The footer is added before setAdapter, as older ListView versions require.
		listView.addFooterView(loadMoreView);
		// Listener and adapter come before getData so that the list exists when the first result
		// is merged.
		setListener();
		setAdapter();
		getData();
		return view;
	}
	private void setListener() {
		back_button.setOnClickListener(this);
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Ignoring pulls during a load keeps two threads from filling tempList at once.
				if (isRequesting) {
					return;
				}
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				if (NetworkUtils.isNetworkConnected(getActivity())) {
					// All buffers are cleared so the reload rebuilds every row;
					// notifyDataSetChanged keeps the ListView in step with the emptied list.
					list.clear();
					list_supp.clear();
					list_repeat.clear();
					tempList.clear();
					adapter.notifyDataSetChanged();
					start = 0;
					end = ROW_COUNT - 1;
					getData();
				}else{
					myHandler.sendEmptyMessage(1000);
				}
			}
		});
		listView.setItemsCanFocus(true);  
	}
	private void setAdapter() {
		list = new ArrayList<SupportingDetails>();
		adapter = new SupportingDetailsAdapter(getActivity(), list);
		listView.setAdapter(adapter);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			// Back pops the top back-stack entry, which closes this screen.
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}
	private void getData() {
		// Offline, no thread starts and message 1000 ends the refresh with a no-connection toast.
		if (!NetworkUtils.isNetworkConnected(getActivity())) {
			myHandler.sendEmptyMessage(1000);
			return;
		}
		isRequesting = true;
		// The timeout is cancelled by the handler as soon as any message arrives.
		myHandler.postDelayed(timeout, 30000L);
		new Thread() {
			@Override
			@SuppressLint("NewApi")
			public void run() {
				super.run();
				Message msg = new Message();
				msg.what = 1004;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					Thread.sleep(1000);// 停1秒
					list_supp.clear();
					list_repeat.clear();
					// Each address gives up to three supports, and all of them share that
					// address's distance to the pile; unparsable X or Y coordinates throw and end
					// in 1002.
					for(int i = 0;i < list_data.size();i++){
						AddressData data = list_data.get(i);
						double dis = distanceCenter(Double.parseDouble(data.getX()), Double.parseDouble(data.getY()), pile_x, pile_y);
						if(!"".equals(data.getOne_supporting_name())){
							Suppporting s = new Suppporting();
							s.setName(data.getOne_supporting_name());
							s.setHeight(data.getOne_elevation());
							s.setDistance(dis);
							list_supp.add(s);
						}
						if(!"".equals(data.getTwo_supporting_name())){
							Suppporting s = new Suppporting();
							s.setName(data.getTwo_supporting_name());
							s.setHeight(data.getTwo_elevation());
							s.setDistance(dis);
							list_supp.add(s);
						}
						if(!"".equals(data.getThree_supporting_name())){
							Suppporting s = new Suppporting();
							s.setName(data.getThree_supporting_name());
							s.setHeight(data.getThree_elevation());
							s.setDistance(dis);
							list_supp.add(s);
						}
					}
					List<Suppporting> list_temp = new ArrayList<Suppporting>();
					list_temp.addAll(list_supp);
					// 每轮之后下标都回到1继续分组，最后剩下的一个留在list_supp中
					for(int w = 0;w < list_supp.size();w = 0, w++){
						Suppporting s = list_supp.get(w);
						List<Suppporting> list_i = new ArrayList<Suppporting>();
						// Taking s out of the copy first keeps the name scan from adding s to its
						// own group a second time.
						list_temp.remove(s);
						// Matched items leave list_supp but stay in list_temp; their name can't be
						// chosen again, since no same-named item remains in list_supp.
						for(int j = (list_temp.size()-1);j >= 0;j--){
							Suppporting s1 = list_temp.get(j);
							if(s.getName().equals(s1.getName())){
								list_i.add(s1);
								list_supp.remove(s1);
							}
						}
						list_i.add(s);
						list_supp.remove(s);
						list_repeat.add(list_i);
					}
					System.out.println("list_repeat-------------------------->"+ list_repeat.size());
					System.out.println("list_supp-------------------------->"+ list_supp.size());
					double ele,e,eff,dep;
					// The lone leftover becomes a row whose elevation is its own height rounded to
					// three decimals.
					for(int e01 = 0;e01 < list_supp.size();e01++){
						SupportingDetails details = new SupportingDetails();
						Suppporting data = list_supp.get(e01);
						details.setName(data.getName());
						details.setElevation(Double.parseDouble(df.format(Double.parseDouble(data.getHeight()))));
						if(machine != null){
							// Depth is the machine point's z minus the elevation.
							dep = Double.parseDouble(df.format(machine.getZ() - details.getElevation()));
							details.setDepth(dep);
						}
						// Effective length is the pile top z minus the elevation.
						eff = Double.parseDouble(df.format(pile_z - details.getElevation()));
						details.setEffective_length(eff);
						tempList.add(details);
					}
					// Each group's elevation is an inverse-distance weighted mean of its heights.
					// Example: distances 1 and 3 with heights 10 and 14 give weights 0.75 and
					// 0.25, so 7.5 + 3.5 = 11.0.
					for (int r = 0; r < list_repeat.size(); r++) {
						SupportingDetails details = new SupportingDetails();
						List<Suppporting> list_item = list_repeat.get(r);
						double m = 0, m1 = 0;
						ele = 0;
						int zero = 0;
						for (int j = 0; j < list_item.size(); j++) {
							Suppporting data = list_item.get(j);
							double dt = data.getDistance();
							if (dt == 0) {
								zero++;
							}
							// A zero distance makes m infinite, but then only the zero branch
							// below reads the weights.
							m1 = 1 / dt;
							m = m + m1;
						}
						for (int k = 0; k < list_item.size(); k++) {
							Suppporting data = list_item.get(k);
							details.setName(data.getName());
							if (zero > 0) {
								// When supports lie exactly on the pile, only they count, equally
								// weighted: distances 0, 0, 5 with heights 10, 12, 20 give 5 + 6 +
								// 0 = 11.
								e = (data.getDistance() == 0 ? 1.0 / zero : 0) * Double.parseDouble(data.getHeight());
							} else {
								e = ((1 / data.getDistance()) / m)* Double.parseDouble(data.getHeight());
							}
							ele = ele + e;
						}
						ele = Double.parseDouble(df.format(ele));
						details.setElevation(ele);
						if (machine != null) {
							dep = Double.parseDouble(df.format(machine.getZ()- details.getElevation()));
							details.setDepth(dep);
						}
						eff = Double.parseDouble(df.format(pile_z - details.getElevation()));
						details.setEffective_length(eff);
						tempList.add(details);
					}
					// Success is marked last, so an exception at any earlier step leaves 1002.
					msg.what = 1003;
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = e;
					msg.what = 1002;
				}
				// After the timeout has reset isRequesting, the late result is not sent.
				if (isRequesting) {
					myHandler.sendMessage(msg);
				}

			}
		}.start();

	}
	/**
	 * The US symbols keep '.' as the separator so Double.parseDouble can read the text back;
	 * 12.34567 formats as "12.346".
	 */
	DecimalFormat df = new DecimalFormat("#.000", new DecimalFormatSymbols(Locale.US));
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// The superclass call runs a posted Runnable such as timeout; every message then
			// cancels a pending timeout.
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			// When the fragment is detached nothing is touched, and isRequesting is not reset
			// either.
			if(isAdded()){
				switch (msg.what) {
				case 1000:
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(ProgressBar.GONE);
					foot_more.setText(R.string.rerefresh);
					toast(getString(R.string.no_connection));
					break;
				case 1001:
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(ProgressBar.GONE);
					foot_more.setText(R.string.rerefresh);
					// The timeout toast appears only while a load is still counted as pending.
					if (isRequesting) {
						toast(getString(R.string.connection_timeout));
					}
					break;
				case 1002:
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(ProgressBar.GONE);
					foot_more.setText(R.string.rerefresh);
					toast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
					break;
				case 1004:
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(ProgressBar.GONE);
					foot_more.setText(R.string.rerefresh);
					if (msg.obj != null) {
						toast((String) msg.obj);
					}
					break;
				case 1003:
					// The worker's rows are merged only here, on the main thread, before the
					// adapter is told to redraw.
					copyList();
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
					foot_progress.setVisibility(ProgressBar.GONE);
					foot_more.setText("");
					System.out.println("listdetails---------------------->"+ list.size());
					break;
				}
				// When the timeout runnable itself is dispatched, its callback is set and what is
				// 0, so nothing is reset; the 1001 message it sends then shows the toast and
				// clears isRequesting.
				if (msg.getCallback() == null)
					isRequesting = false;
			}
		}
	};
	/**
	 * Sends 1001 through the handler, so the timeout is handled like any other outcome.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Plain Euclidean distance in the plane: (3,4) from (0,0) gives 5.
	 */
	protected double distanceCenter(double x , double y ,double currentX,double currentY){
		return Math.sqrt(Math.abs(x - currentX)*Math.abs(x - currentX) + Math.abs(y - currentY)*Math.abs(y - currentY));
	}
	/**
	 * A new row replaces the first existing row with the same name, then all rows are ordered:
	 * numeric names by value first, then the rest by string order.
	 */
	public void copyList(){
		for (SupportingDetails temp : tempList) {
			for(int i = 0;i < list.size();i++){
				if(temp.getName().equals(list.get(i).getName())){
					list.remove(i);
					break;
				}
			}
		}
		list.addAll(tempList);
		tempList.clear();
		List<SupportingDetails> list01 = new ArrayList<SupportingDetails>();//名称为数字
		List<SupportingDetails> list02 = new ArrayList<SupportingDetails>();//名称非数字
		for(int i=0;i< list.size();i++){
			SupportingDetails data = list.get(i);
			// An empty name counts as numeric here.
			if(isNumeric(data.getName())){
				list01.add(data);
			}else{
				list02.add(data);
			}
		}
		Collections.sort(list02,new Comparator<SupportingDetails>() {  
	       @Override  
	       public int compare(SupportingDetails arg0, SupportingDetails arg1) {  
	    	   return  arg0.getName().compareTo(arg1.getName());
	       }  
		});
		Collections.sort(list01,new Comparator<SupportingDetails>() {  
	        @Override  
	        public int compare(SupportingDetails arg0, SupportingDetails arg1) {  
	        	int hits0 = Integer.parseInt(arg0.getName());  
	            int hits1 = 0;
	            // An empty second name compares as 0.
	            if(!"".equals(arg1.getName())){
	            	hits1 = Integer.parseInt(arg1.getName());
	            }
	            if (hits1 < hits0) {  
	                return 1;  
	            } else if (hits1 == hits0) {  
	                return 0;  
	            } else {  
	                return -1;  
	            }  
	        }  
	    });  
		// Example ordering: "10", "B", "2", "A" becomes "2", "10", "A", "B".
		list.clear();
		list.addAll(list01);
		list.addAll(list02);
	}
	/**
	 * Checks every character from the end with Character.isDigit; the empty string has none to
	 * reject and returns true.
	 */
	public static boolean isNumeric(String str) {
	    int i = str.length();
	    while(--i >= 0) {
	        if(!Character.isDigit(str.charAt(i))) {
	            return false;
	        }
	    }
	    return true;
	}
}
