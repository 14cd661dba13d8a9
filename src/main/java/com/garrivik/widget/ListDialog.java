/*
 * Builds a themed dialog that lists rows, each with a name and an optional icon, plus optional
 * confirm and cancel buttons. The builder keeps the rows, the listeners and the selection state.
 * create() builds an adapter over the builder's own item list and hands the builder to separate
 * listener classes, which read and write its package-private selectedIndex, selectable and
 * listener fields. A row tap records the position when an item listener is set. The buttons later
 * pass that index on, or -1 while none has been recorded.
 */
package com.garrivik.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListDialog extends Dialog {

	public ListDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public static class ListDialogBuilder {
		private String dialogTag = "ListDialog";
		
		/**
		 * Each row is a map whose "name" key holds the text and whose "img" key holds a drawable
		 * id, or -1 for no icon. The adapter reads exactly these keys and casts "img" to Integer.
		 */
		private List<Map<String, Object>> items;
		private Context context;		
        private String title = null;
		private String positiveText = null;
		private String negativeText= null;

		/**
		 * -1 means no row is chosen yet. Only ListItemClickListener changes it, and only when an
		 * item listener is set.
		 */
		int selectedIndex = -1;	
		/**
		 * When true, a row without its own icon shows the circle_select mark if it is at
		 * selectedIndex, and a tap refreshes the list so the mark moves.
		 */
		boolean selectable = false;
		OnClickListener itemClickListener;
		OnClickListener positiveListener;
		OnClickListener negativeListener;
		
		public ListDialogBuilder(Context context){
			this.context = context;
			this.items = new ArrayList<Map<String, Object>>();
		}
		
		public ListDialogBuilder setTitle(int titleId){
			this.title = (String) context.getText(titleId);
			return this;
		}		
		public ListDialogBuilder setTitle(String title){
			this.title = title;
			return this;
		}
		
		/**
		 * Rows appear in the order they are added, and duplicate names stay separate rows.
		 */
		public void addItem(int icon, String name){
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("img", icon);
			item.put("name", name);
			this.items.add(item);
		}
		
		public void addItem(String name){
			Map<String, Object> item = new HashMap<String, Object>();
			// -1 is the no-icon marker that getView tests for.
			item.put("img", -1);
			item.put("name", name);
			this.items.add(item);
		}
		
		public void setItemClickListener(OnClickListener listener) {
			this.itemClickListener = listener;
		}
		
		public void setOnClickListener(OnClickListener listener) {
			setItemClickListener(listener);
		}
		
		/**
		 * The listener gets the row's position as both id and position, and its text. The dialog
		 * closes after the listener has run.
		 */
		public void setItemClickListener(final OnItemClickListener listener) {
			// which is the row position that ListItemClickListener passes in, so items.get(which)
			// is the tapped row. That caller refreshes the adapter only after this dismissal has
			// run.
			this.itemClickListener = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onItemClick(dialog, which, which, (String) items.get(which).get("name"));
					dialog.dismiss();
				}
			};
		}
		
		/**
		 * Each call makes a new dialog, but the adapter and the click listeners share this
		 * builder's list and fields. A selection made in one dialog therefore carries into the
		 * next dialog built from the same builder.
		 */
		public ListDialog create(){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final ListDialog dialog = new ListDialog(context, R.style.CustomDialog);
			View layout = inflater.inflate(R.layout.dialog_list, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			((TextView) layout.findViewById(R.id.title_textView)).setText(title);
			
			ListItemAdapter adapter = new ListItemAdapter(context, items);
			((ListView)layout.findViewById(R.id.listView)).setAdapter(adapter);
			((ListView)layout.findViewById(R.id.listView)).setOnItemClickListener(new ListItemClickListener(this, dialog, adapter));
			
			
			if(positiveText != null){				
				((Button)layout.findViewById(R.id.positive_button)).setText(positiveText);
				((Button)layout.findViewById(R.id.positive_button)).setOnClickListener(
						new ListPositiveClickListener(this, dialog)
				);
			}else{
				// Without text the whole confirm container is hidden, not just the button.
				layout.findViewById(R.id.buttonLayout_confirm).setVisibility(View.GONE);
			}
			
			if(negativeText != null){				
				((Button)layout.findViewById(R.id.negative_button)).setText(negativeText);
				((Button)layout.findViewById(R.id.negative_button)).setOnClickListener(
						new ListNegativeClickListener(this, dialog)
				);
				
			}else{
				layout.findViewById(R.id.buttonLayout_cancel).setVisibility(View.GONE);
			}

			dialog.setContentView(layout);
			return dialog;
		}	
		
		
		public class ListItemAdapter extends BaseAdapter {
			private List<Map<String, Object>> items;
			private Context context;
			
			public ListItemAdapter(Context context, List<Map<String, Object>> items){
				this.context = context;
				this.items = items;
			}

			@Override
			public int getCount() {
				return this.items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = null;
				ListItemHolder holder = null;
				Map<String, Object> obj = this.items.get(position);
				// A new row inflates item_dialog and stores its views in a holder in the tag. A
				// recycled row reuses that holder and so skips findViewById.
				if(convertView == null){
					holder = new ListItemHolder();
					
					LayoutInflater layoutInflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = layoutInflater.inflate(R.layout.item_dialog, null);
					
					holder.icon = (ImageView) view.findViewById(R.id.img);
					holder.name = (TextView) view.findViewById(R.id.name);
					view.setTag(holder);
				}else{
					holder = (ListItemHolder) convertView.getTag();
					view = convertView;
				}
				
				String name = (String) obj.get("name");
				int icon = (Integer) obj.get("img");
				// Every branch sets the icon's visibility, because a recycled view may still show
				// the icon or mark of the row it last held. For example, with selectable on and
				// selectedIndex 2, an icon-less row 2 shows circle_select while rows 0 and 1 hide
				// it.
				if(icon == -1){
					holder.icon.setVisibility(View.GONE);
					// items without an icon show a mark on the selected row
					if(selectable){
						if(position == selectedIndex){
							holder.icon.setVisibility(View.VISIBLE);
							holder.icon.setImageResource(R.drawable.circle_select);
						}						
					}
				}else{
					holder.icon.setVisibility(View.VISIBLE);
					holder.icon.setImageResource(icon);
				}
				holder.name.setText(name);
				return view;
			}		
			
		}
		
		/**
		 * Each call builds and shows a new dialog, and a tap outside that dialog cancels it.
		 */
		public void show(){
			Dialog dialog = this.create();
			dialog.show();
			dialog.setCanceledOnTouchOutside(true);
		}
		
	}
	
	/**
	 * The name the callers build with; the same builder as ListDialogBuilder.
	 */
	public static class Builder extends ListDialogBuilder {
		public Builder(Context context){
			super(context);
		}
	}
	
	public interface OnItemClickListener {
		void onItemClick(DialogInterface dialog, int id, int position, String text);
	}
	
	/**
	 * Held in a row view's tag so getView can rebind the view without searching its children
	 * again.
	 */
	static final class ListItemHolder{
		ImageView icon;
		TextView name;
	}
}
