/*
 * Lets the user pick how they relate to a watch holder from a grid of labelled avatars, then hands
 * the chosen index back to the caller. The grid adapter keeps the selection in current, which
 * starts from the incoming relation extra and changes on each tap. Pressing the title-bar save
 * button either returns at once or, when saving is required, first sends the updated holder detail
 * to the server. Only after that update succeeds is the relation copied into the holder, written
 * to the local database and returned. The relation arrives as a string extra but goes back as an
 * int extra under the same key.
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
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.imageview.CircleImageView;

/**
 * 选择主手表与当前用户的关系
 */
public class RelationActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Read with a default of true, so callers must pass false to skip the server update.
	 */
	public static final String EXTRA_NEED_SAVE = "need_save";
	public static final String EXTRA_RELATION = "relation";
	
	public static final int RESULT_RELATION = 13;
	
	/**
	 * Avatars indexed by grid position, so cell n of the relation array shows HEAD_ICONS[n].
	 */
	public static final int[] HEAD_ICONS = { //
	R.drawable.avatar_1_1, //
			R.drawable.avatar_1_2, //
			R.drawable.avatar_1_3, //
			R.drawable.avatar_1_4, //
			R.drawable.avatar_1_def, //
	};
	
	public static final int[] HEAD_ICONS_K7 = { //
	R.drawable.avatar_2_1, //
			R.drawable.avatar_2_2, //
			R.drawable.avatar_2_3, //
			R.drawable.avatar_2_4, //
			R.drawable.avatar_2_def, //
	};
	
	@ViewInject(R.id.lv_relationlist)
	private GridView relationLV;
	private RelationAdapater relationAdapater;
	private Intent intent;
	private boolean needSave;
	private HolderBean holderBean;
	private HolderDetailBean holderDetailBean;
	/**
	 * Index of the selected relation; it holds -1 only until onCreate parses the extra.
	 */
	private int current = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithRightText(R.layout.act_relation,
				R.string.detail_my_isbaby, R.string.save, this, true);
		ViewUtils.inject(this);
		intent = getIntent();
		needSave = intent.getBooleanExtra(EXTRA_NEED_SAVE, true);
		// Parsed with 0 given as the fallback value, so the first relation is preselected when no
		// usable value is passed.
		current = StringUtil.toInt(intent.getStringExtra(EXTRA_RELATION), 0);
		if (!needSave) {
		}
		holderBean = (HolderBean) intent.getSerializableExtra("holderbean");
		holderDetailBean = (HolderDetailBean) intent
				.getSerializableExtra("holder_detailbean");
		
		// The adapter draws its own highlight from current rather than from the grid's checked
		// state.
		relationLV.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		relationAdapater = new RelationAdapater();
		relationLV.setAdapter(relationAdapater);
		relationLV.setOnItemClickListener(relationAdapater);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_abs_btn_right:
			// The relation is written into the detail before branching, so a request sent below
			// carries the newly chosen index.
			if (holderDetailBean != null) {
				holderDetailBean.setRelation(String.valueOf(current));
			}
			// Saving needs the detail bean; without it only a failure toast is shown and the
			// screen stays open.
			if (needSave && holderDetailBean == null) {
				ToastUtil.show(this, R.string.progress_dialog_msg_failed_default);
			} else if (needSave) {
				SWHttpApi.updateHolderDetail(this, holderDetailBean);
			} else {
				// When no save is wanted, the index is returned without any request.
				setResult();
			}
			break;
		}
	}
	
	@Override
	public void onStart(ApiEnum apiInt, Object tag) {
		// The holder update shows the processing text, and any other request shows the loading
		// text.
		switch (apiInt) {
		case UPDATE_HOLDER_INFO:
			ProgressHUD.showProgress(this, R.string.processing);
			break;
		default:
			ProgressHUD.showProgress(this, R.string.loading);
			break;
		}
	}
	
	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		// Any failure dismisses the progress with the generic failure message, whatever the
		// request was.
		if (!success) {
			switch (apiInt) {
			default:
				break;
			}
			ProgressHUD
					.dismissProgress(this,
							false,
							R.string.progress_dialog_msg_failed_default);
		} else {
			ProgressHUD.dismissProgress(this);
			switch (apiInt) {
			case UPDATE_HOLDER_INFO:
				ToastUtil.show(this,
						getResources().getString(R.string.submit_succeed));
				// The holder copy is updated only after the server accepts the change, so the
				// local database matches what was saved.
				if (holderBean != null) {
					holderBean.setRelation(String.valueOf(current));
				}
				DBAdapter.updateHolder(this, holderBean);
				setResult();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Returns current under EXTRA_RELATION with RESULT_OK and closes the screen; both the no-save
	 * path and a successful save end here.
	 */
	private void setResult() {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_RELATION, current);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * ViewHolder.
	 */
	private class ViewHolder {
		CircleImageView iconIV;
		CheckedTextView relationTV;
	}
	
	/**
	 * RelationAdapater.
	 */
	private class RelationAdapater extends BaseAdapter implements
			AdapterView.OnItemClickListener {
		@Override
		public int getCount() {
			// The labels come from a string array resource, so its length sets the number of grid
			// cells.
			return getResources().getStringArray(R.array.add_capsule_relation).length;
		}
		
		@Override
		public String getItem(int position) {
			return getResources()
					.getStringArray(R.array.add_capsule_relation)[position];
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(RelationActivity.this)
						.inflate(R.layout.griditem_relation, null);
				holder = new ViewHolder();
				holder.iconIV = (CircleImageView) convertView
						.findViewById(R.id.iv_icon);
				holder.relationTV = (CheckedTextView) convertView
						.findViewById(R.id.tv_relation);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.relationTV.setText(getItem(position));
			holder.iconIV.setImageResource(HEAD_ICONS[position]);
			// An opaque red border marks the selected cell, and 0 gives the others a fully
			// transparent one; for example, with current at 2 only the third cell is outlined.
			holder.iconIV.setBorderColor(current == position ? 0xffff0000 : 0);
			return convertView;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Storing the tap and calling notifyDataSetChanged redraws every cell, so the red
			// border moves to the new choice; nothing is sent until save.
			current = position;
			notifyDataSetChanged();
		}
		
	}
}
