/*
 * Assorted Android helpers: resolving an image Uri to a file path, reading the top Activity's
 * class name, placing a direct phone call, and sizing a GridView to its full content. The GridView
 * sizing is split in two. setGridViewHeightBasedOnChildren checks whether the column count is
 * known yet and may defer with post. applyGridViewHeight then measures one item per row and writes
 * the same height to the grid and the optional mask view.
 */
package com.brasavel.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.List;

public class Utility {

    public static int dip2px(Context context, int dp) {
        return CommonUtils.dip2px(context, dp);
    }

    /**
     * file:// 直接取路径，content:// 查询 MediaStore 的 DATA 列；查不到时返回 uri 的路径部分。
     */
    public static String getPicPathFromUri(Uri uri, Context context) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Only the DATA column is requested, so getString(0) reads it; the cursor is closed
        // whether or not a row came back.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path != null ? path : uri.getPath();
    }

    /**
     * 栈顶 Activity 的完整类名，取不到时返回 ""。
     */
    public static String getRunningActivityName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task; the first entry is the most recent one, and its topActivity
        // is read.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return "";
        }
        return tasks.get(0).topActivity.getClassName();
    }

    /**
     * 是否有应用能处理该 Intent。
     */
    public static boolean isIntentSafe(Context context, Intent intent) {
        // With flags 0, any matching activity counts.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * 直接拨号，无法拨打时返回 false。
     */
    public static boolean makeCall(Context context, String number) {
        // ACTION_CALL dials without a confirmation screen and needs the CALL_PHONE permission;
        // without it startActivity throws the SecurityException caught below.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        if (!isIntentSafe(context, intent)) {
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (SecurityException e) {
            FileLogger.e("makeCall", e);
            return false;
        }
    }

    /**
     * 按行数算出 GridView 的全部高度，遮罩视图取同样高度。
     * 列数在 GridView 第一次布局后才确定，之前调用时等布局完成再算。
     */
    public static void setGridViewHeightBasedOnChildren(final GridView gridView, final View maskView) {
        if (gridView.getNumColumns() > 0) {
            applyGridViewHeight(gridView, maskView);
        } else {
            // post runs after the pending layout pass; if the column count is still unknown then,
            // nothing changes.
            gridView.post(new Runnable() {
                @Override
                public void run() {
                    if (gridView.getNumColumns() > 0) {
                        applyGridViewHeight(gridView, maskView);
                    }
                }
            });
        }
    }

    private static void applyGridViewHeight(GridView gridView, View maskView) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null) {
            return;
        }
        int columns = gridView.getNumColumns();
        // Ceiling division: 10 items in 3 columns give (10 + 2) / 3 = 4 rows; an empty adapter
        // gives 0 rows and a height of just the padding.
        int rows = (adapter.getCount() + columns - 1) / columns;
        int height = gridView.getPaddingTop() + gridView.getPaddingBottom();
        for (int i = 0; i < rows; i++) {
            // Only the first item of each row is measured, and its height stands for the whole
            // row; each call builds a new view because no convertView is passed.
            View item = adapter.getView(i * columns, null, gridView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        if (rows > 1) {
            // Spacing falls only between rows: 4 rows add 3 gaps.
            height += gridView.getVerticalSpacing() * (rows - 1);
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // Setting the layout params triggers a new layout with the fixed height.
        params.height = height;
        gridView.setLayoutParams(params);
        if (maskView != null) {
            ViewGroup.LayoutParams maskParams = maskView.getLayoutParams();
            maskParams.height = height;
            maskView.setLayoutParams(maskParams);
        }
    }
}
