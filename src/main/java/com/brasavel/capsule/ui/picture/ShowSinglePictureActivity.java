/*
 * Displays one picture passed in the launching intent as a serialized PaipaiPictureBean: it sizes
 * the image view to the full screen width at a 4:3 ratio, then loads the URL, title and
 * description into the injected views. When a logged-in user exists, onCreate reports the view to
 * the server, and the favor button sends a favor request. Both requests share one DataCallBack.
 * Only a successful favor result produces visible feedback. Tapping the root view closes the
 * screen.
 */
package com.brasavel.capsule.ui.picture;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.PaipaiPictureBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ScreenUtils;

public class ShowSinglePictureActivity extends Activity implements View.OnClickListener{

	private PaipaiPictureBean paipaiPictureBean;
	@ViewInject(R.id.single_picture)private ImageView picture;
	@ViewInject(R.id.single_picture_title)private TextView title;
	@ViewInject(R.id.single_picture_content)private TextView content;
	private User user;
	private Context context;
	private DataCallBack callBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_show_single_picture);
		ViewUtils.inject(this);
		context=this;
		// Every later step reads this bean, so the intent must carry it under this key.
		paipaiPictureBean=(PaipaiPictureBean) getIntent().getSerializableExtra("PaipaiPictureBean");
		user=App.getUser(this);
		
		// Runs after ViewUtils.inject, because picture is null until injection fills it.
		initImageSize();
		showData();
		
		// The same callback instance receives both the view report and any later favor result.
		callBack=new DataCallBack();
		if(null!=user){
			SWHttpApi.viewSinglePicture(callBack, user.getId(), paipaiPictureBean.getPaipaiId(), paipaiPictureBean.getFileId());
		}
	}
	
	private void showData() {
		GlideUtil.showImage(this, paipaiPictureBean.getUrl(), picture);
		title.setText(paipaiPictureBean.getTitle());
		content.setText(paipaiPictureBean.getDesc());
	}

	private void initImageSize() {
		int width=ScreenUtils.getScreenWidth(this);
		// Integer math keeps a 4:3 box, e.g. a 1080 px wide screen gives 1080*3/4 = 810 px high,
		// with any fraction truncated.
		int height=width*3/4;
		ViewGroup.LayoutParams params=picture.getLayoutParams();
		params.height=height;
		params.width=width;
		picture.setLayoutParams(params);
	}

	@OnClick({R.id.act_show_single_picture,R.id.single_picture_favor})
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_show_single_picture:
			finish();
			break;
		case R.id.single_picture_favor:
			if(null!=user){
				SWHttpApi.favorShowPicture(callBack, user.getId(), paipaiPictureBean.getPaipaiId(), paipaiPictureBean.getFileId());
			}
			break;
		default:
			break;
		}
	}
	
	
	
	class DataCallBack extends BaseApi.SampleCallback{

		@Override
		public void onApiResult(boolean success, String message, ApiEnum apiInt,
				ReturnBean<?> result, Object tag) {
			// Failed calls are ignored without any message to the user.
			if(success){
				switch (apiInt) {
				case FAVOR_SHOW_PICTURE:
					Toast.makeText(context, R.string.sucess, Toast.LENGTH_SHORT).show();
					break;

				// Results of other calls, including the view report sent from onCreate, need no UI
				// response.
				default:
					break;
				}
			}		
		}	
	}

}
