package com.brasavel.capsule;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.brasavel.capsule.ui.launch.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the server stand-in, then the launcher as Android starts it; a person pages through the guide of
 * a first start and taps "start", the splash runs and the login form shows. Each screen goes to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        screen(welcome, "1-splash");
        idle(2000);
        ViewPager guide = welcome.findViewById(R.id.welcom_guide_pager);
        for (int page = 0; page < guide.getAdapter().getCount(); page++) {
            guide.setCurrentItem(page, false);
            idle(100);
            screen(welcome, "2-guide-" + (page + 1));
        }
        guide.findViewById(R.id.btn_startuse).performClick();
        idle(2500);
        screen(welcome, "3-login");
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.act_login_layout_login).getVisibility());
    }
}
