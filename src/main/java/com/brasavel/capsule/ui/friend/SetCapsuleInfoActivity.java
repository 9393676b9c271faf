/*
 * Collects a new holder's profile after a device is added: avatar, name, birthday, SIM number,
 * height, weight, grade, relation and gender. It submits the profile with the avatar file, then
 * polls the server's holder list until the new holder appears. The device type from the launch
 * extras decides which rows are shown and which fields are required. Choice dialogs and the
 * relation screen write their picks back into the text views and into sex, gradeflag and
 * relationflag, which uploadInfo reads. A successful upload starts a timer that calls getHolderOne
 * every 15 seconds on the UI thread. initHolder or leaveAfterLastPoll then moves to the main
 * screen once the holder is found or timeCount passes 8.
 */
package com.brasavel.capsule.ui.friend;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.PictureActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderDetailBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.SexChooseActivity;
import com.brasavel.capsule.ui.setting.watch.RelationActivity;
import com.brasavel.utils.EditTextUtils;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ChooseDialog;
import com.brasavel.widget.DateWindow;
import com.brasavel.widget.ProgressHUD;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SetCapsuleInfoActivity extends PictureActivity {

	@ViewInject(R.id.avatar)
	private ImageView headImage;
	@ViewInject(R.id.name)
	private EditText etName;
	@ViewInject(R.id.phone)
	private EditText etPhone;
	private DateWindow dateWin;
	@ViewInject(R.id.birthday)
	private TextView tvBirthday;
	@ViewInject(R.id.tv_height)
	private TextView ed_height;
	@ViewInject(R.id.tv_weight)
	private TextView ed_weight;
	private MyChooseDialog sexDialog;
	@ViewInject(R.id.tv_sex)
	private TextView sexTV;
	@ViewInject(R.id.tv_grade)
	private TextView tv_grade;
	@ViewInject(R.id.phone_button)
	private LinearLayout ll_phone;

	@ViewInject(R.id.ll_height)
	private LinearLayout ll_height;
	@ViewInject(R.id.ll_weight)
	private LinearLayout ll_weight;
	@ViewInject(R.id.ll_grade)
	private LinearLayout ll_grade;
	@ViewInject(R.id.ll_relationship)
	private LinearLayout rl_relation;
	@ViewInject(R.id.tv_relation)
	private TextView tv_relation;
	/**
	 * Resource label arrays; relationflag and gradeflag index into them, so the server receives
	 * positions rather than the shown labels.
	 */
	String[] relation;
	String[] grade;
	private static final int BABY_RELATION = 0x73;
	private String maleUnit;
	private String femalelUnit;
	private int sexInt;
	private static final int REQUEST_SEX = 1000;

	/**
	 * Gender word sent to the server, either "male" or "woman"; it defaults to male to match sexTV
	 * being set to maleUnit in onCreate.
	 */
	private String sex = "male";

	/**
	 * Set in initHolder when the returned list contains holderId, and reset to false just before
	 * leaving for the main screen.
	 */
	private boolean isAddSuccess = false;

	private File headFile;

	/**
	 * Read from the "holderId" extra and compared with each holder returned by polling to detect
	 * that the new holder is listed.
	 */
	private long holderId;
	private Timer getHolderTimer;
	private TimerTask getHolderTask;
	private String mCurrentPhotoPath;

	private MyChooseDialog weightDialog;
	private MyChooseDialog heightDialog;
	private MyChooseDialog gradeDialog;
	/**
	 * Appended to the chosen number for display and stripped again in uploadInfo, so only the bare
	 * number is submitted.
	 */
	private String heightHint;
	private String weightHint;
	private int gradeflag = 0;
	private int relationflag;
	int deviceType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_add_capsule_info, R.string.add_capsule_info,
				true);
		ViewUtils.inject(this);
		hideLeftBtn();
		Bundle bundle = getIntent().getExtras();
		// A missing key reads as 0 for both holderId and deviceType.
		holderId = bundle.getLong("holderId");
		deviceType = bundle.getInt("deviceType");

		Resources res = getResources();
		relation = res.getStringArray(R.array.add_capsule_relation);
		grade = res.getStringArray(R.array.add_capsule_grade);
		maleUnit = getResources().getString(R.string.add_capsule_m);
		femalelUnit = getResources().getString(R.string.add_capsule_w);
		heightHint = res.getString(R.string.hight_hint);
		weightHint = res.getString(R.string.weight_hint);
		initDialog();

		// Candy devices hide all four extra rows, Gen1 shows them all, and any other type shows
		// height, weight and grade but not relation.
		if (App.isCandy("" + deviceType)) {
			ll_height.setVisibility(View.GONE);
			ll_weight.setVisibility(View.GONE);
			ll_grade.setVisibility(View.GONE);
			rl_relation.setVisibility(View.GONE);
		} else if (App.isGen1("" + deviceType)) {
			ll_height.setVisibility(View.VISIBLE);
			ll_weight.setVisibility(View.VISIBLE);
			ll_grade.setVisibility(View.VISIBLE);
			rl_relation.setVisibility(View.VISIBLE);
		} else {
			ll_height.setVisibility(View.VISIBLE);
			ll_weight.setVisibility(View.VISIBLE);
			ll_grade.setVisibility(View.VISIBLE);
			rl_relation.setVisibility(View.GONE);
		}
		// The first grade label is shown by default, matching gradeflag's initial index 0.
		tv_grade.setText(grade[0]);
		sexTV.setText(maleUnit);
		// The SIM row appears only for Gen2, the same type for which uploadInfo requires a phone
		// number.
		if (App.isGen2("" + deviceType)) {
			ll_phone.setVisibility(View.VISIBLE);
		} else {
			ll_phone.setVisibility(View.GONE);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void initDialog() {
		// dialog types: 1 height, 2 weight, 4 grade, 5 sex
		heightDialog = new MyChooseDialog(this, ChooseDialog.TYPE_HEIGHT);
		sexDialog = new MyChooseDialog(this, ChooseDialog.TYPE_SEX);
		weightDialog = new MyChooseDialog(this, ChooseDialog.TYPE_WEIGHT);
		gradeDialog = new MyChooseDialog(this, ChooseDialog.TYPE_GRADE);
		dateWin = new DateWindow(this, DateWindow.BIRTHDAY_YEAR_VALUE);
		// A parsed date later than now raises a toast and keeps the old text, so "2999-01-01" is
		// rejected. If parsing fails, the raw string is still shown.
		dateWin.setDataListener(new DateWindow.DataListener() {

			@Override
			public void setData(String date) {
				if (!TextUtils.isEmpty(date)) {
					try {
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyy-MM-dd");
						Date birDay = dateFormat.parse(date);
						if (birDay.getTime() > System.currentTimeMillis()) {
							ToastUtil.show(SetCapsuleInfoActivity.this,
									R.string.birthday_after_today);
							return;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					tvBirthday.setText(date);
				}
			}
		});
	}

	/**
	 * List picker for grade: tapping item i shows grade[i] and stores i in gradeflag, the same
	 * effect as the TYPE_GRADE branch of MyChooseDialog.
	 */
	private void ShowGradeDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.add_capsule_grade)
				.setItems(grade, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						tv_grade.setText(grade[which]);
						gradeflag = which;
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Limits are applied on every resume; the name is capped at 16 characters.
		EditTextUtils.limitInput(etName, 16);
		EditTextUtils.limitInput(etPhone);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here stops further polls from being scheduled once the screen is destroyed.
		if (getHolderTask != null) {
			getHolderTask.cancel();
			getHolderTask = null;
		}
		if (getHolderTimer != null) {
			getHolderTimer.cancel();
			getHolderTimer = null;
		}
	}

	@OnClick({ 2131493086, 2131493065, 2131493083, 2131493077, 2131493080,
			2131493055, 2131493071, 2131493074, 2131493068 })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_avatar:
			this.showPopupMenu();
			break;
		case R.id.birthday_button:
			dateWin.show(tvBirthday.getText().toString());
			break;
		case R.id.layout_Sex:
			Intent intent = new Intent(SetCapsuleInfoActivity.this,
					SexChooseActivity.class);
			// Maps the stored gender to a dialog index: "woman" gives 1, anything else gives 0.
			if ("male".equals(sex)) {
				sexInt = 0;
			} else if ("woman".equals(sex)) {
				sexInt = 1;
			} else {
				sexInt = 0;
			}
			sexDialog.show();
			sexDialog.setCurrent(sexInt);
			break;
		case R.id.ll_height:
			heightDialog.setCurrent(ed_height.getText().toString());
			heightDialog.show();
			break;
		case R.id.ll_weight:
			weightDialog.setWeightCurrent(ed_weight.getText().toString());
			weightDialog.show();
			break;
		case R.id.ll_grade:
			// An empty grade text preselects index 0; otherwise the dialog is positioned by the
			// shown label.
			if (StringUtil.isEmpty(tv_grade.getText().toString())) {
				gradeDialog.setCurrent(0);
			} else {
				gradeDialog.setGradeCurrent(tv_grade.getText().toString());
			}
			gradeDialog.show();
			break;
		case R.id.ll_relationship:
			// The current relation index is passed as a string with need_save false; the pick
			// comes back under BABY_RELATION in onActivityResult.
			Intent intentF = new Intent(SetCapsuleInfoActivity.this,
					RelationActivity.class);
			intentF.putExtra("relation", String.valueOf(relationflag));
			intentF.putExtra("need_save", false);
			startActivityForResult(intentF, BABY_RELATION);
			break;
		case R.id.AddInfo_FinishBtn:
			uploadInfo();
			break;
		}
	}

	/**
	 * The back key does nothing, so the user cannot back out of this screen with it; the left
	 * button is also hidden in onCreate.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Checks run in order and the first failure shows its toast and stops: phone (Gen2 only),
	 * nickname, birthday, then height and weight only for BabyWei types. A field counts as blank
	 * when it trims to empty, so a Gen2 form with no phone and no name shows only the SIM hint.
	 */
	private void uploadInfo() {

		String nickname = etName.getText().toString();
		String birthday = tvBirthday.getText().toString();
		String phone = etPhone.getText().toString();

		if (App.isGen2("" + deviceType) && phone.trim().length() <= 0) {
			ToastUtil.show(this,
					getResources().getString(R.string.set_capsuleinfo_sim_hint));
		} else if (nickname.trim().length() <= 0) {
			ToastUtil
					.show(this, this.getResources().getString(
							R.string.add_capsule_nickname_hint));
		} else if (birthday.trim().length() <= 0) {
			ToastUtil.show(this,
					getResources().getString(R.string.add_capsule_birthday_hint));
		} else if (ed_height.getText().toString().equals("")
				&& App.isBabyWei("" + deviceType)) {
			ToastUtil.show(this,
					getResources().getString(R.string.add_capsule_height_hint));
		} else if (ed_weight.getText().toString().equals("")
				&& App.isBabyWei("" + deviceType)) {
			ToastUtil.show(this,
					getResources().getString(R.string.add_capsule_weight_hint));
		} else {
			// The progress shown here is dismissed in onApiResult on failure, or later by the
			// polling flow.
			ProgressHUD.showProgress(this, R.string.add_capsule_adding);
			String heightStr = ed_height.getText().toString();
			// Removes the display suffix, so "120" followed by heightHint becomes "120".
			heightStr = heightStr.replace(heightHint, "");
			String weightStr = ed_weight.getText().toString();
			weightStr = weightStr.replace(weightHint, "");

			HolderDetailBean bean = new HolderDetailBean();
			bean.setHolderId(holderId);
			bean.setName(nickname);
			bean.setBirthday(birthday);
			bean.setHeight(heightStr);
			bean.setSim(phone);
			bean.setWeight(weightStr);
			bean.setGender(sex);
			// Grade and relation go out as index strings; gradeflag 2 becomes "2".
			bean.setGrade(gradeflag + "");
			bean.setRelation(relationflag + "");

			// The outcome arrives through onApiResult.
			SWHttpApi.addHolderInfo(this, bean, headFile);
		}
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {

		// Success does not leave the screen; polling starts instead, so the new holder is
		// confirmed in the server list before moving on.
		if (success) {// 成功
			StartTimer();

		} else {// 失败
			ProgressHUD.dismissProgress(this, false,
					getString(R.string.add_capsule_info_failure));
		}
	}

	/**
	 * For each list element it checks for holderId, saves the whole list and re-applies the
	 * current holder. Each element has its own try, so one exception does not stop the loop. A
	 * match cancels the task, while the timer stays alive until onDestroy.
	 */
	private void initHolder(List<HolderBean> lists) {
		for (int i = 0; i < lists.size(); i++) {
			try {
				if (lists.get(i).getHolderId() == holderId) {
					isAddSuccess = true;
					if (getHolderTask != null) {
						getHolderTask.cancel();
						getHolderTask = null;
					}
				}

				DBAdapter.saveHolders(this, lists);

				// Reads the stored current holder and writes it back, only when the database holds
				// at least one holder.
				if (DBAdapter.getHolders(this).size() != 0) {
					HolderBean bean = DBAdapter.getCurrentHolder(this);
					DBAdapter.setCurrentHolder(this, bean);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		if (isAddSuccess) {
			ProgressHUD.dismissProgress(this);
			if (lists.size() > 0) {
				// The last list element becomes the current holder, which need not be the matched
				// one.
				DBAdapter.setCurrentHolder(this, lists.get(lists.size() - 1));
			}
			isAddSuccess = false;
			LogUtils.i("添加设备成功");
			App.startMain(this, true);
			return;
		}
		LogUtils.d("第" + timeCount + "次刷新");
		// timeCount is incremented before each request, so the first poll runs with 1. The ninth
		// poll sees 9 > 8 and leaves even without a match.
		if (timeCount > 8) {
			if (getHolderTask != null) {
				getHolderTask.cancel();
				getHolderTask = null;
			}
			ProgressHUD.dismissProgress(this);

			App.startMain(this, true);
		}

	}

	/**
	 * Writes each dialog pick back into the form. Height and weight trim the value, drop "cm" or
	 * "kg" and append the hint, so " 120cm" shows as "120" plus heightHint. A gender label
	 * matching neither unit falls back to male.
	 */
	class MyChooseDialog extends ChooseDialog {

		public MyChooseDialog(Context context, int dataType) {
			super(context, dataType);
		}

		@Override
		protected void onResult(int type, String value, int index) {
			switch (type) {
			case ChooseDialog.TYPE_HEIGHT:
				value = value.trim().replace("cm", "");
				ed_height.setText(value + heightHint);
				break;
			case ChooseDialog.TYPE_WEIGHT:
				value = value.trim().replace("kg", "");
				ed_weight.setText(value + weightHint);
				break;
			case ChooseDialog.TYPE_GRADE:
				tv_grade.setText(value);
				gradeflag = index;
				break;
			case ChooseDialog.TYPE_SEX:
				sexTV.setText(value);
				if (maleUnit.equals(value)) {
					sex = "male";
				} else if (femalelUnit.equals(value)) {
					sex = "woman";
				} else {
					sex = "male";
				}
				break;
			}
		}
	};

	/**
	 * monthOfYear is zero-based. Index 8 gives "09"; index 9 first gives "010" and is then
	 * overwritten with "10" by the second check. A day of 5 becomes "05".
	 */
	private void showStartTimeDialog(final TextView textView) {
		Calendar c = Calendar.getInstance();
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {

				String month = monthOfYear + "";
				String day = dayOfMonth + "";
				if (monthOfYear < 10) {
					month = String.format("0%d", monthOfYear + 1);
				}
				if (monthOfYear + 1 >= 10) {
					month = String.format("%d", monthOfYear + 1);
				}
				if (dayOfMonth < 10) {
					day = String.format("0%d", dayOfMonth);
				}
				textView.setText(String.format("%d-%s-%s", year, month, day));
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
				.get(Calendar.DAY_OF_MONTH)).show();

	}

	/**
	 * REQUEST_SEX maps sex_result 0 or 1 to a label and gender and ignores other values. If it
	 * gets null data, it returns before the avatar refresh. BABY_RELATION looks up the label for
	 * the returned index.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_SEX:
			if (data != null) {
				sexInt = data.getIntExtra("sex_result", -1);
				if (sexInt == 0) {
					sexTV.setText(this.getResources().getString(
							R.string.add_capsule_m));
					sex = "male";
				} else if (sexInt == 1) {
					sexTV.setText(this.getResources().getString(
							R.string.add_capsule_w));
					sex = "woman";
				}
			} else {
				return;
			}
			break;
		case BABY_RELATION:
			if (data != null) {
				int which = data.getExtras().getInt("relation");
				relationflag = which;
				tv_relation.setText(relation[which]);

			}
			break;

		default:
			break;
		}

		// Runs after any result that does not return early, so returning from the relation screen
		// also redraws the avatar from the saved path.
		if (mCurrentPhotoPath != null) {
			headFile = new File(mCurrentPhotoPath);
			ImageUtils.displayImage(this, headImage, mCurrentPhotoPath);
		}
	}

	/**
	 * Stores the path and builds the headFile that uploadInfo sends; a null path leaves the
	 * previous avatar in place.
	 */
	@Override
	public void handleTakePicture(String picPath) {
		mCurrentPhotoPath = picPath;
		if (mCurrentPhotoPath != null) {
			headFile = new File(mCurrentPhotoPath);
			ImageUtils.displayImage(this, headImage, mCurrentPhotoPath);
		}
	}

	/**
	 * Counts polls across all StartTimer calls; it is only ever incremented.
	 */
	private int timeCount = 0;

	private void StartTimer() {
		ProgressHUD.showProgress(this, R.string.get_holder_capsule);
		// A new Timer is created on every call, and the previous timer and task are cancelled here.
		// getHolderTask is what onDestroy and initHolder cancel; onDestroy also cancels the timer.
		if (getHolderTimer != null) {
			getHolderTimer.cancel();
		}
		// The true flag runs the timer on a daemon thread. A delay of 0 makes the first poll run
		// at once, then every 15 000 ms.
		getHolderTimer = new Timer(true);
		if (getHolderTask != null) {
			getHolderTask.cancel();
		}
		getHolderTask = new TimerTask() {
			@Override
			public void run() {
				// Each tick moves to the UI thread, so the counter, views and request all start
				// from there.
				runOnUiThread(new Runnable() {
					public void run() {
						LogUtils.i("刷新设备" + timeCount + "次");
						timeCount++;
						getHolderOne(SetCapsuleInfoActivity.this);
					}
				});
			}
		};
		LogUtils.i("15s后刷新设备");
		getHolderTimer.schedule(getHolderTask, 0, 15 * 1000);

	}

	/**
	 * Past 8 polls it cancels the task, so no further ticks run, but it still sends this last
	 * request. A "1" code passes the list to initHolder, while any other code or a network failure
	 * goes to leaveAfterLastPoll. That call acts only past the limit, so earlier failures simply
	 * wait for the next tick.
	 */
	public void getHolderOne(Context context) {
		if (timeCount > 8) {
			if (getHolderTask != null) {
				getHolderTask.cancel();
				getHolderTask = null;
			}
		}
		SWHttpApi.getHolderList(new BaseApi.Callback() {
			@Override
			public void onSuccess(Object result, ApiEnum apiInt, Object tag) {
				// Only a code of "1" is treated as a holder list.
				if ("1".equals(((ReturnBean) result).getCode())) {
					ReturnBean<List<HolderBean>> holderBean = (ReturnBean<List<HolderBean>>) result;
					List<HolderBean> lists = holderBean.getObject();
					initHolder(lists);
				} else {
					leaveAfterLastPoll();
				}
			}

			@Override
			public void onFailure(HttpException he, ApiEnum apiInt, Object tag) {
				leaveAfterLastPoll();
			}
		}, App.getUser(context).getId());
	}

	/**
	 * Past the poll limit the screen leaves to MainTabActivity, whether or not the watch was found.
	 */
	private void leaveAfterLastPoll() {
		if (timeCount > 8) {
			ProgressHUD.dismissProgress(this);
			Intent intent = new Intent(this, MainTabActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

}
