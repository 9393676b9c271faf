/*
 * Lets a screen obtain a picture by camera, by gallery pick or through SelectPictureActivity, and
 * hands the resulting file path to the subclass's handleTakePicture. A dialog passes the chosen
 * item index to onClick, which starts either the camera capture or the gallery pick; showPopupMenu
 * starts SelectPictureActivity instead. Each route returns through onActivityResult, keyed by one
 * of the three request codes. For the camera, imageFileUri holds the MediaStore entry created
 * before launch. It is kept across recreation in the saved state and deleted if no camera app
 * exists or the capture is not completed.
 */
package com.brasavel.capsule.base;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.SelectPictureActivity;
import com.brasavel.utils.ToastUtil;
import com.brasavel.utils.Utility;

import java.io.File;

public abstract class PictureActivity extends BaseActivity implements DialogInterface.OnClickListener {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int CAMERA_RESULT = 1001;
    public static final int PIC_RESULT = 1002;
    public static final int REQUEST_SELECT_PICTURE = 1003;

    protected Uri imageFileUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera target Uri, since the activity may be recreated while the camera app
        // is in front.
        if (savedInstanceState != null) {
            imageFileUri = savedInstanceState.getParcelable("image_file_uri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("image_file_uri", imageFileUri);
    }

    private void takeCamera() {
        try {
            // Inserts an empty image row so the camera has a MediaStore Uri to write into; a
            // thrown exception is only logged.
            imageFileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        } catch (Exception e) {
            LogUtils.e("TakeCamera Error !", e);
        }
        if (imageFileUri != null) {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
            if (Utility.isIntentSafe(this, i)) {
                startActivityForResult(i, CAMERA_RESULT);
            } else {
                ToastUtil.show(this, R.string.dont_have_camera_app);
                // Without a camera app, the empty row is removed again so no blank entry stays in
                // the media store.
                getContentResolver().delete(imageFileUri, null, null);
                imageFileUri = null;
            }
        } else {
            ToastUtil.show(this, R.string.cant_insert_album);
        }
    }

    private void selectPic() {
        try {
            Intent choosePictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
            choosePictureIntent.setType("image/*");
            startActivityForResult(choosePictureIntent, PIC_RESULT);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(this, R.string.cant_select_album);
        }
    }
    
    protected void showPopupMenu() {
        Intent intent = new Intent(this, SelectPictureActivity.class);
        intent.putExtra("need_crop", true);
        startActivityForResult(intent, REQUEST_SELECT_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results are ignored, apart from removing the camera's empty entry.
        if (requestCode == CAMERA_RESULT && resultCode != RESULT_OK && imageFileUri != null) {
            getContentResolver().delete(imageFileUri, null, null);
            imageFileUri = null;
        }
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case CAMERA_RESULT:
                // The path is resolved from the inserted Uri; the existence check covers a capture
                // that wrote no file.
                String filePath = Utility.getPicPathFromUri(imageFileUri, this);
                File file = new File(filePath);
                if (file.exists()) {
                    handleTakePicture(filePath);
                } else {
                    ToastUtil.show(this, R.string.cant_found_select_image);
                }
                break;
            case PIC_RESULT:
                // This local shadows the field, so a gallery pick leaves the camera Uri untouched.
                Uri imageFileUri = intent.getData();

                String mFilePath = Utility.getPicPathFromUri(imageFileUri, this);
                File mFile = new File(mFilePath);
                if (mFile.exists()) {
                    handleTakePicture(mFilePath);
                } else {
                    ToastUtil.show(this, R.string.cant_found_select_image);
                }
                break;
            case REQUEST_SELECT_PICTURE:
                if (intent != null) {
                    // The path comes straight from SelectPictureActivity's extra and is passed on
                    // without an existence check.
                    String imgPath = intent.getStringExtra("selected_picture_path");
                    handleTakePicture(imgPath);
                }
                break;
            }
        }
    }

    public abstract void handleTakePicture(String imagePath);

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dialog item 0 is the camera and item 1 the gallery; any other index does nothing.
        switch (which) {
        case 0:
            takeCamera();
            break;
        case 1:
            selectPic();
            break;
        }
    }
}
