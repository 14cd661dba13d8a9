/*
 * Builds a themed dialog listing rows that each have a name, an optional icon and a check box,
 * with at most one row checked. The builder's package-private selectedIndex is the shared
 * selection. setSelectPosition seeds it, SingleSelectItemClickListener replaces it on each tap,
 * the adapter checks the row whose position equals it, and the confirm and cancel listeners pass
 * it on. The rows and listeners live on the builder, and create() ties them to a new dialog on
 * each call.
 */
package com.garrivik.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleSelectListDialog extends Dialog {

	public SingleSelectListDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public static class SingleSelectDialogBuilder {
		private String dialogTag = "SingleSelectListDialog";
		
		/**
		 * Each row is a map with "name" holding the text and "img" holding a drawable id, where -1
		 * means no icon. getView reads exactly these keys.
		 */
		private List<Map<String, Object>> items;
		private Context context;		
        private String title = null;
		private String positiveText = null;
		private String negativeText= null;

		/**
		 * -1 means nothing is checked. Any value outside 0 to count-1 likewise leaves every box
		 * unchecked, because no position matches it.
		 */
		int selectedIndex = -1;	
		OnClickListener itemClickListener;
		OnClickListener positiveListener;
		OnClickListener negativeListener;
		
		public SingleSelectDialogBuilder(Context context){
			this.context = context;
			this.items = new ArrayList<Map<String, Object>>();
		}
		
		public SingleSelectDialogBuilder setTitle(int titleId){
			this.title = (String) context.getText(titleId);
			return this;
		}
				
		/**
		 * Call this before showing to pre-check a row; for example, 1 checks the second row. The
		 * index is not checked against the number of items.
		 */
		public void setSelectPosition(int index){
			this.selectedIndex = index;
		}			
		
		/**
		 * Until this is called the confirm container stays hidden. The listener receives
		 * selectedIndex as which.
		 */
		public SingleSelectDialogBuilder setPositiveButton(int textId, OnClickListener listener){
			this.positiveText = (String) context.getText(textId);
			this.positiveListener = listener;
			return this;
		}
		
		public SingleSelectDialogBuilder setNegativeButton(int textId, OnClickListener listener){
			this.negativeText = (String) context.getText(textId);
			this.negativeListener = listener;
			return this;
		}
		
		/**
		 * Rows appear in the order they are added, and duplicate names are kept as separate rows.
		 */
		public void addItem(int icon, String name){
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("img", icon);
			item.put("name", name);
			this.items.add(item);
		}
		
		public void addItem(String name){
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("img", -1);
			item.put("name", name);
			this.items.add(item);
		}
		
		public void setItemClickListener(OnClickListener listener) {
			this.itemClickListener = listener;
		}
		
		/**
		 * Each call builds a new dialog that shares the builder's item list and selectedIndex, so
		 * a later dialog from the same builder opens with the last tapped row checked.
		 */
		public SingleSelectListDialog create(){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final SingleSelectListDialog dialog = new SingleSelectListDialog(context, R.style.CustomDialog);
			View layout = inflater.inflate(R.layout.dialog_list, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			((TextView) layout.findViewById(R.id.title_textView)).setText(title);
			
			SingleSelectItemAdapter adapter = new SingleSelectItemAdapter(context, items);
			((ListView)layout.findViewById(R.id.listView)).setAdapter(adapter);
			((ListView)layout.findViewById(R.id.listView)).setOnItemClickListener(new SingleSelectItemClickListener(this, adapter, dialog));
						
			if(positiveText != null){				
				((Button)layout.findViewById(R.id.positive_button)).setText(positiveText);
				((Button)layout.findViewById(R.id.positive_button)).setOnClickListener(
						new SingleSelectPositiveClickListener(this, dialog)
				);
			}else{
				layout.findViewById(R.id.buttonLayout_confirm).setVisibility(View.GONE);
			}
			
			if(negativeText != null){				
				((Button)layout.findViewById(R.id.negative_button)).setText(negativeText);
				((Button)layout.findViewById(R.id.negative_button)).setOnClickListener(
						new SingleSelectNegativeClickListener(this, dialog)
				);
				
			}else{
				layout.findViewById(R.id.buttonLayout_cancel).setVisibility(View.GONE);
			}
								
			dialog.setContentView(layout);
			return dialog;
		}	
				
		public class SingleSelectItemAdapter extends BaseAdapter {
			private List<Map<String, Object>> items;
			private Context context;
			
			public SingleSelectItemAdapter(Context context, List<Map<String, Object>> items){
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
				SingleSelectItemHolder holder = null;
				Map<String, Object> obj = this.items.get(position);
				if(convertView == null){
					holder = new SingleSelectItemHolder();
					
					LayoutInflater layoutInflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = layoutInflater.inflate(R.layout.item_dialog, null);
					
					holder.icon = (ImageView) view.findViewById(R.id.img);
					holder.name = (TextView) view.findViewById(R.id.name);
					holder.checkBox = (CheckBox) view.findViewById(R.id.select);
					view.setTag(holder);
				}else{
					holder = (SingleSelectItemHolder) convertView.getTag();
					view = convertView;
				}
				
				String name = (String) obj.get("name");
				int icon = (Integer) obj.get("img");
				// Visibility is set in both branches because a recycled row may still show the
				// icon of the row it held before.
				if(icon == -1){
					holder.icon.setVisibility(View.GONE);
				}else{
					holder.icon.setVisibility(View.VISIBLE);
					holder.icon.setImageResource(icon);
				}
				holder.name.setText(name);
				
				// The box's visibility and checked state are set on every bind, because a recycled
				// view may carry another row's state. For example, with selectedIndex 0, a view
				// moved from row 0 to row 5 is unchecked here.
				holder.checkBox.setVisibility(View.VISIBLE);
				// selectedIndex is the enclosing builder's field and is read at each bind, so a
				// notifyDataSetChanged after a tap shows the new selection.
				if(selectedIndex == position){					
					holder.checkBox.setChecked(true);
				}else{
					holder.checkBox.setChecked(false);
				}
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
	 * The name the callers build with; the same builder as SingleSelectDialogBuilder.
	 */
	public static class Builder extends SingleSelectDialogBuilder {
		public Builder(Context context){
			super(context);
		}
	}
	
	static final class SingleSelectItemHolder{
		ImageView icon;
		TextView name;
		CheckBox checkBox;
	}
}
