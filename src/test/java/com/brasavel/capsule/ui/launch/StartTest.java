/*
 * Covers what WelcomeActivity shows on start when no user is stored. It shows the splash first,
 * then the login form prefilled with the account last used. On a new version it shows a four-page
 * guide before the splash. Idle time on the main looper drives the splash delay, its animation and
 * the guide, so the idle amounts decide what each assertion can see.
 */
package com.brasavel.capsule.ui.launch;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.brasavel.capsule.AppTest;
import com.brasavel.capsule.R;
import com.brasavel.utils.ReservoirUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
    @Test
    public void withoutStoredUserTheSplashLeadsToTheLoginFormWithTheLastAccount() {
        // Marks the guide as seen so the splash goes straight on to the login form.
        guideSeen();
        // The last account is kept in ReservoirUtils under pref_account, and the form reads it
        // into the username field.
        ReservoirUtils.getInstance().refresh("pref_account", "kid@example.com");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.act_login_layout_splash).getVisibility());
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.act_login_layout_login).getVisibility());

        idle(2000); // the splash waits, then its animation runs
        // Another 2.5 seconds lets the animation finish: the splash is gone and the form is
        // visible.
        idle(2500);
        assertEquals(View.GONE, welcome.findViewById(R.id.act_login_layout_splash).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.act_login_layout_login).getVisibility());
        assertEquals("kid@example.com", ((com.brasavel.widget.edittext.CommonEditText) welcome
                .findViewById(R.id.act_login_edt_username)).getText().toString());
    }

    @Test
    public void aNewVersionShowsTheGuideWhoseLastPageStartsTheSplash() {
        // Without guideSeen the guide shows after the two-second wait.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle(2000);
        ViewPager pager = welcome.findViewById(R.id.welcom_guide_pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(4, pager.getAdapter().getCount());

        // Jumps to the last of the four pages without scrolling, because that page holds the start
        // button.
        pager.setCurrentItem(3, false);
        idle(100);
        pager.findViewById(R.id.btn_startuse).performClick();
        // The start button hides the pager at once, and the splash then hands over to the form.
        assertEquals(View.GONE, pager.getVisibility());
        idle(2500);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.act_login_layout_login).getVisibility());

        // the guide shows once per version
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle(2000);
        // The second start in the same test must skip the guide, since it was already shown for
        // this version.
        assertEquals(View.GONE, again.findViewById(R.id.welcom_guide_pager).getVisibility());
    }
}
