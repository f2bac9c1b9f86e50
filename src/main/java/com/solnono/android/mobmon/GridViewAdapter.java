/*
 * Adapts a list of Item values to the main-menu grid, inflating the given layout and reusing views
 * through a ViewHolder stored as the view tag. Each known menu position gets its own background
 * and icon, and the alarm and message tiles show a count badge. The counts come from someEvent and
 * alarmevent, which store the number and call notifyDataSetChanged so the grid redraws.
 */
package com.solnono.android.mobmon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class GridViewAdapter extends ArrayAdapter<Item> implements
		MessageFragment.OnSomeEventListener {

	Context mContext;
	int resourceId;
	/**
	 * Replaced by the list passed to the constructor; that same list also backs the ArrayAdapter,
	 * so getItem reads from it.
	 */
	ArrayList<Item> data = new ArrayList<Item>();

	public GridViewAdapter(Context c, int layoutResourceId, ArrayList<Item> data) {
		super(c, layoutResourceId, data);
		this.mContext = c;
		this.resourceId = layoutResourceId;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;
		// A recycled view already carries its ViewHolder tag, so the findViewById lookups run only
		// when a new view is inflated.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(resourceId, parent, false);
			holder = new ViewHolder();
			holder.l = view.findViewById(R.id.gridlayout);
			holder.imgItem = (ImageView) view.findViewById(R.id.imgItem);
			holder.txtItem = (TextView) view.findViewById(R.id.txtItem);
			holder.count = (TextView) view.findViewById(R.id.countmessage);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Item item = getItem(position);
		holder.txtItem.setText(item.getTitle());
		// Tiles are styled by position, not by item content, so the item order must match the
		// Constant.MAIN_MENU_* indices. Every branch sets the badge visibility because recycled
		// views keep their previous badge state.
		if (position == Constant.MAIN_MENU_ALARMS) {
			holder.l.setBackground(mContext.getResources().getDrawable(
					R.drawable.ovrzmnhy));
			holder.imgItem.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.ic_alarm_white_48dp));
			// A zero count hides the badge; for example, an mAlarmCount of 3 shows a visible badge
			// reading 3.
			if(mAlarmCount==0){
				holder.count.setVisibility(View.INVISIBLE);
			}
			else{
				holder.count.setVisibility(View.VISIBLE);
			}
			holder.count.setText(String.valueOf(mAlarmCount));		
		}
		else if(position==Constant.MAIN_MENU_MESSAGES){
			holder.l.setBackground(mContext.getResources().getDrawable(
					R.drawable.tphwclqj));
			holder.imgItem.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.ic_mail_outline_white_48dp));
			if(mCount==0){
				holder.count.setVisibility(View.INVISIBLE);
			}
			else{
				holder.count.setVisibility(View.VISIBLE);
			}
			
			
			holder.count.setText(String.valueOf(mCount));
			
		}
		else if (position == Constant.MAIN_MENU_SERVERS) {
			holder.count.setVisibility(View.INVISIBLE);
			holder.l.setBackground(mContext.getResources().getDrawable(
					R.drawable.usvzfacl));
			holder.imgItem.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.ic_computer_white_48dp));
		}
		else if (position == Constant.MAIN_MENU_SETTINGS) {
			holder.count.setVisibility(View.INVISIBLE);
			holder.l.setBackground(mContext.getResources().getDrawable(
					R.drawable.pndmsbwh));
			holder.imgItem.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.ic_settings_white_48dp));
				
			
		}
		return view;

	}

	static class ViewHolder {
		View l;
		TextView txtItem, count;
		ImageView imgItem;
	}
	/**
	 * Both start at 0, so both badges stay hidden until the first event arrives.
	 */
	private int mCount=0,mAlarmCount=0;;
	

	/**
	 * The message count from the listener interface replaces the old value rather than adding to
	 * it.
	 */
	@Override
	public void someEvent(int s) {
		mCount = s;
		notifyDataSetChanged();
		
	}
	public void alarmevent(int s){
		mAlarmCount=s;
		notifyDataSetChanged();
	}
	public void setcount(){
		
	}

	

}
