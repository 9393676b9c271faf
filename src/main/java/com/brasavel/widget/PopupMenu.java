/*
 * Wraps a PopupWindow that holds a ListView of HolderBean rows. create() builds it and
 * showAtLocation shows it below an anchor view. Item clicks go to the OnMenuItemClickListener
 * together with this PopupMenu, so the listener can read the caller's tag or content values and
 * dismiss the menu. create() must run before showAtLocation, which uses popupWindow without a null
 * check. dismiss() does nothing before then.
 */
package com.brasavel.widget;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;

import java.util.List;

public class PopupMenu {
	private Context context;
	private PopupWindow popupWindow;
	private OnMenuItemClickListener onMenuItemClickListener;
	
	/**
	 * Data attached by the caller and returned unchanged by getTag.
	 */
	private Object tag;
	private ContentValues contentValues;
	
	public interface OnMenuItemClickListener{
		void onClick(PopupMenu pop , AdapterView<?> parent, View view, int position, long id);
	}
	
	public PopupMenu(Context context) {
		this.context = context;
	}
	
	/**
	 * Each call builds a new window and replaces the previous listener and popupWindow.
	 */
	public void create(List<HolderBean> listMap , OnMenuItemClickListener responseListener){
		onMenuItemClickListener = responseListener;
		View popupView = LayoutInflater.from(context).inflate(
				R.layout.popup_menu, null);
		ListView listView = (ListView) popupView.findViewById(R.id.popup_menu_listview);
		HolderCapsuleAdapter adapter = new HolderCapsuleAdapter(context, listMap);
		listView.setAdapter(adapter);
		listView.setDividerHeight(1);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(onMenuItemClickListener!=null){
					onMenuItemClickListener.onClick(PopupMenu.this,parent,view,position,id);
				}
			}
		});
		
		// Full width, with height wrapped to the list. The final true makes the window focusable.
		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.menu_anim);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);

		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		// Any touch that reaches the root view instead of being taken by a list row closes the
		// popup.
		popupWindow.getContentView().setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (popupWindow.isShowing()) {
							popupWindow.dismiss();
						}
						return true;
					}
				});
	}
	
	public void dismiss(){
		if(popupWindow!=null){
			popupWindow.dismiss();
		}
	}
	public void showAtLocation(View parent, int gravity, int x, int y) {
		// Shows the popup below parent, shifted by x and y.
		popupWindow.showAsDropDown(parent, x, y);
		popupWindow.update();
	}
	
	class HolderCapsuleAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<HolderBean> listMap;

		public HolderCapsuleAdapter(Context context, List<HolderBean> listMap) {
			this.listMap = listMap;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return listMap.size();
		}

		@Override
		public Object getItem(int position) {
			return listMap.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderBean capsule = listMap.get(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.holder_capsule_item,
						null);
			}
			// The ViewHolder is cached in the row's tag, so findViewById runs only once per
			// inflated row.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.ivHead = (ImageView) convertView
						.findViewById(R.id.capsule_item_head);
				holder.ivHead1 = (ImageView) convertView
						.findViewById(R.id.capsule_item_head1);
				convertView.setTag(holder);
			}
			ImageView head;
			// Row 0 shows its head image in ivHead and hides ivHead1, and every other row does the
			// reverse. Both branches set both visibilities, so a recycled row always shows the
			// right one.
			if (position == 0) {
				holder.ivHead1.setVisibility(View.GONE);
				holder.ivHead.setVisibility(View.VISIBLE);
				head= holder.ivHead;
			} else {
				holder.ivHead1.setVisibility(View.VISIBLE);
				holder.ivHead.setVisibility(View.GONE);
				head= holder.ivHead1;
			}
			
			capsule.showHeadOnImageView(context, head);
			return convertView;
		}

		public class ViewHolder {
			public ImageView ivHead = null, ivHead1 = null;
		}
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	public ContentValues getContentValues(){
		// Created on first access and kept for the life of the menu, so repeated calls return the
		// same instance.
		if(contentValues==null){
			contentValues = new ContentValues();
		}
		return contentValues;
	}
	
}
