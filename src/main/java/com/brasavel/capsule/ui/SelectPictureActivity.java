/*
 * Runs a chain of child activities for results and turns their outcome into one result for its own
 * caller. onCreate starts the choice screen, and onActivityResult dispatches on the request code;
 * each branch either starts the next step or ends through finishWithPath or cancel, the only two
 * exits. imageFileUri is the state shared between takeCamera and the camera result, and it is kept
 * in the saved-state bundle so the result can still find it after the activity is recreated.
 * needCrop, read from the launching intent, decides whether a found file goes to cropping or
 * straight back.
 */
package com.brasavel.capsule.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.R;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.utils.Utility;

import java.io.File;

/**
 * 选择图片：HeadImageChoiceActivity 选择拍照或相册，need_crop 为 true 时再经 CropperImageActivity
 * 裁剪，最后以 RESULT_OK 返回图片路径 selected_picture_path（见 PictureActivity）。
 * Any cancel along the way finishes with RESULT_CANCELED.
 */
public class SelectPictureActivity extends Activity {
    /**
     * Request codes that tell the four child activities apart in onActivityResult, so each value
     * must be distinct.
     */
    private static final int REQUEST_CHOICE = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_ALBUM = 3;
    private static final int REQUEST_CROP = 4;

    /** HeadImageChoiceActivity 的结果码 */
    private static final int CHOICE_TAKE_PICTURE = 2;
    private static final int CHOICE_ALBUM = 3;

    private static final String KEY_IMAGE_URI = "image_uri";

    /**
     * Content URI of the empty media record the camera writes into; it is null until takeCamera
     * inserts one.
     */
    private Uri imageFileUri;
    private boolean needCrop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read on every creation, including recreation, because needCrop is not put into the saved
        // bundle.
        needCrop = getIntent().getBooleanExtra("need_crop", false);
        // The choice screen is started only on a fresh start, so a recreated activity does not
        // launch it again while a camera or album result is still pending.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, HeadImageChoiceActivity.class), REQUEST_CHOICE);
        } else {
            // 拍照时本界面可能被回收，拍照结果要写入的地址需要保留
            imageFileUri = savedInstanceState.getParcelable(KEY_IMAGE_URI);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_IMAGE_URI, imageFileUri);
    }

    /**
     * Creates the output record and hands its URI to a camera app through EXTRA_OUTPUT. It returns
     * early only after the camera has been started; every other path shows a toast and cancels.
     */
    private void takeCamera() {
        try {
            // 先在相册中建一条空记录，相机把照片写到这里
            imageFileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        } catch (Exception e) {
            LogUtils.e("TakeCamera Error !", e);
        }
        // In a fresh flow imageFileUri is still null here when the insert threw or returned null.
        if (imageFileUri != null) {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
            if (Utility.isIntentSafe(this, i)) {
                startActivityForResult(i, REQUEST_CAMERA);
                return;
            }
            // The empty record inserted above is deleted before cancelling, so no blank entry
            // stays in the media store when no camera app can take the intent.
            ToastUtil.show(this, R.string.dont_have_camera_app);
            getContentResolver().delete(imageFileUri, null, null);
        } else {
            ToastUtil.show(this, R.string.cant_insert_album);
        }
        cancel();
    }

    private void selectPic() {
        try {
            Intent choosePictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
            choosePictureIntent.setType("image/*");
            startActivityForResult(choosePictureIntent, REQUEST_ALBUM);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(this, R.string.cant_select_album);
            cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHOICE:
                // The choice screen reports its choice through the result code rather than
                // RESULT_OK, so 2 and 3 are its own codes; anything else cancels.
                if (resultCode == CHOICE_TAKE_PICTURE) {
                    takeCamera();
                } else if (resultCode == CHOICE_ALBUM) {
                    selectPic();
                } else {
                    // 1：取消，或按了返回
                    cancel();
                }
                break;
            case REQUEST_CAMERA:
                if (resultCode == RESULT_OK) {
                    // The path comes from the record passed as EXTRA_OUTPUT, so data is not read
                    // on this branch.
                    onPictureSelected(Utility.getPicPathFromUri(imageFileUri, this));
                } else {
                    // 取消拍照时删掉事先建的空记录
                    if (imageFileUri != null) {
                        getContentResolver().delete(imageFileUri, null, null);
                    }
                    cancel();
                }
                break;
            case REQUEST_ALBUM:
                // data must be non-null because its content URI is what gets resolved to a file
                // path.
                if (resultCode == RESULT_OK && data != null) {
                    onPictureSelected(Utility.getPicPathFromUri(data.getData(), this));
                } else {
                    cancel();
                }
                break;
            case REQUEST_CROP:
                // 裁剪成功时 CropperImageActivity 以 RESULT_CODE_IMG_URI 返回裁剪后的路径
                if (resultCode == CropperImageActivity.RESULT_CODE_IMG_URI && data != null) {
                    finishWithPath(data.getStringExtra(CropperImageActivity.IMAGE_PATH));
                } else {
                    cancel();
                }
                break;
        }
    }

    /**
     * A check shared by the camera and album results: a null or empty path, or one that names no
     * existing file, cancels instead of handing the caller a path it cannot open.
     */
    private void onPictureSelected(String path) {
        if (StringUtil.isEmpty(path) || !new File(path).exists()) {
            ToastUtil.show(this, R.string.cant_found_select_image);
            cancel();
            return;
        }
        // With cropping, the final result arrives later under REQUEST_CROP, and this activity
        // stays open until then.
        if (needCrop) {
            Intent crop = new Intent(this, CropperImageActivity.class);
            crop.putExtra(CropperImageActivity.IMAGE_PATH, path);
            startActivityForResult(crop, REQUEST_CROP);
        } else {
            finishWithPath(path);
        }
    }

    /**
     * Success exit. The extra key selected_picture_path is what the caller reads, so renaming it
     * breaks callers.
     */
    private void finishWithPath(String path) {
        Intent data = new Intent();
        data.putExtra("selected_picture_path", path);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Failure exit for every failed or abandoned step. It sets no data Intent, so callers have to
     * check the result code before reading one.
     */
    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
