/*
 * Hosts a single MapFragment for one holder and keeps it current from the database. The holder and
 * user come from intent extras, both on first launch and when a later intent is delivered to the
 * running activity. Two content observers watch the position and holder URIs and post
 * MSG_REFRESH_LOC or MSG_REFRESH_PAGER to mHander. The handler then reads the latest position or
 * current holder through DBAdapter and pushes it into the fragment. Resume and pause switch the
 * fragment's visibility hint, and onDestroy removes the observers and any queued messages.
 */
package com.brasavel.capsule.ui;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.constants.ContentUri;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.map.MapFragment;

public class LocationActivity extends BaseActivity {

    private static final String TAG = LocationActivity.class.getSimpleName();

    public static final int MSG_REFRESH_LOC = 0;
    public static final int MSG_REFRESH_PAGER = 1;
    private HolderBean currentHolder;
    private User currentUser;
    private MapFragment mapFrag;
    /**
     * Runs on the activity's looper and also serves as the observers' handler, so database
     * notifications are turned into UI refreshes on that thread.
     */
    public Handler mHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_LOC) {
                refreshPosition();
            } else if (msg.what == MSG_REFRESH_PAGER) {
                refreshHolderInfo();
            }
        }
    };

    /**
     * Posts a message instead of refreshing inside onChange, so a burst of changes becomes
     * separate queued refreshes on the handler.
     */
    ContentObserver mLocObserver = new ContentObserver(mHander) {
        @Override
        public void onChange(boolean selfChange) {
            LocationActivity.this.mHander.sendEmptyMessage(MSG_REFRESH_LOC);
        }
    };

    ContentObserver mHolderObserver = new ContentObserver(mHander) {
        @Override
        public void onChange(boolean selfChange) {
            LocationActivity.this.mHander.sendEmptyMessage(MSG_REFRESH_PAGER);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container is created in code and given the map_content id, because initView adds the
        // fragment to that id and also looks it up there.
        RelativeLayout contentView = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        contentView.setId(R.id.map_content);
        contentView.setLayoutParams(params);
        contentView.setBackgroundColor(getResources().getColor(R.color.black));
        setContentView(contentView, R.string.location, true);
        ViewUtils.inject(this);
        initView();
        registerContentObserver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that initView reads the extras of the new launch and not
        // the original ones.
        setIntent(intent);
        initView();
    }

    private void initView() {
        currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        currentUser = (User) getIntent().getSerializableExtra("current_user");
        // The fragment is added only once, and one restored after a recreate is taken back. Later
        // intents only push the new holder into it, so no second map is stacked in map_content.
        if (null == mapFrag) {
            mapFrag = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map_content);
        }
        if (null == mapFrag) {
            mapFrag = MapFragment.newInstance(currentHolder, currentUser,
                    false);
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.add(R.id.map_content, mapFrag)
                    .commit();
        } else if (null != mapFrag.getView()) {
            mapFrag.refreshHolderInfo(currentHolder);
        }
    }


    private void registerContentObserver() {
        // Removing both observers first stops a second registration from doubling every
        // notification.
        unregisterContentObserver();
        // Passing true also reports changes to URIs that sit below these ones.
        getContentResolver().registerContentObserver(
                ContentUri.POSITION_CONTENT_URI, true, mLocObserver);
        getContentResolver().registerContentObserver(
                ContentUri.HOLDER_CONTENT_URI, true, mHolderObserver);
    }

    private void unregisterContentObserver() {
        getContentResolver().unregisterContentObserver(mLocObserver);
        getContentResolver().unregisterContentObserver(mHolderObserver);
    }

    /**
     * Does nothing until both a holder and the fragment exist, and it sends only a position that
     * DBAdapter actually returns.
     */
    private void refreshPosition() {
        if ((null != currentHolder) && (null != mapFrag)) {
            HolderPositionDto position = DBAdapter.getLastPosition(this,
                    currentHolder.getHolderId());
            if (null != position) {
                mapFrag.refreshPosition(position);
            }
        }
    }

    private void refreshHolderInfo() {
        if ((null != currentHolder) && (null != mapFrag)) {
            // Replaces the holder taken from the intent with whichever holder the database marks
            // as current, and passes it on even if that is null.
            currentHolder = DBAdapter.getCurrentHolder(this);
            mapFrag.refreshHolderInfo(currentHolder);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The fragment is told it is visible only after resume has fully finished, and is told it
        // is hidden as soon as the activity pauses.
        mapFrag.setViewVisibleHint(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapFrag.setViewVisibleHint(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterContentObserver();
        // Removes the pending refresh messages so that none runs against a destroyed activity.
        mHander.removeCallbacksAndMessages(null);
    }
}
