/*
 * Shows a holder's step statistics for one day plus a running total, and lets the user page
 * between days, pick a date from a calendar popup, set a daily goal and share a screenshot. The
 * user and holder come from intent extras, and handerIntent builds the goal dialog and menu and
 * queues the first requests. UI events and SWHttpApi callbacks are passed through myHandler as
 * messages. The MSG_GET codes issue sportCount requests, and onApiResult turns replies into
 * MSG_INIT messages that fill the views, mostly through initData. currentTimeInMillis holds the
 * displayed day and is shared by the date label and the previous/next navigation.
 */
package com.brasavel.capsule.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.view.menu.MenuBuilder;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.StepCount;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.map.CalendarPopView;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.CalendarView;
import com.brasavel.widget.CircularProgressBar;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.TextEditDialog;
import com.brasavel.widget.popupmenu.OptionMenu;
import com.brasavel.widget.popupmenu.OptionMenuView;
import com.brasavel.widget.popupmenu.PopupMenuView;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SportActivity extends BaseActivity implements View.OnClickListener, CalendarView.OnItemClickListener {

	@ViewInject(R.id.stepProgress)
	private CircularProgressBar stepProgress;
	@ViewInject(R.id.tvDistance)
	private TextView tvDistance;
	@ViewInject(R.id.tvCalorie)
	private TextView tvCalorie;
	@ViewInject(R.id.tvCalendar)
	private TextView tvCalendar;
	@ViewInject(R.id.tvStepCount)
	private TextView tvStepCount;
	@ViewInject(R.id.tvTargetSteps)
	private TextView tvTargetSteps;
	@ViewInject(R.id.tvTodaySteps)
	private TextView tvTodaySteps;
	@ViewInject(R.id.tvUnitDistance)
	private TextView tvUnitDistance;
	@ViewInject(value = R.id.contentFrame)
	private View rootView;

	/**
	 * Both are read from the intent in handerIntent, and every request below dereferences them, so
	 * requests are only queued after its null checks pass.
	 */
	private User currentUser;
	private HolderBean currentHolder;
	private CalendarPopView mCalendarView;
	private TextEditDialog setTargetDialog;
	private PopupMenuView menuView;
	/**
	 * The instant of the day currently shown. Each arrow tap moves it by one day and a calendar
	 * pick replaces it. getLastDate and getNextDate treat zero as unset.
	 */
	private long currentTimeInMillis;
	private static final int MSG_GET_TOTAL = 0;
	private static final int MSG_GET_DATA = 2;
	private static final int MSG_INIT_TOTAL = 3;
	private static final int MSG_INIT_GOAL = 4;
	private static final int MSG_INIT_DATA = 5;

	/**
	 * Built with the no-argument constructor while the activity is constructed, so it is bound to
	 * that thread's looper and handles requests and view updates there in send order.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MSG_GET_TOTAL) {
				// Type 4 with empty dates asks for the total. onApiResult routes a reply tagged 4
				// to MSG_INIT_TOTAL.
				SWHttpApi.sportCount(SportActivity.this, currentUser.getId(),
						currentHolder.getHolderId(), 4, "", "");
			} else if (msg.what == MSG_GET_DATA) {
				// obj is a yyyy-MM-dd string. The label shows "today" when it equals the current
				// date, and otherwise shows currentTimeInMillis as MM-dd, so senders must update
				// currentTimeInMillis first.
				String date = msg.obj.toString();
				if (getCurrentDate().equals(date)) {
					tvCalendar.setText(getString(R.string.today));
				} else {
					tvCalendar.setText(CommonUtils.time2Date(
							currentTimeInMillis, "MM-dd"));
				}
				// Type 0 with equal start and end dates requests that single day.
				SWHttpApi.sportCount(SportActivity.this, currentUser.getId(),
						currentHolder.getHolderId(), 0, date, date);
				ProgressHUD.showProgress(SportActivity.this, R.string.loading,
						false);
			} else if (msg.what == MSG_INIT_DATA) {
				StepCount bean = (StepCount) msg.obj;
				initData(bean, 0);
			} else if (msg.what == MSG_INIT_TOTAL) {
				StepCount bean = (StepCount) msg.obj;
				initData(bean, 4);
			} else if (msg.what == MSG_INIT_GOAL) {
				// obj is the new goal. Today's steps are read back from tvTodaySteps, which
				// initData fills with plain digits, so the bar is recomputed without another
				// request.
				int target = (Integer) msg.obj;
				int todaySteps = 0;
				if (StringUtil.isEmpty(tvTodaySteps.getText().toString())) {
					todaySteps = 0;
				} else {
					todaySteps = Integer.valueOf(tvTodaySteps.getText()
							.toString());
				}
				tvTargetSteps
						.setText(target > 0 ? String.format(
								getString(R.string.stepsGoal), target) : "");
				// Example: 6000 steps against a goal of 8000 gives 75. 12000 gives 150, which is
				// clamped to 100. Zero steps or no goal gives the 0.1 floor.
				float percent = target > 0 ? todaySteps * 100f / target : 0.1f;
				if (percent <= 0.1)
					percent = 0.1f;
				else if (percent >= 100f)
					percent = 100f;
				stepProgress.setProgressWithAnimation(percent, 500);
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithRightImg(R.layout.act_sport, R.string.stepsTitle,
				R.drawable.icon_sport_setting, this, true);
		ViewUtils.inject(this);
		handerIntent();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, handerIntent would read the extras of the first launch instead of the
		// new ones.
		setIntent(intent);
		handerIntent();
	}

	/**
	 * Runs on every create and every new intent, so the dialog, menu and displayed data are
	 * rebuilt each time.
	 */
	private void handerIntent() {
		currentHolder = (HolderBean) getIntent().getSerializableExtra(
				"current_holder");
		currentUser = (User) getIntent().getSerializableExtra("current_user");
		if (currentUser == null) {
			// Returns before anything is built or requested.
			App.exitToLogin(this);
			return;
		}
		if (currentHolder == null) {
			App.showAddCapsule(this);
			finish();
			return;
		}
		currentTimeInMillis = System.currentTimeMillis();
		mCalendarView = new CalendarPopView(this, this);
		setTargetDialog = TextEditDialog.builder(this)
				.setTitle(getResources().getString(R.string.stepsSetGoal))
				.setDefaultText("").setHintText(R.string.stepsInputGoalHint)
				.setLimit("[，,#]").setMaxlength(8)
				.setInputType(InputType.TYPE_CLASS_NUMBER)
				.setGravity(Gravity.CENTER)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (dialog instanceof TextEditDialog) {
							String target = ((TextEditDialog) dialog)
									.getCurrentText();
							// Empty or non-positive input shows the hint and returns before
							// dismiss(). Integer.valueOf throws on text outside int range, and an
							// eight-digit number stays below Integer.MAX_VALUE.
							if (StringUtil.isEmpty(target)
									|| Integer.valueOf(target) <= 0) {
								ToastUtil.show(SportActivity.this,
										R.string.stepsInputGoalHint);
								return;
							}
							// Views are not updated here. MSG_INIT_GOAL is sent only when the
							// UPDATE_SPORT_GOAL result arrives.
							SWHttpApi.updateSportGoal(SportActivity.this,
									currentHolder.getHolderId(),
									Integer.valueOf(target));
							ProgressHUD.showProgress(SportActivity.this,
									R.string.saving);
						}
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		// Admins get R.menu.sport_options and others get R.menu.photo_share. The listener below
		// acts only on the menuSetTarget and menuShare ids.
		if (currentHolder != null && currentHolder.isAdmin()) {
			menuView = new PopupMenuView(this, R.menu.sport_options,
					new MenuBuilder(this));
		} else {
			menuView = new PopupMenuView(this, R.menu.photo_share,
					new MenuBuilder(this));
		}

		menuView.setOrientation(LinearLayout.VERTICAL);
		menuView.setOnMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
			@Override
			public boolean onOptionMenuClick(int position, OptionMenu menu) {
				switch (menu.getId()) {
				case R.id.menuSetTarget:// 设置目标
					// Takes the number from the shown goal text by cutting at the position of %1$d
					// in the stepsGoal format. This assumes the number ends the text. With a
					// format "Goal: %1$d" the cut is at 6, so "Goal: 8000" gives "8000". An empty
					// label stays empty.
					String currentText = tvTargetSteps.getText().toString();
					if (!StringUtil.isEmpty(tvTargetSteps.getText().toString())) {
						currentText = currentText
								.substring(getString(R.string.stepsGoal)
										.indexOf("%1$d"));
					}
					setTargetDialog.setCurrentText(currentText);
					setTargetDialog.show();
					break;
				case R.id.menuShare:// 分享
					// Captures rootView, writes it as a quality-100 JPEG named by the current
					// millis in the app's SD directory, then offers it through an ACTION_SEND
					// chooser. A failed write is only logged.
					Bitmap screenshot = ScreenUtils.takeScreenShot(rootView);
					String filePath = App.getAppSDDir() + "/"
							+ System.currentTimeMillis() + ".jpg";
					boolean success = ImageUtils.writeToFile(filePath,
							screenshot, 100);
					if (success) {
						Uri imageUri = Uri.fromFile(new File(filePath));
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
						shareIntent.setType("image/*");
						startActivity(Intent.createChooser(shareIntent,
								getString(R.string.share_to)));
					} else {
						LogUtils.e(getString(R.string.share_error));
					}
					// Recycled on both branches, after the file has been written.
					screenshot.recycle();
					break;
				}
				return true;
			}
		});

		// Clears the previous values while the requests are pending. The total is requested before
		// the current day's data.
		initData(null, 0);
		myHandler.sendEmptyMessage(MSG_GET_TOTAL);
		Message handerMsg = myHandler.obtainMessage();
		handerMsg.what = MSG_GET_DATA;
		handerMsg.obj = getCurrentDate();
		myHandler.sendMessage(handerMsg);
	}

	/**
	 * Type 4 fills only the total step count. Any other type fills the day's progress, steps,
	 * distance, calories and goal. A null bean resets every view to zero and empties the goal.
	 */
	private void initData(StepCount bean, int type) {
		if (bean != null) {
			if (type == 4) {
				tvStepCount.setText(bean.getStepValue() + "");
			} else {
				float percent = bean.getPlanValue() > 0 ? bean.getStepValue() * 100f
						/ bean.getPlanValue() : 0.1f;
				if (percent <= 0.1)
					percent = 0.1f;
				else if (percent >= 100f)
					percent = 100f;
				stepProgress.setProgressWithAnimation(percent, 500);

				tvTodaySteps.setText(bean.getStepValue() + "");
				// A distance over 1000 is shown in km with two decimals, so 1534 becomes 1.53 with
				// the km unit. A distance of 1000 or less is shown as-is with the base unit.
				tvDistance
						.setText(bean.getDistance() > 1000 ? String.format(
								Locale.getDefault(), "%.2f",
								(bean.getDistance() / 1000f)) : bean
								.getDistance() + "");
				tvUnitDistance
						.setText(bean.getDistance() > 1000 ? getString(R.string.unit_distance_km)
								: getString(R.string.unit_distance));
				tvCalorie.setText(String.format(Locale.getDefault(), "%.2f",
						bean.getCalory()));
				tvTargetSteps.setText(bean.getPlanValue() > 0 ? String.format(
						getString(R.string.stepsGoal), bean.getPlanValue())
						: "");
			}

		} else {
			// Uses the same 0.1 floor as the computed percentages.
			stepProgress.setProgress(0.1f);
			tvTargetSteps.setText("");
			tvTodaySteps.setText("0");
			tvStepCount.setText("0");
			tvDistance.setText("0");
			tvCalorie.setText("0");
		}
	}

	/**
	 * A failure from any API dismisses the progress indicator with a failure message. Successes
	 * are posted to myHandler rather than applied here. SPORT_COUNT reads the tag as the request
	 * type, and UPDATE_SPORT_GOAL passes the tag on as the new goal.
	 */
	@Override
	public void onApiResult(boolean succeed, String message, ApiEnum apiInt,
			ReturnBean<?> result, Object tag) {
		if (succeed) {
			switch (apiInt) {
			case SPORT_COUNT:
				ProgressHUD.dismissProgress(this);
				StepCount stepCount = (StepCount) result.getObject();
				// If the tag is neither 0 nor 4, what keeps its default of 0, which is
				// MSG_GET_TOTAL.
				int type = (Integer) tag;
				Message handerMsg = myHandler.obtainMessage();
				handerMsg.obj = stepCount;
				if (type == 0) {
					handerMsg.what = MSG_INIT_DATA;
				} else if (type == 4) {
					handerMsg.what = MSG_INIT_TOTAL;
				}
				myHandler.sendMessage(handerMsg);
				break;
			case UPDATE_SPORT_GOAL:
				ProgressHUD.dismissProgress(this);
				handerMsg = myHandler.obtainMessage();
				handerMsg.what = MSG_INIT_GOAL;
				handerMsg.obj = tag;
				myHandler.sendMessage(handerMsg);
				break;
			// Nothing is dismissed here, because onActivityResult calls getSportGoal without
			// showing progress.
			case GET_SPORT_GOAL:
				handerMsg = myHandler.obtainMessage();
				handerMsg.what = MSG_INIT_GOAL;
				handerMsg.obj = ((Number) result.getObject()).intValue();
				myHandler.sendMessage(handerMsg);
				break;
			}
		} else {
			ProgressHUD.dismissProgress(this, false, R.string.failed);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result refetches the goal for the current holder, whatever the requestCode.
		if (resultCode == Activity.RESULT_OK) {
			SWHttpApi.getSportGoal(this, currentHolder.getHolderId());
		}
	}

	@Override
	@OnClick(value = { R.id.act_abs_btn_right, R.id.tvLastDay,
			R.id.tvCalendar, R.id.tvNextDay })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvLastDay:
			// getLastDate moves currentTimeInMillis back before the message is handled, so the
			// label and the request agree.
			Message handerMsg = myHandler.obtainMessage();
			handerMsg.what = MSG_GET_DATA;
			handerMsg.obj = getLastDate();
			myHandler.sendMessage(handerMsg);
			break;
		case R.id.tvCalendar:
			if (mCalendarView.isShowing()) {
				mCalendarView.dismiss();
			} else {
				mCalendarView.showAsDropDown(v);
			}
			break;
		case R.id.tvNextDay:
			// getNextDate returns empty when the next day would be after today, and then nothing
			// is sent.
			String tempDate = getNextDate();
			if (!StringUtil.isEmpty(tempDate)) {
				handerMsg = myHandler.obtainMessage();
				handerMsg.what = MSG_GET_DATA;
				handerMsg.obj = tempDate;
				myHandler.sendMessage(handerMsg);
			}
			break;
		case R.id.act_abs_btn_right:
			menuView.show(v);
			break;
		}

	}

	@Override
	public void OnItemClick(Date date) {
		// Set before sending so that MSG_GET_DATA labels the picked day.
		currentTimeInMillis = date.getTime();
		Message handerMsg = myHandler.obtainMessage();
		handerMsg.what = MSG_GET_DATA;
		handerMsg.obj = CommonUtils.getNowDateYMD(date);
		myHandler.sendMessage(handerMsg);
		mCalendarView.dismiss();
	}

	/**
	 * Returns 0 for today, 1 for any later day, and minus the day count for an earlier day,
	 * measured between the two midnights. A date two days ago gives -2.
	 */
	private int compareToady(Date date) {
		int i = 0;
		Calendar today = GregorianCalendar.getInstance();
		Calendar dateCal = GregorianCalendar.getInstance();
		dateCal.setTimeInMillis(date.getTime());
		if (today.get(Calendar.YEAR) != dateCal.get(Calendar.YEAR)
				|| today.get(Calendar.DAY_OF_YEAR) != dateCal
						.get(Calendar.DAY_OF_YEAR)) {
			if (today.get(Calendar.YEAR) < dateCal.get(Calendar.YEAR)
					|| (today.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR)
							&& today.get(Calendar.DAY_OF_YEAR) < dateCal
									.get(Calendar.DAY_OF_YEAR))) {
				i = 1;
			} else {
				today.set(Calendar.HOUR_OF_DAY, 0);
				today.set(Calendar.MINUTE, 0);
				today.set(Calendar.SECOND, 0);
				today.set(Calendar.MILLISECOND, 0);

				dateCal.set(Calendar.HOUR_OF_DAY, 0);
				dateCal.set(Calendar.MINUTE, 0);
				dateCal.set(Calendar.SECOND, 0);
				dateCal.set(Calendar.MILLISECOND, 0);
				long dayCount = (today.getTimeInMillis() - dateCal
						.getTimeInMillis()) / (1000l * 60 * 60 * 24);
				i = -(int) dayCount;
			}
		}
		return i;
	}

	/**
	 * Steps currentTimeInMillis back one calendar day, with no lower bound, and returns it as
	 * yyyy-MM-dd.
	 */
	private String getLastDate() {
		if (currentTimeInMillis == 0) {
			currentTimeInMillis = System.currentTimeMillis();
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(currentTimeInMillis);
		cal.add(Calendar.DAY_OF_MONTH, -1);
		currentTimeInMillis = cal.getTimeInMillis();
		return CommonUtils.time2Date(currentTimeInMillis, "yyyy-MM-dd");
	}

	private String getCurrentDate() {
		return CommonUtils.time2Date(System.currentTimeMillis(), "yyyy-MM-dd");
	}

	/**
	 * Steps forward one day unless that day is after today. Only in that case is
	 * currentTimeInMillis changed.
	 */
	private String getNextDate() {
		if (currentTimeInMillis == 0) {
			currentTimeInMillis = System.currentTimeMillis();
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(currentTimeInMillis);
		cal.add(Calendar.DAY_OF_MONTH, 1);
		if (compareToady(cal.getTime()) == 1) {
			return "";
		} else {
			currentTimeInMillis = cal.getTimeInMillis();
			return CommonUtils.time2Date(currentTimeInMillis, "yyyy-MM-dd");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued messages so no request or view update runs after destruction.
		myHandler.removeCallbacksAndMessages(null);
	}

}
