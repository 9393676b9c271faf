/*
 * Shows a grid of head images, labelled from the head_image_choose string array, with a red border
 * on the current choice taken from the "HeadImage" extra. A tap turns the grid position into an
 * avatar index and returns it with HEAD_IAMGE_RESULT_CODE. Grid positions 0 to 5 map to indexes 1
 * to 6, and position 6 maps to 0. HEAD_ICONS is therefore ordered with the default image last, and
 * the isBabyweiK7 extra swaps in a second set in the same order.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderDetailBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.widget.imageview.CircleImageView;

/**
 * Head image selection; returns the chosen image index as "back_image".
 */
public class HeadImageChooseActivity extends BaseActivity {

	@ViewInject(R.id.lv_relationlist)
	private GridView relationLV;

	private RelationAdapater relationAdapater;
	private Intent intent;
	/**
	 * Avatar index as the caller numbers it (0 = default), not a grid position: index 3 sits at
	 * position 2 and index 0 at position 6.
	 */
	private int current = -1;
	private HolderBean holderBean;
	private HolderDetailBean holderDetailBean;
	private boolean isBabyweiK7 = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_relation, R.string.member_choose_head_iamge,
				true);
		ViewUtils.inject(this);
		intent = getIntent();
		holderBean = DBAdapter.getCurrentHolder(this);
		// A missing extra gives 0, which highlights the default cell.
		current = intent.getIntExtra("HeadImage", 0);
		isBabyweiK7 = intent.getBooleanExtra("isBabyweiK7", false);
		if (isBabyweiK7) {
			// The replacement set keeps the same seven-entry order with the default last, so the
			// index mapping is unchanged.
			HEAD_ICONS = new int[] { R.drawable.avatar_2_1,
					R.drawable.avatar_2_2, R.drawable.avatar_2_3,
					R.drawable.avatar_2_4, R.drawable.avatar_2_holder_boy,
					R.drawable.avatar_2_holder_girl, R.drawable.avatar_2_def };
		}
		relationLV.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		relationAdapater = new RelationAdapater();
		relationLV.setAdapter(relationAdapater);
		relationLV.setOnItemClickListener(relationAdapater);
	}

	/**
	 * Grid of head images; the last position maps to the default image (index 0).
	 */
	private class RelationAdapater extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		public int getCount() {
			// getView indexes HEAD_ICONS by position, so this array must have no more than seven
			// labels.
			return getResources().getStringArray(R.array.head_image_choose).length;
		}

		public String getItem(int index) {
			return getResources().getStringArray(R.array.head_image_choose)[index];
		}

		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (contentView == null) {
				contentView = LayoutInflater.from(HeadImageChooseActivity.this)
						.inflate(R.layout.griditem_relation, null);
				viewHolder = new ViewHolder();
				viewHolder.iconIV = (CircleImageView) contentView
						.findViewById(R.id.iv_icon);
				viewHolder.relationTV = (CheckedTextView) contentView
						.findViewById(R.id.tv_relation);
				contentView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) contentView.getTag();
			}
			viewHolder.relationTV.setText(getItem(position));
			viewHolder.iconIV.setImageResource(HEAD_ICONS[position]);
			// Example: current 0 highlights position 6; current 4 highlights position 3 through
			// the branch below.
			if (current == 0 && position == 6) {
				viewHolder.iconIV.setBorderColor(0xffff0000);
			} else {
				// Border color 0 clears the highlight left on a recycled cell.
				viewHolder.iconIV.setBorderColor((current == position + 1) ? 0xffff0000
						: 0);
			}
			return contentView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Example: tapping position 6 returns 0, and tapping position 2 returns 3.
			if (position == 6) {
				current = 0;
			} else {
				current = (position + 1);
			}
			Intent request_intent = new Intent();
			request_intent.putExtra("back_image", current);
			// The caller has to check this custom result code, not RESULT_OK.
			setResult(AddAndSetMemberActivity.HEAD_IAMGE_RESULT_CODE, request_intent);
			finish();
		}
	}

	private class ViewHolder {
		CircleImageView iconIV;
		CheckedTextView relationTV;
	}

	/**
	 * Default image last, to match the grid position 6 to index 0 mapping.
	 */
	public int[] HEAD_ICONS = { R.drawable.avatar_1_1, R.drawable.avatar_1_2,
			R.drawable.avatar_1_3, R.drawable.avatar_1_4,
			R.drawable.avatar_1_holder_boy, R.drawable.avatar_1_holder_girl,
			R.drawable.avatar_1_def, };
}
