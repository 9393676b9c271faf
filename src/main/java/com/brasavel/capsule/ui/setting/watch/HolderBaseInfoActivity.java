/*
 * Shows and edits one watch holder's basic profile: avatar, name, phone, sex, birthday, height,
 * weight, grade and relation. onCreate reads the HolderBean passed as "current_holder", sets up
 * the rows by device type and admin flag, and draws the cached values. It then asks the server for
 * full details; the GET_HOLDER_DETAIL result is merged into the local holder, the UI is redrawn
 * and holderDetailBean is set, which later edits write into. Pickers, the date window, the
 * relation screen, a new photo and text edits all set isChanged, and only admins get the Save
 * button. save() copies the screen values into holderDetailBean and sends them, and the
 * UPDATE_HOLDER_INFO result updates the local database and closes the screen.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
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
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.utils.EditTextUtils;
import com.brasavel.utils.FileLogger;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ChooseDialog;
import com.brasavel.widget.DateWindow;
import com.brasavel.widget.ProgressHUD;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own API callback, click listener and text watcher, so server results, row
 * taps and edits to the name and phone fields all arrive at the methods below.
 */
public class HolderBaseInfoActivity extends PictureActivity implements BaseApi.Callback, View.OnClickListener, TextWatcher {

	public static final String EXTRA_HOLDERDETAIL_BEAN = "holder_detailbean";
	public static final String EXTRA_HOLDERBEAN = "holderbean";
	public static final String EXTRA_HOLDER_DETAIL_MONITORID = "extra_monitor_id";
	public static final String EXTRA_HOLDER_DETAIL_HOLDERID = "extra_holder_id";
	public static final String EXTRA_HOLDER_DETAIL_IMEI = "extra_imei";
	/**
	 * These three keys are written in onSaveInstanceState.
	 */
	public static final String SAVE_INSTANCE_MONITORID = "instance_monitor_id";
	public static final String SAVE_INSTANCE_HOLDERID = "instance_holder_id";
	public static final String SAVE_INSTANCE_IMAGE_PATH = "save_instance_image_path";

	/**
	 * Request codes matched in onActivityResult for results from the sex and relation screens.
	 */
	public static final int REQUEST_CHOOSE_SEX = 11;
	public static final int REQUEST_RELATION = 2001;
	public static final int REQUEST_QR = 2002;

	@ViewInject(R.id.avatar)
	private ImageView avatarView;
	@ViewInject(R.id.name)
	private EditText ed_name;
	@ViewInject(R.id.phone_number)
	private EditText etPhoneNumber;
	@ViewInject(R.id.tv_sex)
	private TextView tv_Sex;
	@ViewInject(R.id.birthday)
	private TextView tv_birthday;
	@ViewInject(R.id.tv_height)
	private TextView tv_height;
	@ViewInject(R.id.tv_weight)
	private TextView tv_weight;
	@ViewInject(R.id.tv_grade)
	private TextView tv_grade;
	@ViewInject(R.id.tv_relation)
	private TextView tv_relation;
	@ViewInject(R.id.layout_content)
	private LinearLayout layoutContent;

	@ViewInject(R.id.icWeight)
	private View icWeight;
	@ViewInject(R.id.icBirthday)
	private View icBirthday;
	@ViewInject(R.id.icGrade)
	private View icGrade;
	@ViewInject(R.id.icHeight)
	private View icHeight;
	@ViewInject(R.id.icSex)
	private View icSex;

	@ViewInject(R.id.ic_name)
	private ImageView ic_name;
	@ViewInject(R.id.ll_height)
	private LinearLayout ll_height;
	@ViewInject(R.id.ll_weight)
	private LinearLayout ll_weight;
	@ViewInject(R.id.ll_grade)
	private LinearLayout ll_grade;
	@ViewInject(R.id.ll_relationship)
	private LinearLayout ll_relationship;

	@ViewInject(R.id.layout_man)
	private View layoutMan;
	@ViewInject(R.id.layout_femail)
	private View layoutFemail;
	@ViewInject(R.id.ic_avatar)
	private ImageView ic_avatar;
	@ViewInject(R.id.ic_relationship)
	private ImageView ic_relationship;

	/**
	 * Created in initView; its listener writes the picked birthday into holderDetailBean and the
	 * birthday label.
	 */
	private DateWindow dateWin;
	/**
	 * Sex as a picker index: 0 is male, 1 is female, -1 is unknown.
	 */
	private int sexInt;

	/**
	 * Localised labels: the sex names are compared against the sex label text, and the height and
	 * weight hints are appended to the shown numbers and stripped again in save().
	 */
	private String maleUnit;
	private String femalelUnit;
	private String heightHint, weightHint;

	private long monitorId;
	private long holderId;

	/**
	 * Stays null until GET_HOLDER_DETAIL succeeds; while it is null, isAdmin() returns false, so
	 * admin-only pickers stay closed and save() refuses.
	 */
	private HolderDetailBean holderDetailBean;

	/**
	 * Local path of a newly taken photo; it is only sent to the server when save() runs.
	 */
	private String mCurrentPhotoPath;

	private boolean isChanged;// if edittext not changed, no save

	private HolderBean currentHolder = null;
	private String deviceType;
	private MyChooseDialog myChooseDialog = null;

	/**
	 * The literal text "null" from stored data is treated as no value by the setters below.
	 */
	private String nullValue = "null";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_holder_settings, R.string.detail_jbxx, true);

		ViewUtils.inject(this); // 注入view和事件

		// initData must run first, because initView reads currentHolder and deviceType, which
		// initData fills.
		initData();
		initView();

		// Cached values are already shown at this point; the server request only refreshes them.
		getHolderDetail();
	}

	private void initView() {

		// Row visibility depends on the device type, and editability on the holder's admin flag.
		switchParticularDeviceType(deviceType);

		switchToParticularPerssion(deviceType, currentHolder.getIsAdmin());

		// Phone edits mark the form as changed through afterTextChanged.
		etPhoneNumber.addTextChangedListener(this);

		dateWin = new DateWindow(this, DateWindow.BIRTHDAY_YEAR_VALUE);

		dateWin.setDataListener(new DateWindow.DataListener() {

			@Override
			public void setData(String date) {
				// A future date is rejected with a toast. A date that fails to parse is still
				// accepted, because the catch only logs and falls through to the update.
				if (!TextUtils.isEmpty(date)) {

					try {
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
						Date birDay = dateFormat.parse(date);
						if (birDay.getTime() > System.currentTimeMillis()) {
							ToastUtil.show(HolderBaseInfoActivity.this, R.string.birthday_after_today);
							return;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}

					holderDetailBean.setBirthday(date);
					tv_birthday.setText(date);
					isChanged = true;
				}
			}
		});

		showCacheViewText(currentHolder);
	}

	private void initData() {

		// The holder arrives as a serialised extra; without it the activity calls finish().
		currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
		if (currentHolder == null) {
			finish();
			return;
		} else {
			// setPhoneText removes and re-adds this activity as watcher, so filling in the stored
			// SIM does not count as a user edit.
			setPhoneText(currentHolder.getSim());

			maleUnit = getResources().getString(R.string.add_capsule_m);
			femalelUnit = getResources().getString(R.string.add_capsule_w);
			heightHint = getResources().getString(R.string.hight_hint);
			weightHint = getResources().getString(R.string.weight_hint);

			monitorId = currentHolder.getMonitorId();
			holderId = currentHolder.getHolderId();
			deviceType = currentHolder.getDevicetype();

		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Both fields are limited to 16 characters; this is applied again on every resume.
		EditTextUtils.limitInput(ed_name, 16);
		EditTextUtils.limitInput(etPhoneNumber, 16);

	}

	private void showCacheViewText(HolderBean bean) {

		if (bean != null) {

			setSexText(bean.getSex());

			// Default avatar choice: a BabyK7 device always gets avatar_2_def. Any other device
			// gets avatar_1_def when sex is null, the boy image when isBoy() is true, and
			// otherwise the girl image.
			int defAvatarRes;
			if (App.isBabyK7(bean.getDevicetype())) {
				defAvatarRes = R.drawable.avatar_2_def;
			} else {
				if (bean.getSex() == null) {
					defAvatarRes = R.drawable.avatar_1_def;
				} else if (bean.isBoy()) {
					defAvatarRes = R.drawable.avatar_1_holder_boy;
				} else {
					defAvatarRes = R.drawable.avatar_1_holder_girl;
				}

			}

			GlideUtil.showImage(this, bean != null ? bean.getFullAvatar() : "", avatarView, defAvatarRes);

			setHeightText(bean.getHeight());

			setWeightText(bean.getWeight());

			setNameText(bean.getHolderName());

			setGradeText(bean.getGrade());

			setBirthDayText(bean.getBirthday());

			// Presets the date picker so it opens on the stored birthday.
			dateWin.setDate(bean.getBirthday());

			setRelationshipText(bean.getRelation());

		}
	}

	/**
	 * Same fill as showCacheViewText but from the server detail bean, which draws its own avatar
	 * instead of using a device-based default.
	 */
	private void showViewText(HolderDetailBean bean) {

		setSexText(bean.getGender());

		bean.showHeadOnImageView(this, avatarView);

		setHeightText(bean.getHeight());

		setWeightText(bean.getWeight());

		setNameText(bean.getName());

		setGradeText(bean.getGrade());

		setBirthDayText(bean.getBirthday());

		dateWin.setDate(bean.getBirthday());

		setRelationshipText(bean.getRelation());

	}

	private void switchToParticularPerssion(String deviceType, int isAdmin) {

		boolean isEnabled;
		// An isAdmin value of 1 enables editing and shows Save (title mode 3, routed to onClick as
		// act_abs_btn_right). Any other value removes the title button and hides the row arrows.
		boolean isAdminEnabled = isAdmin == 1;
		if (isAdminEnabled) {
			isEnabled = true;
			setTitleRightMode(3, R.string.save, this);
		} else {
			isEnabled = false;
			setTitleRightMode(0, 0, null);
			hideArrowSymbol();
		}

		ed_name.setEnabled(isEnabled);
		ed_name.setClickable(isEnabled);

		// The phone field can only become editable on Gen2 devices, and only for an admin there;
		// on other devices it stays read-only.
		if (App.isGen2(deviceType)) {
			etPhoneNumber.setEnabled(isEnabled);
			etPhoneNumber.setClickable(isEnabled);
		} else {
			etPhoneNumber.setEnabled(false);
			etPhoneNumber.setClickable(false);
		}

	}

	private void hideArrowSymbol() {
		// INVISIBLE rather than GONE keeps the rows' layout unchanged while hiding the edit
		// arrows.
		ic_avatar.setVisibility(View.INVISIBLE);
		ic_name.setVisibility(View.INVISIBLE);
		icBirthday.setVisibility(View.INVISIBLE);
		icGrade.setVisibility(View.INVISIBLE);
		icHeight.setVisibility(View.INVISIBLE);
		icSex.setVisibility(View.INVISIBLE);
		icWeight.setVisibility(View.INVISIBLE);
	}

	private void setNameText(String nameValue) {
		if (!TextUtils.isEmpty(nameValue)) {
			// The watcher is detached while the text is set from data, so loading a name does not
			// set isChanged.
			ed_name.removeTextChangedListener(this);
			ed_name.setText(nameValue);
			ed_name.addTextChangedListener(this);
		} else {
			// On an empty value the field keeps its current text; only the watcher is
			// re-registered.
			ed_name.removeTextChangedListener(this);
			ed_name.addTextChangedListener(this);
		}
	}

	private void setPhoneText(String nameValue) {

		// A missing SIM or the literal "null" leaves the field untouched.
		if (!StringUtil.isValid(nameValue) || nullValue.equals(nameValue)) {
			etPhoneNumber.removeTextChangedListener(this);
			etPhoneNumber.addTextChangedListener(this);
		} else {
			etPhoneNumber.removeTextChangedListener(this);
			etPhoneNumber.setText(nameValue);
			etPhoneNumber.addTextChangedListener(this);
		}
	}

	private void setHeightText(String heightValue) {
		// For example, "120" is shown as "120" followed by heightHint; save() strips the hint
		// again with replace. A missing value leaves the previous label text.
		if (StringUtil.isValid(heightValue) && !nullValue.equals(heightValue)) {
			tv_height.setText(heightValue + heightHint);
		}
	}

	private void setWeightText(String weightValue) {
		if (StringUtil.isValid(weightValue) && !nullValue.equals(weightValue)) {
			tv_weight.setText(weightValue + weightHint);
		}
	}

	private void setGradeText(String gradeValue) {

		if (StringUtil.isValid(gradeValue) && !nullValue.equals(gradeValue)) {
			// An all-digit value is an index into add_capsule_grade: for example "2" shows the
			// third entry, and an index outside the array leaves the label unchanged. Any other
			// text is shown as it is.
			Pattern pattern = Pattern.compile("[\\d]+");
			Matcher matcher = pattern.matcher(gradeValue);
			String[] gradeItems = getResources().getStringArray(R.array.add_capsule_grade);
			if (matcher.matches()) {
				int gradeIndex = Integer.valueOf(gradeValue);
				if (gradeIndex >= 0 && gradeIndex < gradeItems.length) {
					tv_grade.setText(gradeItems[gradeIndex]);
				}
			} else {
				if (!TextUtils.isEmpty(gradeValue)) {
					tv_grade.setText(gradeValue);
				} else {
					tv_grade.setText(gradeItems[0]);
				}
			}
		}
	}

	private void setSexText(String sexValue) {
		// Only "male" and "woman" map to a label; anything else, including a missing value, clears
		// it.
		if (!StringUtil.isValid(sexValue) || nullValue.equals(sexValue)) {
			tv_Sex.setText("");
		} else {
			if ("male".equals(sexValue)) {
				tv_Sex.setText(maleUnit);
			} else if ("woman".equals(sexValue)) {
				tv_Sex.setText(femalelUnit);
			} else {
				tv_Sex.setText("");
			}
		}
	}

	private void setBirthDayText(String birthdayValue) {
		if (StringUtil.isValid(birthdayValue) && !nullValue.equals(birthdayValue)) {
			tv_birthday.setText(birthdayValue);
		}
	}

	private void setRelationshipText(String relationshipValue) {
		if (StringUtil.isValid(relationshipValue) && !nullValue.equals(relationshipValue)) {
			// A digit string is treated as an index into add_capsule_relation (for example "0"
			// shows the first entry), and other text is shown directly.
			Pattern pattern = Pattern.compile("[\\d]+");
			Matcher matcher = pattern.matcher(relationshipValue);
			if (matcher.matches()) {
				setIndexRelationshipText(Integer.valueOf(relationshipValue));
			} else {
				tv_relation.setText(relationshipValue);
			}
		}
	}

	private void setIndexRelationshipText(int index) {
		String[] relaitonshipItems = getResources().getStringArray(R.array.add_capsule_relation);
		if (index >= 0 && index < relaitonshipItems.length) {
			tv_relation.setText(relaitonshipItems[index]);
		}
	}

	/**
	 * Reverse lookup from a relation label to its array index by linear search; returns -1 when no
	 * entry matches.
	 */
	private int getRelationshipIndex(String relationValue) {
		String[] relaitonshipItems = getResources().getStringArray(R.array.add_capsule_relation);
		int i;
		for (i = 0; i < relaitonshipItems.length; i++) {
			if (relaitonshipItems[i].equals(relationValue)) {
				return i;
			}
		}
		return -1;
	}

	private boolean isAdmin() {
		// Based on the server detail bean, not on the intent holder's flag that initView used to
		// decide Save visibility.
		return holderDetailBean != null && holderDetailBean.isAdmin();
	}

	@Override
	protected void onDestroy() {
		// Dismissing the date popup before the activity is torn down keeps it from staying
		// attached to a destroyed window.
		if (dateWin.isShowing()) {
			dateWin.dismiss();
		}
		super.onDestroy();
	}

	@Override
	@OnClick({ R.id.ll_avatar, R.id.name_button, R.id.birthday_button, R.id.layout_Sex, R.id.ll_height, R.id.ll_weight, R.id.ll_grade, R.id.ll_relationship })
	public void onClick(View v) {
		// Row clicks arrive through the xUtils OnClick binding; the Save button arrives because
		// setTitleRightMode registered this activity as its listener.
		switch (v.getId()) {

		case R.id.act_abs_btn_right:

			// Nothing is sent unless something changed; the phone is checked before the name, so
			// with both empty only the phone toast is shown.
			if (isChanged) {

				if (StringUtil.isEmpty(etPhoneNumber.getText().toString())) {
					ToastUtil.show(this, R.string.set_capsuleinfo_sim_hint, Toast.LENGTH_LONG);
					return;
				}

				if (StringUtil.isEmpty(ed_name.getText().toString())) {
					ToastUtil.show(this, R.string.name_null_value_remide, Toast.LENGTH_LONG);
					return;
				}
				save();
			}
			break;
		case R.id.ll_avatar:
			if (isAdmin()) {
				showPopupMenu();
			}
			break;
		case R.id.name_button:
			// Puts the cursor at the end of the existing name.
			if (ed_name.getText().length() > 0)
				ed_name.setSelection(ed_name.getText().length());
			break;
		case R.id.birthday_button:
			if (isAdmin()) {
				dateWin.show(holderDetailBean.getBirthday());
			}
			break;

		case R.id.layout_Sex:

			if (isAdmin()) {
				Intent sexIntent = new Intent(HolderBaseInfoActivity.this, SexChooseActivity.class);
				// The current label is turned back into an index so the picker can preselect it;
				// for example a label equal to femalelUnit gives 1.
				if (maleUnit.equals(tv_Sex.getText().toString())) {
					sexInt = 0;
				} else if (femalelUnit.equals(tv_Sex.getText().toString())) {
					sexInt = 1;

				} else {
					sexInt = -1;
				}

				// A new dialog is made each time and replaces the field; its results come back
				// through MyChooseDialog.onResult.
				myChooseDialog = new MyChooseDialog(HolderBaseInfoActivity.this, ChooseDialog.TYPE_SEX);
				myChooseDialog.show();

				myChooseDialog.setCurrent(sexInt);
			}

			break;

		case R.id.ll_height:

			if (isAdmin()) {
				myChooseDialog = new MyChooseDialog(HolderBaseInfoActivity.this, ChooseDialog.TYPE_HEIGHT);
				myChooseDialog.show();

				// The label text, including heightHint, is passed for preselection.
				myChooseDialog.setCurrent(tv_height.getText().toString());
			}

			break;
		case R.id.ll_weight:

			if (isAdmin()) {
				myChooseDialog = new MyChooseDialog(HolderBaseInfoActivity.this, ChooseDialog.TYPE_WEIGHT);
				myChooseDialog.show();
				myChooseDialog.setWeightCurrent(tv_weight.getText().toString());
			}
			break;
		case R.id.ll_grade:

			if (isAdmin()) {
				myChooseDialog = new MyChooseDialog(HolderBaseInfoActivity.this, ChooseDialog.TYPE_GRADE);
				myChooseDialog.show();

				myChooseDialog.setGradeCurrent(tv_grade.getText().toString());
			}

			break;

		case R.id.ll_relationship:
			// Relationship opens for every user. Only the admin has Save here, so for anyone else
			// RelationActivity saves the choice itself (need_save).
			Intent relationIntent = new Intent(this, RelationActivity.class);
			relationIntent.putExtra(EXTRA_HOLDERDETAIL_BEAN, holderDetailBean);
			relationIntent.putExtra(EXTRA_HOLDERBEAN, currentHolder);
			// need_save is true only when the holder is known and is not the admin.
			relationIntent.putExtra("need_save", currentHolder != null && currentHolder.getIsAdmin() != HolderBean.IS_ADMIN);
			relationIntent.putExtra("relation", currentHolder.getRelation());
			startActivityForResult(relationIntent, REQUEST_RELATION);
			break;

		default:
			break;
		}
	}

	@Override
	public void handleTakePicture(String picPath) {
		// The photo is only previewed here; the upload happens through the avatar field in save().
		mCurrentPhotoPath = picPath;
		GlideUtil.showImage(this, mCurrentPhotoPath, avatarView, R.drawable.head_iamge_bg);
		isChanged = true;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A cancelled or failed result is ignored for every request code.
		if (resultCode != Activity.RESULT_OK)
			return;
		switch (requestCode) {
		case REQUEST_CHOOSE_SEX:
			if (intent != null) {
				sexInt = intent.getIntExtra("sex_result", -1);
				// Any sex_result other than 0 or 1 keeps the label and gender unchanged but still
				// marks the form as changed.
				if (sexInt == 0) {
					tv_Sex.setText(maleUnit);
					holderDetailBean.setGender("male");
				} else if (sexInt == 1) {
					tv_Sex.setText(femalelUnit);
					holderDetailBean.setGender("woman");
				}
				isChanged = true;
			}
			break;
		case REQUEST_RELATION:
			// The index is stored as a string on both holder copies; for example 3 becomes "3",
			// which setRelationshipText later reads back as an index. The label changes only when
			// the index is inside the array.
			int relationIndex = intent.getIntExtra("relation", -1);

			currentHolder.setRelation(String.valueOf(relationIndex));
			if (holderDetailBean != null) {
				holderDetailBean.setRelation(currentHolder.getRelation());
			}
			String[] relaitonshipItems = getResources().getStringArray(R.array.add_capsule_relation);
			if (relationIndex >= 0 && relationIndex < relaitonshipItems.length) {
				tv_relation.setText(relaitonshipItems[relationIndex]);
			}

			isChanged = true;

			break;
		default:
			break;
		}

	}

	private void save() {
		// Birthday, height and weight are read back from their labels, so the labels are the
		// source of truth when saving.
		String birthDay = tv_birthday.getText().toString();
		String nameStr = ed_name.getText().toString().trim();

		// Details were never loaded, so there is no bean to send.
		if (holderDetailBean == null) {
			ToastUtil.show(this, R.string.progress_dialog_msg_failed_default);
			return;
		}

		holderDetailBean.setBirthday(birthDay);
		holderDetailBean.setName(nameStr);
		// Removes the appended unit hints so only the number is sent.
		holderDetailBean.setHeight(tv_height.getText().toString().replace(heightHint, ""));
		holderDetailBean.setWeight(tv_weight.getText().toString().replace(weightHint, ""));
		holderDetailBean.setMonitorId(monitorId);
		// This is null when no new photo was taken in this session.
		holderDetailBean.setAvatar(mCurrentPhotoPath);
		holderDetailBean.setSim(etPhoneNumber.getText().toString());
		FileLogger.e("path:" + mCurrentPhotoPath);

		// The reply arrives in onApiResult as UPDATE_HOLDER_INFO.
		SWHttpApi.updateHolderDetail(this, holderDetailBean);

	}

	private void switchParticularDeviceType(String deviceType) {

		// Candy devices hide height, weight, grade, relation and the divider. Gen1 devices show
		// all four rows. Every other type shows all rows except relation.
		if (App.isCandy(deviceType)) {
			ll_height.setVisibility(View.GONE);
			ll_weight.setVisibility(View.GONE);
			ll_grade.setVisibility(View.GONE);
			ll_relationship.setVisibility(View.GONE);
			findViewById(R.id.holder_detail_line).setVisibility(View.GONE);
		} else if (App.isGen1(deviceType)) {
			ll_height.setVisibility(View.VISIBLE);
			ll_weight.setVisibility(View.VISIBLE);
			ll_grade.setVisibility(View.VISIBLE);
			ll_relationship.setVisibility(View.VISIBLE);
		} else {
			ll_height.setVisibility(View.VISIBLE);
			ll_weight.setVisibility(View.VISIBLE);
			ll_grade.setVisibility(View.VISIBLE);
			ll_relationship.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(SAVE_INSTANCE_MONITORID, monitorId);
		outState.putLong(SAVE_INSTANCE_HOLDERID, holderId);
		outState.putString(SAVE_INSTANCE_IMAGE_PATH, mCurrentPhotoPath);
	}

	private void getHolderDetail() {
		// No request is made if either id is 0; holderDetailBean then stays null and only cached
		// values are shown.
		if (holderId != 0 && monitorId != 0) {
			SWHttpApi.getHolderDetail(this, monitorId, holderId);
		}
	}

	@Override
	public void onStart(ApiEnum apiInt, Object tag) {
		// A save shows a "processing" spinner; every other request shows "loading".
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
	public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {

		// On failure the spinner is closed with a submit-failure message for saves and a generic
		// message for all other requests.
		if (!success) {
			switch (apiInt) {
			case UPDATE_HOLDER_INFO:
				ProgressHUD.dismissProgress(this, false, getResources().getString(R.string.submit_failure));
				break;
			default:
				ProgressHUD.dismissProgress(this, false, R.string.progress_dialog_msg_failed_default);
				break;
			}
		} else {
			ProgressHUD.dismissProgress(this);
			switch (apiInt) {
			case UPDATE_HOLDER_INFO:
				// The result object is read as the uploaded avatar URL; when it is non-empty it
				// replaces the holder's full avatar.
				String fileUrl = (String) result.getObject();

				if (holderDetailBean != null) {

					// The device type is set on the detail bean before copyTo merges it into the
					// local holder.
					holderDetailBean.setDeviceType(deviceType);

					holderDetailBean.copyTo(currentHolder);

					if (!TextUtils.isEmpty(fileUrl)) {
						currentHolder.setFullAvatar(fileUrl);
					}

					DBAdapter.updateHolder(this, currentHolder);

					ToastUtil.show(this, getResources().getString(R.string.submit_succeed));
					// The screen only closes when a detail bean was present to merge.
					finish();
				}
				break;

			case GET_HOLDER_DETAIL:

				holderDetailBean = (HolderDetailBean) result.getObject();

				if (holderDetailBean != null) {

					// The server copy is merged and persisted if the holder exists locally.
					// Otherwise it is merged into the copy passed in the intent.
					HolderBean dbHolder = DBAdapter.getHolderById(this, holderDetailBean.getHolderId());

					if (dbHolder != null) {
						holderDetailBean.copyTo(dbHolder);
						currentHolder = dbHolder;
						DBAdapter.updateHolder(this, currentHolder);
					} else {
						holderDetailBean.copyTo(currentHolder);
					}

					// Skips the redraw when the activity is already closing, for example after
					// finish() in initData.
					if (!isFinishing()) {
						showCacheViewText(currentHolder);
					}

				}
				break;

			case CANCEL_FOLLOW:
				// The current holder is deleted locally, all data is cleared once no holders
				// remain, and the refreshed holder list then decides the next screen.
				DBAdapter.delHolder(this, DBAdapter.getCurrentHolder(this));

				if (DBAdapter.getHolders(this).size() == 0) {
					DBAdapter.delAllData(this);
				}
				SWHttpApi.getHolderList(this, App.getUser(this).getId());
				Toast.makeText(this, getResources().getString(R.string.cancel_succeed), Toast.LENGTH_SHORT).show();
				break;

			case GET_HOLDER_LIST:

				ReturnBean<List<HolderBean>> holderBean = (ReturnBean<List<HolderBean>>) result;

				final List<HolderBean> lists = holderBean.getObject();

				// An empty list opens add-capsule with no way back; otherwise the main tab opens.
				// Both use CLEAR_TOP and this screen finishes.
				if (lists.size() == 0) {
					Intent addCapsuleIntent = new Intent(this, AddCapsuleActivity.class);
					addCapsuleIntent.putExtra(AddCapsuleActivity.EXTRA_CAN_GO_BACK, false);
					addCapsuleIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(addCapsuleIntent);

				} else {
					Intent mainTableIntent = new Intent(this, MainTabActivity.class);
					mainTableIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainTableIntent);
				}
				finish();

				break;
			case UNBOUND_DEVICE:
				// Handled the same way as CANCEL_FOLLOW, except that no success toast is shown.
				DBAdapter.delHolder(this, DBAdapter.getCurrentHolder(this));

				if (DBAdapter.getHolders(this).size() == 0) {
					DBAdapter.delAllData(this);
				}
				SWHttpApi.getHolderList(this, App.getUser(this).getId());
				break;
			default:
				break;

			}
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Called for both the name and phone fields; any edit there enables saving. Programmatic
		// fills avoid it by detaching the watcher.
		isChanged = true;
	}

	/**
	 * Inner class so picker results write straight into this activity's labels and
	 * holderDetailBean.
	 */
	class MyChooseDialog extends ChooseDialog {

		public MyChooseDialog(Context context, int dataType) {
			super(context, dataType);
		}

		@Override
		protected void onResult(int type, String value, int index) {
			switch (type) {
			case ChooseDialog.TYPE_HEIGHT:

				// For example "120 cm" becomes "120" with heightHint appended, which is the same
				// format setHeightText produces.
				String height = value.replace(" cm", "");
				tv_height.setText(height + heightHint);
				isChanged = true;
				break;
			case ChooseDialog.TYPE_WEIGHT:

				// Weight follows the same pattern with the " kg" suffix.
				String weight = value.replace(" kg", "");
				tv_weight.setText(weight + weightHint);
				isChanged = true;
				break;
			case ChooseDialog.TYPE_GRADE:
				tv_grade.setText(value);
				// The grade is stored as its picker index in string form, which setGradeText's
				// digit branch maps back to a label.
				holderDetailBean.setGrade(String.valueOf(index));
				isChanged = true;
				break;

			case ChooseDialog.TYPE_SEX:

				tv_Sex.setText(value);
				if (maleUnit.equals(value)) {
					holderDetailBean.setGender("male");
				} else if (femalelUnit.equals(value)) {
					holderDetailBean.setGender("woman");
				} else {
					// A value matching neither label falls back to "male".
					holderDetailBean.setGender("male");
				}

				isChanged = true;
				break;
			default:
				break;
			}
		}
	}
}
