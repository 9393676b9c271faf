/*
 * Fragment base that starts loading only when the fragment is both visible and has its view, with
 * the visibility hint arriving through ViewPager or a direct setViewVisibleHint call. A hint that
 * arrives early is stored in isVisible and replayed as onVisible in onActivityCreated;
 * onDestroyView resets the view flag so later hints are again only stored.
 */
package com.brasavel.capsule.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 懒加载 Fragment：可见时才加载数据。
 * 可见状态来自 ViewPager 的 setUserVisibleHint，或宿主直接调用 setViewVisibleHint。
 * 子类在 onCreateView 完成后自己调用一次 lazyLoad。
 */
public abstract class LazyFragment extends Fragment {

    /** Fragment 当前是否可见 **/
    protected boolean isVisible;

    /** 视图已创建；之前收到的可见状态只记录，不回调 **/
    private boolean isViewCreated;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        setViewVisibleHint(isVisibleToUser);
    }

    public void setViewVisibleHint(boolean visible) {
        // The hint is stored even when the view does not exist yet, so onActivityCreated can
        // replay it.
        isVisible = visible;
        if (!isViewCreated) {
            return;
        }
        if (visible) {
            onVisible();
        } else {
            onInvisible();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag is set before the replay below so that onVisible runs with the view marked as
        // created.
        isViewCreated = true;
        // 创建前已设为可见的，补一次 onVisible
        if (isVisible) {
            onVisible();
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared before the superclass teardown, so a hint that arrives while the view is being
        // destroyed is only recorded.
        isViewCreated = false;
        super.onDestroyView();
    }

    protected void onVisible() {
        // Runs on each change to visible, not once, so a subclass that must load only once has to
        // track that itself.
        lazyLoad();
    }

    protected abstract void lazyLoad();

    protected void onInvisible() {
    }
}
