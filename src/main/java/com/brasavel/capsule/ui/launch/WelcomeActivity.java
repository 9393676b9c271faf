/*
 * Runs the launch screen, which moves between a splash state, a swipeable guide and a login form,
 * and signs the user in. onCreate fills the static HTTP header fields and then either shows login
 * at once, when asked to after a logout, or after a delay passes the cached user to nextStep.
 * nextStep either opens the app for a known user, or shows the guide after a version bump, or
 * plays the splash animation, whose end switches to login. login checks the input, hashes the
 * password and sends a token request. onApiResult stores the token, asks for the profile, saves it
 * as the User and calls nextStep again. setState writes mState, which onBackPressed reads.
 */
package com.brasavel.capsule.ui.launch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.Oauth2LoginBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.setting.UserInfoActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.MD5;
import com.brasavel.utils.ReservoirUtils;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.edittext.CommonEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request codes sent with startActivityForResult and matched again in onActivityResult.
	 */
	private static final int REQUEST_REGISTER = 101;
	private static final int REQUEST_FORGET = 102;

	/**
	 * Preference key for the version code seen at the last launch; nextStep compares the current
	 * code against it to decide whether to show the guide.
	 */
	private static final String VERSION_PREF = "version";

	private static final int STATE_SPLASH = 0;
	private static final int STATE_GUIDE = 1;
	private static final int STATE_LOGIN = 2;
	/**
	 * Read by onBackPressed to choose how Back behaves; every write goes through setState.
	 */
	private int mState = STATE_SPLASH;
	
	private String mUserName = null;
	/**
	 * Holds the typed password until login replaces it with its MD5 hash; the GET_USERINFO branch
	 * then saves that hash on the User.
	 */
	private String mPassword = null;

	@ViewInject(R.id.act_login_layout_login)
	private View mLoginLayout;

	@ViewInject(R.id.act_login_iv_splashlogo)
	private ImageView mSplashLogo;
	@ViewInject(R.id.act_login_iv_loginlogo)
	private ImageView mLoginLogo;
	@ViewInject(R.id.act_login_tv_welcome)
	private TextView mSplashTv;
	@ViewInject(R.id.act_login_edt_username)
	private CommonEditText mUsernameEdt;
	@ViewInject(R.id.act_login_edt_password)
	private CommonEditText mPasswordEdt;
	@ViewInject(R.id.welcom_guide_pager)
	private ViewPager mPager;
	@ViewInject(R.id.act_login_layout_splash)
	private View mSplashLayout;
	private String mobile;

	/**
	 * Splash delay in milliseconds; onCreate halves it to 1000 when a cached user exists.
	 */
	private static final long TIME_DELAYED = 2000;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_welcome);
		// Must follow setContentView, because the @ViewInject fields stay null until the layout is
		// inflated.
		ViewUtils.inject(this);
		
		// Runs before any request so that the static header values are already set.
		initHttpBaseData();
		
		mPasswordEdt.setOnKeyListener(new CommonEditText.OnCommonEditTextKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts only on key-up, so one Enter press triggers a single login with toasts;
				// returning true consumes the event.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) { // 回车键
					login(true);
					return true;
				}
				return false;
			}
		});

		boolean isLogOut = getIntent().getBooleanExtra("isLogout", false);

		if (isLogOut) { // 退出登录后直接显示登录页
			setState(STATE_LOGIN);
		} else {
			// Posting on a view runs the runnable on the main thread, after the views have been
			// laid out, which the splash animation needs to measure positions.
			mSplashLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Reads the user again when the runnable fires rather than reusing the value
					// used to pick the delay.
					nextStep(App.getUser(WelcomeActivity.this));
				}
			}, App.getUser(this) == null ? TIME_DELAYED : TIME_DELAYED / 2);
		}
	}
	
	/**
	 * Static header values set by initHttpBaseData; Authorization is overwritten when a new token
	 * arrives.
	 */
	public static  String   version;
	public  static  String Authorization;
		public static String lang;
		public static String timezone;
	public static String client_id;
	public static String client_secret;

	public static final String ACCESS_TOKEN = "access_token";
	private static final String UPTOKEN = "uptoken";
	private static final String FILEURL = "fileurl";
	public static final String CLIENT_ID ="client_id";
	public static final String CLIENT_SECRET ="client_secret";
	public static final String MOBILE ="mobile";

	
	/**
	 * Builds the values and hands them to App, for example "android-" plus the version code,
	 * language plus default country such as "en-US", and the short standard-time zone name.
	 */
	private void initHttpBaseData(){
		
		version ="android-" + CommonUtils.getVersionCode(this);
		// Gives an empty token until a login has stored one under ACCESS_TOKEN.
		Authorization = App.getSharedPrefs(this).getString(ACCESS_TOKEN, "");
		lang = getResources().getConfiguration().locale.getLanguage() + "-" + Locale.getDefault().getCountry();
		timezone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
		client_id = App.getSharedPrefs(this).getString(CLIENT_ID, "YOUR_CLIENT_ID");
		App.setHttpData(version, Authorization, lang, timezone, client_id);
	}

	/************************************************ 启动页动画 ****************************************************/

	// 计算位移动画
	private void startSplashAnimation() {
		// Moves the splash logo vertically by the gap between it and the login logo. For example,
		// splash at y=600 and login logo at y=300 gives -300, a 300 px rise. The caption meanwhile
		// falls to the bottom edge of the screen.
		int[] splash_location = new int[2];
		mSplashLogo.getLocationOnScreen(splash_location);
		int[] login_location = new int[2];
		mLoginLogo.getLocationOnScreen(login_location);
		int[] loading_location = new int[2];
		mSplashTv.getLocationOnScreen(loading_location);
		TranslateAnimation ta1 = new TranslateAnimation(0, 0, 0, login_location[1] - splash_location[1]);
		TranslateAnimation ta2 = new TranslateAnimation(0, 0, 0, ScreenUtils.getScreenHeight(this) - loading_location[1]);
		ta1.setDuration(2000);
		ta1.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The logo animation finishing is what reveals the login form; the caption
				// animation has no listener.
				setState(STATE_LOGIN);
			}
		});
		// Ends one millisecond before the logo animation, so the caption has finished falling when
		// the login form appears.
		ta2.setDuration(1999);
		// Factor 2 starts the drop slowly and speeds it up toward the end.
		ta2.setInterpolator(new AccelerateInterpolator(2));
		mSplashLogo.startAnimation(ta1);
		mSplashTv.startAnimation(ta2);
	}

	// 切换状态
	private void setState(int state) {
		switch (state) {
		case STATE_GUIDE: // 导航页
			mState = STATE_GUIDE;
			mPager.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the login layout measured while another state is
			// shown.
			mLoginLayout.setVisibility(View.INVISIBLE);
			// Each entry into the guide builds a fresh adapter with new page views.
			mPager.setAdapter(new GuidePagerAdapter(this));
			break;
		case STATE_LOGIN: // 登录页面
			mState = STATE_LOGIN;
			mSplashLayout.setVisibility(View.GONE);
			mPager.setVisibility(View.GONE);
			mLoginLayout.setVisibility(View.VISIBLE);
			// Prefills the last account saved by nextStep; the cache returns nothing before any
			// login.
			mUsernameEdt.setText((String) ReservoirUtils.getInstance().get("pref_account", String.class));
			break;
		case STATE_SPLASH: // 欢迎页
			mState = STATE_SPLASH;
			mLoginLayout.setVisibility(View.INVISIBLE);
			mPager.setVisibility(View.GONE);
			mSplashLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * isShow only controls the toasts. Checks run in order (empty username, then email format,
	 * then empty password) and the request is sent only when all three pass. The username is
	 * trimmed but the password is not.
	 */
	private void login(boolean isShow) {
		mUserName = mUsernameEdt.getText().toString().trim();
		mPassword = mPasswordEdt.getText().toString();
		if (StringUtil.isEmpty(mUserName)) {
			if (isShow) {
				ToastUtil.show(this, R.string.login_username_empty);
			}
		} else if (!CommonUtils.isEmail(mUserName)) {
			if (isShow) {
				ToastUtil.show(this, R.string.register_first_step_false_number);
			}
		} else if (StringUtil.isEmpty(mPassword)) {
			if (isShow) {
				ToastUtil.show(this, R.string.login_password_empty);
			}
		} else {
			// 清楚数据库，因为认为用户可能在这期间更换了账号登录
			User user = App.getUser(this);
			// Clears local data when a different account logs in, so records of the previous user
			// are not shown.
			if (user != null && !mUserName.equals(user.getMobile())) {
				DBAdapter.delAllData(this);
			}
			// 调用登录
			App.getSharedPrefs(this).edit().putString(CLIENT_ID, client_id)
					.apply();
			// From here on mPassword holds the hash, not the typed text.
			mPassword = MD5.MD5Hash(mPassword);
			String cli_id = "YOUR_CLIENT_ID";
			String cli_s = "YOUR_CLIENT_SECRET";
			SWHttpApi.oauth2TokenLogin(this,cli_id,cli_s,CommonUtils.respaceAtoJ(mUserName),mPassword, version, lang, timezone );
			// Dismissed in onApiResult on both success and failure.
			ProgressHUD.showProgress(this, R.string.login_logining);
		}
	}
	


	/**
	 * userInfo is non-null either from the cache at startup or from a fresh profile response.
	 */
	private void nextStep(User userInfo) {

		// 根据登录结果做相应处理
		if (userInfo != null) {// 登录成功
			mUsernameEdt.setText(CommonUtils.respaceJtoA(userInfo.getMobile()));
			mPasswordEdt.setText(userInfo.getPassword());
			// Saves the account for the prefill that setState(STATE_LOGIN) does later.
			ReservoirUtils.getInstance().refreshAsync("pref_account", mUsernameEdt.getText().toString());
			
			// A user with no tel is sent to profile editing and this screen finishes; otherwise
			// App.startMain takes over.
			if(StringUtil.isEmpty(userInfo.getTel())) {
				startActivity(new Intent(this, UserInfoActivity.class).putExtra("requested_by_app", true));
				finish();
			} else {
				App.startMain(this, true);
			}
		} else {// 跳转到导航页或启动页
			// Defaults to 0, so the first launch always shows the guide. For example, stored 3 and
			// current 4 shows the guide and saves 4, so the next start plays the splash.
			int version = App.getSharedPrefs(this).getInt(VERSION_PREF, 0);
			int nowVersion = CommonUtils.getVersion(this);
			if (nowVersion > version) {// 检测到版本变化，重新进导航页
				App.getSharedPrefs(this).edit().putInt(VERSION_PREF, nowVersion).apply();
				setState(STATE_GUIDE);
			} else {
				// 正常启动，播放欢迎页动画
				startSplashAnimation();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored; on RESULT_OK, data is read without a null
		// check.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_REGISTER: // 注册页面返回
				mUserName = data.getStringExtra("username");
				mPassword = data.getStringExtra("password");
				mUsernameEdt.setText(mUserName);
				mPasswordEdt.setText(mPassword);
				
				// The returned plaintext goes through the full login path, including validation
				// and hashing.
				login(true); // 注册成功，自动登录
				break;
			case REQUEST_FORGET: // 找回密码返回
				mUserName = data.getStringExtra("username");
				// setState prefills the saved account first, so the following setText must come
				// after it for the returned username to win.
				setState(STATE_LOGIN);
				mUsernameEdt.setText(mUserName);
				break;
			default:
				break;
			}
		}
	}

	@OnClick({ R.id.act_login_btn_register, R.id.act_login_btn_forget, R.id.act_login_btn_login, R.id.btn_startuse,
			R.id.welcome_show_login, R.id.welcome_show_register,
			R.id.termsofservice, R.id.explain})
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.act_login_btn_register:
			intent.setClass(this, RegisterActivity.class);
			startActivityForResult(intent, REQUEST_REGISTER);
			break;
		case R.id.act_login_btn_forget:
			// Passes the trimmed current entry so the reset screen can start with it.
			mUserName = mUsernameEdt.getText().toString().trim();
			{
				intent.setClass(this, ForgotPasswordActivity.class);
				intent.putExtra("username",
						mUserName);
			}
			startActivityForResult(intent, REQUEST_FORGET);
			break;
		case R.id.act_login_btn_login:
			login(true);
			break;
		case R.id.btn_startuse:
			// The start button on the last guide page, wired in GuidePagerAdapter, leads to the
			// splash animation and then to login.
			setState(STATE_SPLASH);
			startSplashAnimation();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onApiResult(boolean success, String msg, ApiEnum apiInt, ReturnBean<?> result, Object tag) {
		if (success) {
			// Any success clears the progress, including the token step that starts a second
			// request.
			ProgressHUD.dismissProgress(this);
			switch (apiInt) {
			//auth2登录认证
				case OAUTH2_LOGIN: {
					Oauth2LoginBean oauth2LoginBean = (Oauth2LoginBean)result.getObject();
					Authorization = oauth2LoginBean.getAccess_token();
					App.Authorization = Authorization;
					App.REAL_FILE_HOST = oauth2LoginBean.getFileUrl();
					// Persisting the token lets initHttpBaseData send it on the next launch.
					App.getSharedPrefs(this).edit().putString(ACCESS_TOKEN ,oauth2LoginBean.getAccess_token()).apply();
					App.getSharedPrefs(this).edit().putString(UPTOKEN, oauth2LoginBean.getUpToken()).apply();
					App.getSharedPrefs(this).edit().putString(FILEURL, oauth2LoginBean.getFileUrl()).apply();
					// The profile request runs only after the token has been stored in App, so it
					// carries the new Authorization.
					SWHttpApi.getUserInfo(this, oauth2LoginBean.getMemberId());
				}
				break;
				//获取用户信息
				case GET_USERINFO: {
					Oauth2LoginBean oauth2LoginBean  = (Oauth2LoginBean)result.getObject();
					User  oauth2User =new User();
					oauth2User.setId((int)oauth2LoginBean.getMemberId());
					oauth2User.setPassword(mPassword);
					oauth2User.setAlias("");
					oauth2User.setNickName(oauth2LoginBean.getNickName());
					oauth2User.setMobile(oauth2LoginBean.getMobile());
					oauth2User.setAvatar(oauth2LoginBean.getAvatar());
					oauth2User.setGender(oauth2LoginBean.getGender());
					oauth2User.setTel(oauth2LoginBean.getTel());
					// Saving before nextStep means later starts find this user as the cached one.
					App.setUser(this, oauth2User);
					nextStep(oauth2User);
				}
					break;
				default:
					break;
				}
		} else {
			// A null result means no server reply, shown as a network error; NOHASMEMBER gets its
			// own message, and every other code is reported as wrong credentials.
			if (result != null) {
				if(result.getCode().equals(BaseApi.NOHASMEMBER)) {
					ProgressHUD.dismissProgress(WelcomeActivity.this, false, R.string.no_has_member);
				} else {
					ProgressHUD.dismissProgress(WelcomeActivity.this, false, R.string.userorpassword_error);
				}
			} else {
				ProgressHUD.dismissProgress(WelcomeActivity.this, false, R.string.unknown_network_error);
			}
		}
	}

/*********************************************************** 导航页 ************************************************************/

	private class GuidePagerAdapter extends PagerAdapter {
		
		/**
		 * Built once per adapter: three image pages and a last page holding the start button.
		 */
		private List<View> listViews = new ArrayList<View>();

		public GuidePagerAdapter(Context ctx) {
			ImageView iv1 = new ImageView(ctx);
			iv1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			iv1.setBackgroundResource(R.drawable.welcome_page1);

			ImageView iv2 = new ImageView(ctx);
			iv2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			iv2.setBackgroundResource(R.drawable.welcome_page2);

			ImageView iv3 = new ImageView(ctx);
			iv3.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			iv3.setBackgroundResource(R.drawable.welcome_page3);

			View view4 = LayoutInflater.from(ctx).inflate(R.layout.navigation_last_page, null);
			Button btn_register = (Button) view4.findViewById(R.id.btn_startuse);
			btn_register.setOnClickListener(WelcomeActivity.this);

			listViews.add(iv1);
			listViews.add(iv2);
			listViews.add(iv3);
			listViews.add(view4);

		}

		@Override
		public int getCount() {
			return listViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			// Each page object is its own view, so identity comparison is enough.
			return view == o;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(listViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Reuses the view stored in the list; destroyItem removes that same view from the
			// container.
			container.addView(listViews.get(position), 0);
			return listViews.get(position);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with the onPause call so the push SDK sees this screen's lifecycle.
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	@Override
	public void onBackPressed() {
		// Back in the guide skips straight to the splash animation, Back on login leaves the
		// activity, and Back during the splash is ignored.
		switch (mState) {
		case STATE_GUIDE:
			setState(STATE_SPLASH);
			startSplashAnimation();
			break;
		case STATE_LOGIN:
			super.onBackPressed();
			break;
		default:
			break;
		}
	}
	
}
