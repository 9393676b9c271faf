/*
 * Tests the watch holder's profile screen, opened from the settings tab. The admin edits name,
 * gender, birthday, height, weight, grade, relation and avatar and saves, and the values are
 * checked on the server-side record and on the main screen. A follower can change only their own
 * relation. Offline, a relation can still be picked but saving fails, and saving without a change
 * sends nothing. A holder absent from the local database still gets its detail, and profile waits
 * until the name field is filled, which marks the detail as loaded.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.CropperImageActivity;
import com.brasavel.capsule.ui.HeadImageChoiceActivity;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.SelectPictureActivity;
import com.brasavel.server.Store;
import com.brasavel.widget.DateWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HolderBaseInfoTest extends WatchScreensTest {

    /**
     * Opens the profile from the settings entry and waits until the name field has text, so later
     * steps see the loaded detail.
     */
    private HolderBaseInfoActivity profile(MainTabActivity main) {
        HolderBaseInfoActivity info = fromSettings(main, R.id.set_frag_base_info, HolderBaseInfoActivity.class);
        waitFor("the watch's detail", () -> ((TextView) info.findViewById(R.id.name)).length() > 0);
        return info;
    }

    @Test
    public void theAdminEditsTheProfileAndTheMainScreenShowsIt() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        Store.Watch w = boundWatch(m, "2", "Lily");
        // A leap-day birthday, to show that the date dialog opens on it and keeps it.
        w.values.put("birthday", "2016-02-29");
        MainTabActivity main = mainScreen(m, "secret1");
        HolderBaseInfoActivity info = profile(main);
        screen(info, "holder_info");
        // the dialog opens on the leap day it was given, and OK keeps it
        click(info, R.id.birthday_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick();
        assertEquals("2016-02-29", ((TextView) info.findViewById(R.id.birthday)).getText().toString());

        type(info, R.id.name, "Lily Rose");
        click(info, R.id.layout_Sex);
        // choose picks an item in the dialog the row opened; item 1 is stored as woman.
        choose(1);
        click(info, R.id.birthday_button);
        ((DateWindow) ShadowDialog.getLatestDialog()).setDate("2015-06-01");
        ShadowDialog.getLatestDialog().findViewById(R.id.okbtn).performClick();
        click(info, R.id.ll_height);
        // Item 90 of the height list is stored as 120.
        choose(90);
        click(info, R.id.ll_weight);
        choose(30);
        // The weight as shown, which must equal the stored value followed by kg.
        String weight = ((TextView) info.findViewById(R.id.tv_weight)).getText().toString();
        click(info, R.id.ll_grade);
        choose(3);

        // Relation item 1 is kept under the admin's id in the watch's members.
        pickRelation(info, 1);

        pickPicture(info);
        click(info, R.id.act_abs_btn_right);
        // Saving runs in the background, and the screen closes only once it succeeds.
        waitFor("the profile to be saved", info::isFinishing);

        assertEquals("Lily Rose", w.values.get("holderName"));
        assertEquals("woman", w.values.get("gender"));
        assertEquals("2015-06-01", w.values.get("birthday"));
        assertEquals("120", w.values.get("height"));
        assertEquals(weight, w.values.get("weight") + "kg");
        assertEquals("3", w.values.get("grade"));
        assertEquals("1", w.members.get(m.id));
        // The avatar value names a file the server received.
        assertNotNull(server.store.files.get(w.values.get("avatar")));

        // Leaving and coming back makes the main screen show the saved name and avatar in the
        // menu, the nickname and the home title.
        leaveAndReturn(main);
        ListView menu = main.findViewById(R.id.menu_lv_holders);
        assertEquals("Lily Rose", ((TextView) menu.getAdapter().getView(0, null, menu)
                .findViewById(R.id.menu_holder_name)).getText().toString());
        assertEquals("Lily Rose", ((TextView) main.findViewById(R.id.tvHolderNickname)).getText().toString());
        assertEquals(w.values.get("fullAvatar"), main.getmCurrentHolder().getFullAvatar());
        click(main, R.id.main_tab_home);
        assertEquals("Lily Rose", ((TextView) main.findViewById(R.id.act_abs_tv_title)).getText().toString());
    }

    /** The admin's relation, picked on RelationActivity and handed back to the profile. */
    private static void pickRelation(HolderBaseInfoActivity info, int position) {
        click(info, R.id.ll_relationship);
        RelationActivity relation = next(RelationActivity.class);
        GridView grid = relation.findViewById(R.id.lv_relationlist);
        // The grid itself is passed as the clicked view; only the position matters here.
        grid.performItemClick(grid, position, position);
        click(relation, R.id.act_abs_btn_right);
        // Hands the chosen relation back to the profile as an activity result.
        returnResult(relation, info);
    }

    /** Avatar: the picker (album), then the crop, hand the picture back to the profile. */
    private void pickPicture(HolderBaseInfoActivity info) throws Exception {
        // A 300 by 300 PNG in the app's files, the picture the album returns.
        File photo = new File(info.getFilesDir(), "photo.png");
        try (FileOutputStream os = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        click(info, R.id.ll_avatar);
        SelectPictureActivity select = next(SelectPictureActivity.class);
        // The picker screen starts the head-image choice straight away.
        HeadImageChoiceActivity choice = next(HeadImageChoiceActivity.class);
        click(choice, R.id.button_choice_from_photo);
        returnResult(choice, select);
        // The album request is answered with the photo file's URI.
        Intent album = shadowOf(select).getNextStartedActivity();
        shadowOf(select).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        CropperImageActivity crop = next(CropperImageActivity.class);
        idle(100);
        click(crop, R.id.btn_crop);
        // The crop screen, then the picker, each return their result to the screen that started
        // them, ending at the profile.
        returnResult(crop, select);
        returnResult(select, info);
    }

    @Test
    public void aFollowerChangesOnlyTheirRelation() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        Store.Watch w = boundWatch(m, "2", "Lily");
        Store.Member f = follower(w, "0");
        HolderBaseInfoActivity info = profile(mainScreen(f, "secret2"));

        // For a follower the name field is disabled and there is no save button.
        assertFalse(info.findViewById(R.id.name).isEnabled());
        assertFalse(info.findViewById(R.id.act_abs_btn_right).getVisibility() == View.VISIBLE);
        Dialog shown = ShadowDialog.getLatestDialog();
        click(info, R.id.layout_Sex);
        // Tapping gender opens no new dialog: the latest dialog is still the one from before.
        assertSame(shown, ShadowDialog.getLatestDialog());

        click(info, R.id.ll_relationship);
        RelationActivity relation = next(RelationActivity.class);
        GridView grid = relation.findViewById(R.id.lv_relationlist);
        // Relation item 3 is shown as Grandma.
        grid.performItemClick(grid, 3, 3);
        screen(relation, "relation");
        click(relation, R.id.act_abs_btn_right);
        waitFor("the relation to be saved", relation::isFinishing);
        returnResult(relation, info);

        // Only the follower's relation changed; the admin's relation and the holder's name are as
        // before.
        assertEquals("3", w.members.get(f.id));
        assertEquals("0", w.members.get(m.id));
        assertEquals("Lily", w.values.get("holderName"));
        // The relation screen's title button reads save for the follower too.
        assertEquals(str(R.string.save), ((TextView) relation.findViewById(R.id.act_abs_tr_tv)).getText().toString());
        assertEquals("Grandma", ((TextView) info.findViewById(R.id.tv_relation)).getText().toString());
    }

    @Test
    public void offlineTheAdminStillPicksARelationAndSaveSaysItFailed() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        boundWatch(m, "2", "Lily");
        MainTabActivity main = mainScreen(m, "secret1");
        server.stop(); // no network: the watch's detail does not load
        HolderBaseInfoActivity info = fromSettings(main, R.id.set_frag_base_info, HolderBaseInfoActivity.class);
        // A short idle rather than a wait, since the detail never arrives offline.
        idle(500);

        pickRelation(info, 3);
        // Picking the relation works without the network.
        assertEquals("Grandma", ((TextView) info.findViewById(R.id.tv_relation)).getText().toString());

        type(info, R.id.name, "Lily Rose");
        type(info, R.id.phone_number, "13700000000");
        click(info, R.id.act_abs_btn_right);
        // Saving fails with the default failure toast, and the screen stays open.
        assertEquals(str(R.string.progress_dialog_msg_failed_default), lastToast());
        assertFalse(info.isFinishing());
    }

    @Test
    public void nothingIsSentWithoutAChangeEvenAfterLeavingTheScreen() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        Store.Watch w = boundWatch(m, "15", "Lily");
        HolderBaseInfoActivity info = profile(mainScreen(m, "secret1"));

        // Leaving and returning does not count as a change.
        leaveAndReturn(info);
        click(info, R.id.act_abs_btn_right);
        idle(500);
        // Saving with nothing changed does not close the screen.
        assertFalse(info.isFinishing());

        type(info, R.id.phone_number, "13700000000");
        click(info, R.id.act_abs_btn_right);
        waitFor("the number to be saved", info::isFinishing);
        // The number is saved as the watch's SIM number.
        assertEquals("13700000000", w.sim);
    }

    @Test
    public void theDetailShowsForAWatchNotYetStoredHere() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        boundWatch(m, "2", "Lily");
        mainScreen(m, "secret1");
        // Max is bound after the main screen loaded, so the local database has no row for him.
        Store.Watch other = boundWatch(m, "2", "Max");
        // A holder built by hand with only the ids and kind, as the launching intent carries it.
        HolderBean holder = new HolderBean();
        holder.setHolderId(other.id);
        holder.setMonitorId(m.id);
        holder.setDevicetype("2");
        assertNull(DBAdapter.getHolderById(app(), other.id));

        HolderBaseInfoActivity info = Robolectric.buildActivity(HolderBaseInfoActivity.class,
                new Intent(app(), HolderBaseInfoActivity.class).putExtra("current_holder", holder)).setup().get();
        waitFor("the watch's detail", () -> ((TextView) info.findViewById(R.id.name)).length() > 0);
        // The name comes from the server's detail for Max.
        assertEquals("Max", ((TextView) info.findViewById(R.id.name)).getText().toString());
        // The relation row is shown to the admin for this holder.
        assertTrue(info.findViewById(R.id.ll_relationship).getVisibility() == View.VISIBLE);
    }
}
