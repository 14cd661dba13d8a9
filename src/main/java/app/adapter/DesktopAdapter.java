/*
 * Fills a RecyclerView grid of app tiles from a list of AppInfo and adds one extra "add app" tile
 * after the last entry. Each app tile shows its icon, loaded with rounded corners, and either its
 * display name or its name depending on a language string resource. Click and long-click listeners
 * from the setters are attached at bind time, so they must be set before tiles are bound.
 */
package app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ui.listener.OnAppClickListener;
import app.core.ui.listener.OnAppLongClickListener;
import app.desktop.cache.AppInfo;
import app.util.ResUtils;

import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class DesktopAdapter extends
		RecyclerView.Adapter<DesktopAdapter.DesktopViewHolder> {

	private List<AppInfo> items;
	private Context context;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	private String language;
	private OnAppClickListener clickListener;
	private OnAppLongClickListener longClickListener;
	
	public DesktopAdapter(List<AppInfo> items, Context context) {
		// A null list becomes an empty one, so the grid still shows the add tile alone.
		if (items == null) {
			items = new ArrayList<AppInfo>();
		}

		this.items = items;
		this.context = context;
		// Only the exact resource value "true" makes onBindViewHolder show display names.
		language = context.getString(R.string.app_language_en);
		
		initImageLoader();
	}
	
	private void initImageLoader(){
		imageLoader = ImageLoader.getInstance();
		displayOptions = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(ResUtils.dp2px(context, 48.0F)))
				.showStubImage(R.drawable.icon_yuan3_lan)
				.showImageForEmptyUri(R.drawable.icon_yuan3_lan)
				.showImageOnFail(R.drawable.icon_yuan3_lan).cacheInMemory()
				.cacheOnDisc().build();
	}

	@Override
	public void onBindViewHolder(DesktopViewHolder holder, int position) {
		// Positions past the list are the add tile. With 4 apps, positions 0 to 3 are apps and
		// position 4 is the add tile.
		if (position < items.size()) {
			AppInfo model = items.get(position);
			imageLoader.displayImage("http://files.example/" + model.getIconUrl(),
					holder.imageView, displayOptions);
			if ( "true".equals(language)){
				holder.textView.setText(model.getDisplayName());
			} else {
				holder.textView.setText(model.getName());
			}
			
			// The listeners read the holder's position when pressed: a drag moves tiles without
			// binding them again.
            if (null != clickListener ) {
				holder.container.setOnClickListener(new ItemClickListener(holder,model));
            }
            
            if (null != longClickListener ) {
            	holder.container.setOnLongClickListener(new ItemLongClickListener(holder));
            }
		} else {
			holder.textView.setText(context.getString(R.string.add_app));
			holder.imageView.setImageResource(R.drawable.icon_tianjia2);
			
            if (null != clickListener ) {
				// The add tile passes a null item, which lets the click listener tell it apart
				// from an app tile.
				holder.container.setOnClickListener(new ItemClickListener(holder,null));
            }
            
            if (null != longClickListener ) {
            	holder.container.setOnLongClickListener(new ItemLongClickListener(holder));
            }
		}
	}

	public void setClickListener(OnAppClickListener clickListener1) {
		clickListener = clickListener1;
    }
	
	public void setLongClickListener(OnAppLongClickListener longClickListener1 ) {
		longClickListener = longClickListener1;
    }
	
	@Override
	public int getItemCount() {
		// One more than the list size, to make room for the add tile.
		return items.size() + 1;
	}

	@Override
	public DesktopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated with no parent, so the root's layout parameters from the XML are not applied.
		View v = LayoutInflater.from(context).inflate(R.layout.item_desktop,
				null);
		DesktopViewHolder vh = new DesktopViewHolder(v);
		return vh;
	}

	class DesktopViewHolder extends RecyclerView.ViewHolder {
		private ImageView imageView;
		private TextView textView;
		private LinearLayout container;

		public DesktopViewHolder(View itemView) {
			super(itemView);

			imageView = (ImageView) itemView.findViewById(R.id.imageView);
			textView = (TextView) itemView.findViewById(R.id.textView);
			container = (LinearLayout) itemView.findViewById(R.id.desktop_layout);
		}
	}
	
	private class ItemClickListener implements View.OnClickListener {

		private DesktopViewHolder holder ;
		
		private AppInfo item ;
		
		public ItemClickListener(DesktopViewHolder holder1 ,  AppInfo model) {
			holder = holder1;
			item = model;
		}

		@Override
		public void onClick(View v) {
			// The position is read from the holder at click time, while the item is the one
			// captured at the last bind.
			clickListener.onAppClick(v, holder.getAdapterPosition(), item);
		}
	}
	
	private class ItemLongClickListener implements View.OnLongClickListener {

		private DesktopViewHolder holder ;
	
		public ItemLongClickListener(DesktopViewHolder holder1 ) {
			holder = holder1;
		}

		@Override
		public boolean onLongClick(View v) {
			longClickListener.onAppLongClick(v, holder.getAdapterPosition());
			return true;
		}
	}

}
