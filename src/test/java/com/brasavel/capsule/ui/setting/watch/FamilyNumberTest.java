/*
 * Drives the family-number screen through Robolectric for several kinds of watch, once as the
 * watch's admin and once as a follower. Each test picks the watch kind, opens FamilyNumberActivity
 * for an account, then adds, edits, deletes or stops rows through the title-bar button, swipe
 * menus and dialogs. Results are read from the list's rows and items, from the server-side record
 * w, and from the last SMS the shadowed SmsManager recorded. One test can therefore check both the
 * screen and what reached the watch.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.widget.ListView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.SOSNumberBean;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;

/** The family (SOS) numbers of a watch, from the settings tab. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FamilyNumberTest extends WatchListsTest {

    @Test
    public void theAdminAddsANumberAndPutsItOnAnSosKeyBySms() throws Exception {
        watch("4"); // a watch set by SMS: its members' numbers are family numbers
        FamilyNumberActivity numbers = open(mum, "secret1", R.string.sos_set, FamilyNumberActivity.class);
        // Two rows before any change: the admin first, then the one follower.
        ListView list = list(numbers, 2);
        assertTrue(shown(row(list, 0), R.id.tv_admin)); // Mum, the admin
        assertTrue(shown(row(list, 1), R.id.iv_attention)); // Dad, who follows the watch

        addNumber(numbers, "Grandma", "13700000003");
        // The added number comes last, at position 2, after the two members.
        list = list(numbers, 3);
        assertEquals("Grandma", text(row(list, 2), R.id.tv_name));

        // Tapping the new row opens the key dialog, and btn_set_sos1 puts its number on SOS key 1.
        list.performItemClick(row(list, 2), 2, 2);
        tapInDialog(R.id.btn_set_sos1);
        // The lambda below needs an effectively final reference, and list was reassigned above.
        ListView shown = list;
        waitFor("the number on key 1", () -> ((SOSNumberBean) shown.getItemAtPosition(2)).getSort() == 1);
        idle(100);
        assertTrue(shown(row(list, 2), R.id.iv_isnumber));
        // On this watch kind the key is set by a text to the watch's SIM. The body is the admin's
        // account, a command word, then the key and the number joined by '@'.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(w.sim, sms.getDestinationAddress());
        assertEquals("mum@example.com,u_sms_phone,1@13700000003", sms.getText());
        screen(numbers, "family_numbers");
    }

    @Test
    public void onAK1TheAdminEditsTheAdminsNumber() throws Exception {
        watch("2");
        FamilyNumberActivity numbers = open(mum, "secret1", R.string.sos_set, FamilyNumberActivity.class);
        // Row 0 is the admin's own number. Its swipe menu opens the edit screen filled with the
        // current name.
        swipeAndTap(list(numbers, 2), 0);
        AddFamilyNumberActivity edit = next(AddFamilyNumberActivity.class);
        assertEquals("Mum", text(edit.getWindow().getDecorView(), R.id.et_name));
        type(edit, R.id.et_name, "Mother");
        type(edit, R.id.et_phone, "13900000009");
        click(edit, R.id.btn_ok);
        back(edit, numbers);
        ListView list = numbers.findViewById(R.id.listView);
        // The list refreshes after the edit returns, so the test waits on the row's number before
        // checking its name.
        waitFor("the edited number", () -> "13900000009".equals(((SOSNumberBean) list.getItemAtPosition(0)).getMobile()));
        assertEquals("Mother", ((SOSNumberBean) list.getItemAtPosition(0)).getName());
    }

    @Test
    public void theNoDataViewShowsWhenThereAreNoNumbersAndAfterTheLastIsDeleted() throws Exception {
        watch("18"); // a watch set through the server: only the numbers added
        FamilyNumberActivity numbers = open(mum, "secret1", R.string.sos_set, FamilyNumberActivity.class);
        // The list loads after the screen opens, hence the wait even before any change.
        waitFor("the no-data view", () -> shown(numbers.getWindow().getDecorView(), R.id.noDataLayout));

        addNumber(numbers, "Grandma", "13700000003");
        // The added number is the only row. Its swipe menu and the dialog's right button delete
        // it, which empties the list again.
        swipeAndTap(list(numbers, 1), 0);
        tapInDialog(R.id.btn_alert_right);
        waitFor("the no-data view", () -> shown(numbers.getWindow().getDecorView(), R.id.noDataLayout));
        assertFalse(shown(numbers.getWindow().getDecorView(), R.id.listView));
        screen(numbers, "family_numbers_none");
    }

    @Test
    public void theAdminStopsAFollowerFromTheList() throws Exception {
        watch("4");
        FamilyNumberActivity numbers = open(mum, "secret1", R.string.sos_set, FamilyNumberActivity.class);
        // Row 1 is Dad, the follower, and btn_add in the dialog confirms stopping him.
        swipeAndTap(list(numbers, 2), 1);
        tapInDialog(R.id.btn_add);
        // The list drops to the admin's row alone once the server has removed him.
        list(numbers, 1);
        assertFalse(w.members.containsKey(dad.id));
    }

    @Test
    public void aFailedStopEndsTheSpinnerWithTheServersMessage() throws Exception {
        watch("4");
        FamilyNumberActivity numbers = open(mum, "secret1", R.string.sos_set, FamilyNumberActivity.class);
        ListView list = list(numbers, 2);
        // The list still shows Dad but the server no longer has him, so the stop request fails.
        w.members.remove(dad.id); // Dad stopped following on his own phone meanwhile
        swipeAndTap(list, 1);
        tapInDialog(R.id.btn_add);
        // The toast shows the text the server sent back.
        waitFor("the server's answer", () -> "not a follower of this watch".equals(lastToast()));
        // The progress dialog is closed even though the request failed.
        assertFalse(dialogShowing());
    }

    @Test
    public void aFollowerOnlySeesTheNumbers() throws Exception {
        watch("4");
        FamilyNumberActivity numbers = open(dad, "secret2", R.string.sos_set, FamilyNumberActivity.class);
        ListView list = list(numbers, 2);
        // A follower gets no add button in the title bar.
        assertFalse(shown(numbers.getWindow().getDecorView(), R.id.act_abs_btn_right));
        // For a follower, neither a tap nor a swipe on a row opens a dialog or starts another
        // screen.
        list.performItemClick(row(list, 1), 1, 1);
        swipeAndTap(list, 1);
        assertFalse(dialogShowing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** The add screen from the title bar's button, filled in and confirmed. */
    private static void addNumber(FamilyNumberActivity numbers, String name, String number) {
        click(numbers, R.id.act_abs_btn_right);
        AddFamilyNumberActivity add = next(AddFamilyNumberActivity.class);
        type(add, R.id.et_name, name);
        type(add, R.id.et_phone, number);
        click(add, R.id.btn_ok);
        // Returns to the list screen so the caller goes on with it.
        back(add, numbers);
    }
}
