/*
 * Shows one image from a URL passed in the launching intent, sized to the screen width, and lets
 * the user save it as a JPEG and register it with the gallery. onCreate builds the save file name
 * from the intent's imei and date and starts a Glide bitmap load. The load callback puts the
 * decoded bitmap in the static mInsertPicture, which onClick later writes to disk. Because that
 * field is static it is shared by every instance, and onDestroy clears it.
 */
package com.brasavel.capsule.ui.msg;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.constants.Extras;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;

import java.io.File;
import java.util.Date;

public class PhotoViewActivity extends BaseActivity {

    /**
     * Stays null until the Glide load finishes, so a save before then fails.
     */
    private static Bitmap mInsertPicture;
    private String fileName;

    public Bitmap getmInsertPicture() {
        return mInsertPicture;
    }

    public static void setmInsertPicture(Bitmap mInsertPicture) {
        PhotoViewActivity.mInsertPicture = mInsertPicture;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_photo_view, R.string.image, true);
        // Clears the shared NEED_REFRESH flag whenever this screen opens.
        Extras.NEED_REFRESH = false;
        String url = getIntent().getStringExtra("url");
        String date = getIntent().getStringExtra("date");
        String imei = getIntent().getStringExtra("imei");
        String nickname = getIntent().getStringExtra("nickname");
        if (StringUtil.isEmpty(nickname)) {
            setTitle(R.string.image);
        } else {
            setTitle(nickname);
        }
        // The name takes the form imei_yyyyMMddHHmmss, with the time parsed from the "date" extra,
        // so each image's save path depends on its sender and time.
        fileName = imei + "_" + CommonUtils.time2Date(CommonUtils.getDateLong(date), "yyyyMMddHHmmss");
        final ImageView mImageView = (ImageView) findViewById(R.id.ivPhoto);
        final int screenWidth = ScreenUtils.getScreenWidth(this);
        final ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
        lp.width = screenWidth;
        // Sets a 4:3 placeholder box until the bitmap arrives, e.g. a 1080 px screen gives 1080 x
        // 810.
        lp.height = screenWidth * 480 / 640;
        mImageView.setLayoutParams(lp);
        GlideUtil.loadImageAsBitmap(this, url, mImageView, R.drawable.icon_image_load_failed, new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                lp.width = screenWidth;
                // After loading, the height becomes wrap_content so the real image, not the
                // placeholder ratio, sets it.
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                mImageView.setLayoutParams(lp);
                LogUtils.e("屏幕宽度:" + screenWidth+";照片宽:"+resource.getWidth()+";高"+resource.getHeight());
                mImageView.setMaxWidth(screenWidth);
                // Caps the height at the width scaled by the image's aspect ratio: a 1080 px
                // screen and a 640x480 image give 1080 * 480 / 640 = 810.
                mImageView.setMaxHeight(screenWidth * resource.getHeight() / resource.getWidth());
                mInsertPicture = resource;
                mImageView.setImageBitmap(mInsertPicture);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setmInsertPicture(null);
    }

    @Override
    public void finish() {
        super.finish();
        // Must follow finish() to replace the default close transition with dialog_exit.
        overridePendingTransition(R.anim.dialog_exit, 0);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.ivDownload) {
            // Creates the download folder on first use; mkdirs also builds any missing parent
            // folders.
            String path = App.getAppSDDir() + "/download";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The result is <app SD dir>/download/<fileName>.jpg, written at quality 100 from a
            // copy of the loaded bitmap.
            String filePath = path + "/" + fileName + ".jpg";
            // the picture is only available once the image has finished loading
            boolean success = mInsertPicture != null
                    && ImageUtils.writeToFile(filePath, Bitmap.createBitmap(mInsertPicture), 100);
            if (success) {
                saveImgToGallery(filePath);
                ToastUtil.show(this, R.string.sucess);
            } else {
                ToastUtil.show(this, R.string.failed);
            }
        } else {
            // Any other view wired to this handler closes the screen.
            finish();
        }
    }

    /**
     * Returns false only when external storage is not mounted. Otherwise it inserts a MediaStore
     * row whose DATA column points at the saved file, so gallery apps list it. Any exception from
     * the insert is printed and does not change the result.
     */
    public boolean saveImgToGallery(String filePath) {
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!sdCardExist) {
            return false;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(Images.Media.DATE_TAKEN, new Date().getTime());
            values.put(Images.Media.MIME_TYPE, "image/jpg");
            values.put(Images.Media.DATA, filePath);
            ContentResolver cr = getContentResolver();
            cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
