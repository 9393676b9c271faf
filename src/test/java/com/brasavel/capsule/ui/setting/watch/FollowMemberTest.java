/*
 * Drives the members screen for several kinds of watch, each of which opens its own activity:
 * FollowMember4Gen1Activity, FollowMember4Gen2Activity or FollowMemberAndFamilyNumberActivity. As
 * the admin, the tests invite accounts, add members with a type, head or photo, edit them, delete
 * them by swipe and put one on an SOS key. As a follower, they check that only viewing is
 * possible. Results are read from the list's HolderMembersForBaby2 items and row views, from the
 * server-side record w.members and from the server's stored files, so the screen and the server
 * are checked together.
 */
package com.brasavel.capsule.ui.setting.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.ListView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderMembersForBaby2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** A watch's members, from the settings tab, for each kind of watch. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FollowMemberTest extends WatchListsTest {

    @Test
    public void onAFirstGenerationWatchTheAdminRemovesAFollowerBySwipe() throws Exception {
        watch("2");
        FollowMember4Gen1Activity members = open(mum, "secret1", R.string.family_members, FollowMember4Gen1Activity.class);
        // Two rows: the admin, then the follower, whose row shows the account in the phone column.
        ListView list = list(members, 2);
        assertEquals("Mum", text(row(list, 0), R.id.item_name));
        assertEquals("dad@example.com", text(row(list, 1), R.id.item_phone));
        screen(members, "members_gen1");

        // Swiping the follower's row and confirming with the dialog's right button removes him
        // from the list, down to one row, and from the watch's members on the server.
        swipeAndTap(list, 1);
        tapInDialog(R.id.btn_alert_right);
        list(members, 1);
        assertFalse(w.members.containsKey(dad.id));
    }

    @Test
    public void theAdminInvitesAnAccountOnce() throws Exception {
        watch("2");
        // A second registered account, so the invite goes to an existing account.
        member("gran@example.com", "secret3", "13700000003");
        FollowMember4Gen1Activity members = open(mum, "secret1", R.string.family_members, FollowMember4Gen1Activity.class);
        list(members, 2);
        InviteFollowActivity invite = invite(members, "gran@example.com");
        // The first invite succeeds and the invite screen closes back to the list.
        back(invite, members);

        invite = invite(members, "gran@example.com");
        // The server refuses a second invite to the same account with has_invitation, and the
        // invite screen stays open.
        waitFor("the answer", () -> str(R.string.has_invitation).equals(lastToast()));
        assertFalse(invite.isFinishing());
    }

    @Test
    public void anInviteToOneselfOrToAnUnknownAccountIsRefused() throws Exception {
        watch("2");
        FollowMember4Gen1Activity members = open(mum, "secret1", R.string.family_members, FollowMember4Gen1Activity.class);
        InviteFollowActivity invite = invite(members, "mum@example.com");
        // Inviting oneself is refused before any request: the toast is there at once, with no
        // wait.
        assertEquals(str(R.string.invite_self), lastToast());
        type(invite, R.id.etInviteMemberUsername, "nobody@example.com");
        click(invite, R.id.btInvitation);
        // An unknown account needs the server's answer, hence the wait.
        waitFor("the answer", () -> str(R.string.no_has_member).equals(lastToast()));
        assertFalse(invite.isFinishing());
    }

    @Test
    public void theAdminAddsAContactWithItsTypeAndHead() throws Exception {
        watch("18");
        FollowMember4Gen2Activity members = open(mum, "secret1", R.string.family_members, FollowMember4Gen2Activity.class);
        list(members, 2);
        click(members, R.id.act_abs_btn_right);
        AddAndSetMemberActivity add = next(AddAndSetMemberActivity.class);
        // Confirming before a type is chosen is refused with member_no_choose_type.
        click(add, R.id.bt_confirm_about_member);
        assertEquals(str(R.string.member_no_choose_type), lastToast());

        click(add, R.id.set_type_layout_about_member);
        EditTypeActivity type = next(EditTypeActivity.class);
        // layout_type1 picks the type and the title-bar button confirms it; the row later holds
        // type 1.
        click(type, R.id.layout_type1);
        click(type, R.id.act_abs_btn_right);
        back(type, add);
        assertEquals(str(R.string.member_type1), text(add.getWindow().getDecorView(), R.id.tv_type_about_member));
        click(add, R.id.set_head_layout_about_member);
        // Answers the head picker with back_image 3, which the added member keeps as photo flag 3.
        answer(add, AddAndSetMemberActivity.HEAD_IAMGE_RESULT_CODE, new Intent().putExtra("back_image", 3));
        type(add, R.id.et_nickname_about_member, "Grandma");
        type(add, R.id.et_phone_number_about_member, "13700000003");
        screen(add, "member_add");
        click(add, R.id.bt_confirm_about_member);
        back(add, members);

        // Three rows now, with the new contact last at position 2.
        ListView list = list(members, 3);
        assertEquals("13700000003", text(row(list, 2), R.id.item_phone));
        HolderMembersForBaby2 added = (HolderMembersForBaby2) list.getItemAtPosition(2);
        assertEquals("Grandma", added.getName());
        assertEquals(1, added.getType());
        assertEquals(3, added.getPhotoFlag());
        screen(members, "members_gen2");
    }

    @Test
    public void theAdminEditsAMember() throws Exception {
        watch("18");
        FollowMember4Gen2Activity members = open(mum, "secret1", R.string.family_members, FollowMember4Gen2Activity.class);
        ListView list = list(members, 2);
        list.performItemClick(row(list, 1), 1, 1);
        AddAndSetMemberActivity edit = next(AddAndSetMemberActivity.class);
        assertEquals("Dad", text(edit.getWindow().getDecorView(), R.id.et_nickname_about_member));
        type(edit, R.id.et_nickname_about_member, "Daddy");
        click(edit, R.id.bt_confirm_about_member);
        back(edit, members);
        // The list reloads after the edit, so the test waits on the item's name.
        waitFor("the edited row", () -> "Daddy".equals(((HolderMembersForBaby2) list.getItemAtPosition(1)).getName()));

        // A fresh activity built from the same intent loads the list anew, so the new name must
        // have been saved and not only kept on the old screen.
        Activity again = Robolectric.buildActivity(FollowMember4Gen2Activity.class, members.getIntent()).setup().get();
        assertEquals("Daddy", text(row(list(again, 2), 1), R.id.item_name));
    }

    @Test
    public void theAdminDeletesAMemberBySwipe() throws Exception {
        watch("18");
        FollowMember4Gen2Activity members = open(mum, "secret1", R.string.family_members, FollowMember4Gen2Activity.class);
        // A swipe on the follower's row, then the dialog's right button, deletes him from the list
        // and from the server's members.
        swipeAndTap(list(members, 2), 1);
        tapInDialog(R.id.btn_alert_right);
        list(members, 1);
        assertFalse(w.members.containsKey(dad.id));
    }

    @Test
    public void aFollowerOnlySeesTheMembers() throws Exception {
        watch("18");
        FollowMember4Gen2Activity members = open(dad, "secret2", R.string.family_members, FollowMember4Gen2Activity.class);
        ListView list = list(members, 2);
        // The follower still sees the admin's row marked as admin.
        assertTrue(shown(row(list, 0), R.id.tv_admin));
        assertFalse(shown(members.getWindow().getDecorView(), R.id.act_abs_btn_right));
        // For a follower, tapping or swiping a row does nothing: no dialog opens and no screen
        // starts.
        list.performItemClick(row(list, 0), 0, 0);
        swipeAndTap(list, 1);
        assertFalse(dialogShowing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void onAK1WifiTheAdminAddsAFamilyMemberAndPutsItOnAnSosKey() throws Exception {
        watch("8");
        FollowMemberAndFamilyNumberActivity members = open(mum, "secret1", R.string.family_members,
                FollowMemberAndFamilyNumberActivity.class);
        list(members, 2);
        click(members, R.id.act_abs_btn_right);
        AddAndSetMemberActivity add = next(AddAndSetMemberActivity.class);
        click(add, R.id.set_type_layout_about_member);
        EditTypeActivity type = next(EditTypeActivity.class);
        // layout_type0 here, unlike type 1 in the earlier add.
        click(type, R.id.layout_type0);
        click(type, R.id.act_abs_btn_right);
        back(type, add);
        type(add, R.id.et_nickname_about_member, "Grandma");
        type(add, R.id.et_phone_number_about_member, "13700000003");
        // This kind also takes an email for the new member.
        type(add, R.id.et_email_about_member, "gran@example.com");
        click(add, R.id.bt_confirm_about_member);
        back(add, members);

        ListView list = list(members, 3);
        assertEquals("Grandma", text(row(list, 2), R.id.item_name));
        // Here the SOS dialog comes from a long click on the row, not a plain tap.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 2), 2, 2);
        tapInDialog(R.id.btn_set_sos2);
        // On this item getSort is compared with the string "2"; after that the row shows the SOS
        // icon.
        waitFor("the number on key 2", () -> "2".equals(((HolderMembersForBaby2) list.getItemAtPosition(2)).getSort()));
        idle(100);
        assertTrue(shown(row(list, 2), R.id.ivSOSContact));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams()); // set through the server alone
    }

    @Test
    public void onAnAndroidWatchTheAdminAddsAContactWithAPhoto() throws Exception {
        watch("21");
        FollowMember4Gen2Activity members = open(mum, "secret1", R.string.family_members, FollowMember4Gen2Activity.class);
        list(members, 2);
        click(members, R.id.act_abs_btn_right);
        // On this kind the add button first asks what to add, and btAddContact leads to the
        // contact form.
        FollowerTypeActivity kind = next(FollowerTypeActivity.class);
        click(kind, R.id.btAddContact);
        AddAndSetMember4AndroidDeviceActivity add = next(AddAndSetMember4AndroidDeviceActivity.class);
        type(add, R.id.cetNickname, "Grandma");
        click(add, R.id.btSave);
        // Saving with a name but no number is refused with member_no_mobile.
        assertEquals(str(R.string.member_no_mobile), lastToast());

        File photo = new File(app().getCacheDir(), "gran.jpg");
        // A three-byte file, so the upload can be recognised by its length on the server.
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        click(add, R.id.avatarLayout);
        // Answers the picture picker with RESULT_OK and the file's path under
        // selected_picture_path.
        answer(add, Activity.RESULT_OK, new Intent().putExtra("selected_picture_path", photo.getPath()));
        type(add, R.id.cetPhoneNum, "13700000003");
        screen(add, "member_add_android");
        click(add, R.id.btSave);
        // Saving closes the form, then the kind screen closes back to the list.
        back(add, kind);
        back(kind, members);

        ListView list = list(members, 3);
        HolderMembersForBaby2 added = (HolderMembersForBaby2) list.getItemAtPosition(2);
        assertEquals("Grandma", added.getName());
        assertEquals(1, added.getType());
        // The stored file's name is the last path segment of the member's photo URL; its three
        // bytes show the photo was uploaded.
        String name = added.getPhotoUrl().substring(added.getPhotoUrl().lastIndexOf('/') + 1);
        assertEquals(3, server.store.files.get(name).length);
    }

    @Test
    public void onAnAndroidWatchTheAdminEditsAMember() throws Exception {
        watch("21");
        FollowMember4Gen2Activity members = open(mum, "secret1", R.string.family_members, FollowMember4Gen2Activity.class);
        ListView list = list(members, 2);
        list.performItemClick(row(list, 1), 1, 1);
        // On this kind a tap on a row opens the Android-device form rather than
        // AddAndSetMemberActivity.
        AddAndSetMember4AndroidDeviceActivity edit = next(AddAndSetMember4AndroidDeviceActivity.class);
        type(edit, R.id.cetNickname, "Daddy");
        click(edit, R.id.btSave);
        back(edit, members);
        waitFor("the edited row", () -> "Daddy".equals(((HolderMembersForBaby2) list.getItemAtPosition(1)).getName()));
    }

    /** The invite screen from the title bar's button, with the account typed and sent. */
    private static InviteFollowActivity invite(Activity members, String account) {
        click(members, R.id.act_abs_btn_right);
        InviteFollowActivity invite = next(InviteFollowActivity.class);
        type(invite, R.id.etInviteMemberUsername, account);
        click(invite, R.id.btInvitation);
        // Returns without waiting, so each caller checks the answer itself.
        return invite;
    }
}
