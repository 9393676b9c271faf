/*
 * Shows an image in a crop view, then saves the user's crop as a JPEG and returns its path to the
 * caller. onCreate decodes the file named by the IMAGE_PATH extra, with the screen size as bounds,
 * and locks the crop frame to a fixed aspect ratio. Pressing the crop button writes the crop to a
 * timestamped file, shrinks it when it is wider than 100 px, and sends the path back under
 * IMAGE_PATH with RESULT_CODE_IMG_URI.
 */
package com.brasavel.capsule.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.edmodo.cropper.CropImageView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.utils.ImageUtils;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;

import java.io.File;

public class CropperImageActivity extends BaseActivity {
    /**
     * Custom result code rather than RESULT_OK, so the caller must check for this value.
     */
    public static final int RESULT_CODE_IMG_URI = 10000;
    public static final String IMAGE_PATH = "imagePath";
    private static final int ON_TOUCH = 1;

    @ViewInject(R.id.civ_image)
    private CropImageView cropImageView;

    private int screenWidth;
    private int screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_cropper, R.string.cropper_photo_tiltle,
                true);
        ViewUtils.inject(this);
        screenWidth = ScreenUtils.getScreenWidth(this);
        screenHeight = ScreenUtils.getScreenHeight(this);
        String imagePath = getIntent().getStringExtra(IMAGE_PATH);
        Bitmap bitmap = null;
        if (StringUtil.isValid(imagePath)) {
            // Passing the screen width and height as bounds keeps a large photo from being decoded
            // at full size. If the path is invalid or decoding fails, the view is left without an
            // image.
            bitmap = ImageUtils.decodeFile(imagePath, screenWidth, screenHeight);
        }
        if (null != bitmap) {
            cropImageView.setImageBitmap(bitmap);
        }
        cropImageView.setGuidelines(ON_TOUCH);
        cropImageView.setFixedAspectRatio(true);
    }

    @OnClick(R.id.btn_crop)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_crop:
                // A millisecond timestamp as the file name gives each crop its own file.
                String picPath = App.getSdCardPath(this) + File.separator
                        + System.currentTimeMillis() + ".jpg";
                Bitmap croppedImage = cropImageView.getCroppedImage();
                if (null != croppedImage) {
                    int bmpw = croppedImage.getWidth();
                    ImageUtils.writeToFile(picPath, croppedImage, 90);
                    // The file is first written at quality 90 and then recompressed in place at
                    // quality 80, with its width capped at 400 and used for both dimensions. A
                    // 1200 px crop goes to 400x400, a 250 px crop to 250x250, and an 80 px crop is
                    // kept as first written.
                    if(bmpw > 100){
                        if(bmpw > 400){
                            bmpw=400;
                        }
                        ImageUtils.compressImage(picPath, picPath, bmpw, bmpw, 80);
                    }
                    Intent data = new Intent();
                    data.putExtra(IMAGE_PATH, picPath);
                    setResult(RESULT_CODE_IMG_URI, data);
                }
                // Finishes even when no crop came back; in that case no result is set, so the
                // caller gets its default result and no path.
                finish();
                break;
        }
    }
}
