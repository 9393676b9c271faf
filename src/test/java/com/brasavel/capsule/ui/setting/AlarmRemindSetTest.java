/*
 * Checks that the reminder settings are kept in AppSetDB. Turning on the disturb setting reveals
 * the time row, the two hour wheels set its range, and the SOS row turns on the forced ring. A
 * freshly built activity must then show all of it from storage. Unchecking the box itself turns
 * the disturb setting off again.
 */
package com.brasavel.capsule.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.database.AppSetDB;
import com.brasavel.server.Store;
import com.brasavel.widget.wheel.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmRemindSetTest extends SettingTest {
    @Test
    public void quietHoursAndTheForcedRingAreKept() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        boundWatch(m, "18", "Lily");
        click(systemSettings(m, "secret1").get(), R.id.stvMsgRemind);
        AlarmRemindSetActivity a = next(AlarmRemindSetActivity.class);
        // The time row stays hidden until the disturb setting is on.
        assertEquals(View.GONE, a.findViewById(R.id.ll_dtime).getVisibility());

        click(a, R.id.rl_mdr);
        assertTrue(AppSetDB.isAppDisturb(app()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_dtime).getVisibility());
        click(a, R.id.ll_dtime);
        Dialog hours = ShadowDialog.getLatestDialog();
        ((WheelView) hours.findViewById(R.id.start_time)).setCurrentItem(8);
        ((WheelView) hours.findViewById(R.id.end_time)).setCurrentItem(12);
        hours.findViewById(R.id.btn_add).performClick();
        // The short idle lets the dialog's save reach AppSetDB before it is read.
        idle(100);
        screen(a, "reminders");
        assertEquals("08:00-12:00", AppSetDB.getDisturbTime(app()));
        click(a, R.id.rl_sos);
        assertTrue(AppSetDB.isForeRing(app()));

        // A new activity set up by Robolectric has only stored values to read, so these checks
        // prove persistence rather than state held in memory.
        AlarmRemindSetActivity again = Robolectric.setupActivity(AlarmRemindSetActivity.class);
        assertTrue(((CheckBox) again.findViewById(R.id.ck_open_switch)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.ck_voice_switch)).isChecked());
        assertEquals(str(R.string.set_disturb_time_today, "08:00", "12:00"),
                ((TextView) again.findViewById(R.id.tv_mdrtime)).getText().toString());
        click(again, R.id.ck_open_switch); // the box itself, not its row
        assertFalse(AppSetDB.isAppDisturb(app()));
        assertEquals(View.GONE, again.findViewById(R.id.ll_dtime).getVisibility());
    }
}
