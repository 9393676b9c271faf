/*
 * Shows three sound modes for a watch holder (general, vibration, mute), highlights the holder's
 * current one and sends a new choice to the server when the title-bar save button is pressed. Each
 * mode is stored as audio type 1, 2 or 3, and its on-screen index is that value minus one. The
 * text views and check images sit in two parallel lists, so selecting index i colours text i and
 * shows image i while hiding the rest. After the server accepts the change, the holder is written
 * to the local database and the screen closes; on failure it stays open.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.ProgressHUD;

import java.util.ArrayList;

/**
 * 情景模式
 */

public class SceneModeActivity extends BaseActivity implements BaseApi.Callback,
		View.OnClickListener {

	@ViewInject(R.id.tv_general)
	private TextView tvGeneral;
	@ViewInject(R.id.tv_vibration)
	private TextView tvVibration;
	@ViewInject(R.id.tv_mute)
	private TextView tvMute;

	@ViewInject(R.id.iv_general)
	private ImageView ivGeneral;
	@ViewInject(R.id.iv_vibration)
	private ImageView ivVibration;
	@ViewInject(R.id.iv_mute)
	private ImageView ivMute;

	/**
	 * Audio type of the highlighted mode: 1 general, 2 vibration, 3 mute.
	 */
	private int audioType = 1;
	private HolderBean holderBean;
	private ArrayList<TextView> tvList;
	private ArrayList<ImageView> ivList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithRightText(R.layout.act_scene_mode,
				R.string.mydetail_activity_scene_mode, R.string.save, this,
				true);
		ViewUtils.inject(this);
		// initData must run first because it loads the holder that the next line reads.
		initData();
		// Parsed with 1 as the fallback value; for example, "3" gives audioType 3 and view index
		// 2, the mute row.
		audioType = StringUtil.toInt(holderBean.getAduiotype(), 1);
		setViewState(audioType - 1);
	}

	private void initData() {
		holderBean = (HolderBean) this.getIntent().getSerializableExtra(
				"current_holder");
		// The scene mode array needs at least three entries, in the order general, vibration,
		// mute.
		tvGeneral.setText(getSceneItems()[0]);
		tvVibration.setText(getSceneItems()[1]);
		tvMute.setText(getSceneItems()[2]);
		tvList = new ArrayList<TextView>();
		tvList.add(tvGeneral);
		tvList.add(tvVibration);
		tvList.add(tvMute);
		ivList = new ArrayList<ImageView>();
		ivList.add(ivGeneral);
		ivList.add(ivVibration);
		ivList.add(ivMute);
	}

	/**
	 * Compares v against the text views only, so callers must pass a row's text view, not the row
	 * itself.
	 */
	private void setViewSelect(View v) {
		for (int i = 0; i < tvList.size(); i++) {
			if (v.equals(tvList.get(i))) {
				tvList.get(i).setTextColor(
						getResources().getColor(R.color.main_color));
				ivList.get(i).setVisibility(View.VISIBLE);
			} else {
				tvList.get(i).setTextColor(
						getResources().getColor(R.color.main_text_color));
				ivList.get(i).setVisibility(View.GONE);
			}
		}
	}

	private void setViewState(int sceneMode) {
		// Any index outside 0 to 2 matches no case and leaves every row unhighlighted.
		switch (sceneMode) {
		case 0:
			setViewSelect(tvGeneral);
			break;
		case 1:
			setViewSelect(tvVibration);
			break;
		case 2:
			setViewSelect(tvMute);
			break;
		}
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		if (!success) {
			switch (apiInt) {
			case SET_AUDIO_TYPE:
				ProgressHUD
						.dismissProgress(
								this,
								false,
								R.string.progress_dialog_msg_failed_default);
				break;
			default:
				break;
			}
		} else {
			switch (apiInt) {
			case SET_AUDIO_TYPE:
				// The holder already carries the new audio type from onClick, so the database copy
				// matches what the server accepted.
				DBAdapter.updateHolder(this, holderBean);
				ProgressHUD.dismissProgress(this);
				this.finish();
				break;

			default:
				break;
			}
		}
	}

	private String[] getSceneItems() {
		return getResources().getStringArray(R.array.scene_mode);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The annotation binds the three mode rows; the save button also reaches this method because
	 * this activity was passed as its listener in onCreate.
	 */
	@OnClick({ R.id.ll_general, R.id.ll_vibration, R.id.ll_mute })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_abs_btn_right:
			// Row taps only change audioType locally; the holder and the server are updated only
			// here.
			holderBean.setAduiotype(String.valueOf(audioType));
			SWHttpApi.setAudioType(this, holderBean.getHolderId() + "",
					holderBean.getAduiotype());
			ProgressHUD.showProgress(this, R.string.submiting);
			break;
		case R.id.ll_general:
			audioType = 1;
			setViewSelect(tvGeneral);
			break;
		case R.id.ll_vibration:
			audioType = 2;
			setViewSelect(tvVibration);
			break;
		case R.id.ll_mute:
			audioType = 3;
			setViewSelect(tvMute);
			break;
		}
	}
}
