/*
 * Covers the profile screen. First, a nickname changed on the server shows up, and the member
 * edits the nickname and phone and sets an avatar through a chain of screens. The profile starts
 * picture selection, which starts the head-image choice; that choice's result makes the picker ask
 * for a gallery file, which goes to the cropper, whose result goes back to the picker and then to
 * the profile. Saving updates the member on the server, the stored user, and the settings header
 * after a pause and resume. Second, a member with no phone must give one after login before the
 * app goes on to AddCapsuleActivity and then MainTabActivity.
 */
package com.brasavel.capsule.ui.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.CropperImageActivity;
import com.brasavel.capsule.ui.HeadImageChoiceActivity;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.SelectPictureActivity;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.server.Store;
import com.brasavel.utils.MD5;
import com.brasavel.widget.edittext.CommonEditText;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserInfoTest extends SettingTest {
    @Test
    public void theMemberEditsTheProfileWithACroppedAvatarAndTheHeaderShowsIt() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        boundWatch(m, "18", "Lily");
        ActivityController<SystemSettingsActivity> settings = systemSettings(m, "secret1");
        m.nickName = "Mum"; // changed on another phone: the profile shows what the server has
        click(settings.get(), R.id.userInfoLayout);
        UserInfoActivity info = next(UserInfoActivity.class);
        waitFor("the profile from the server", () -> "Mum".equals(text(info, R.id.userNickname)));
        // The stored user keeps the password as its MD5 hash, not as plain text.
        assertEquals(MD5.MD5Hash("secret1"), App.getUser(app()).getPassword());
        // the 96dp label width is the label's alone: the field fills the rest of the row
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT,
                ((CommonEditText) info.findViewById(R.id.userNickname)).getEditText().getLayoutParams().width);

        type(info, R.id.userNickname, "Mummy");
        type(info, R.id.userTel, "13911112222");
        click(info, R.id.userAvatar);
        // Each request intent is peeked before `next` takes the activity, so it can later be
        // handed back with the result to the activity that started it.
        Intent pickRequest = shadowOf(app()).peekNextStartedActivity();
        SelectPictureActivity pick = next(SelectPictureActivity.class);
        Intent choiceRequest = shadowOf(app()).peekNextStartedActivity();
        HeadImageChoiceActivity choice = next(HeadImageChoiceActivity.class);
        click(choice, R.id.button_choice_from_photo);
        result(choice, pick, choiceRequest);
        // The gallery request the picker started is answered with a file URI of the generated
        // photo.
        shadowOf(pick).receiveResult(shadowOf(app()).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo())));
        Intent cropRequest = shadowOf(app()).peekNextStartedActivity();
        CropperImageActivity crop = next(CropperImageActivity.class);
        screen(crop, "cropper");
        click(crop, R.id.btn_crop);
        result(crop, pick, cropRequest);
        result(pick, info, pickRequest);
        screen(info, "profile");
        click(info, R.id.btSave);
        waitFor("the profile saved", info::isFinishing);

        assertEquals("Mummy", m.nickName);
        assertEquals("13911112222", m.tel);
        // The picker's result extra holds the cropped file's path; its bytes must equal what the
        // server serves at the avatar URL, so the uploaded file is the cropped one byte for byte.
        String cropped = shadowOf(pick).getResultIntent().getStringExtra("selected_picture_path");
        assertArrayEquals(Files.readAllBytes(new File(cropped).toPath()), fetch(m.avatar));
        assertEquals(m.avatar, App.getUser(app()).getAvatar());
        // Pausing and resuming the kept settings controller makes the header show the saved
        // nickname.
        settings.pause().resume();
        assertEquals("Mummy", text(settings.get(), R.id.tvNickname));
    }

    @Test
    public void aMemberWithoutPhoneGivesOneAfterLoggingIn() throws Exception {
        // With a null phone, login leads to the profile screen first.
        Store.Member m = member("dad@example.com", "secret2", null);
        boundWatch(m, "18", "Tom");
        logIn("dad@example.com", "secret2");
        // The screen after login starts asynchronously, so the test waits for its intent before
        // taking it.
        waitFor("the app to go on after login", () -> shadowOf(app()).peekNextStartedActivity() != null);
        UserInfoActivity info = next(UserInfoActivity.class);
        // The loading dialog closing marks the profile as loaded.
        waitFor("the profile from the server", () -> !ShadowDialog.getLatestDialog().isShowing());
        click(info, R.id.btSave);
        // Saving without a phone is refused with this toast.
        assertEquals(str(R.string.register_cell_phone_empty), lastToast());

        type(info, R.id.userTel, "13800000002");
        click(info, R.id.btSave);
        waitFor("the app to go on", () -> shadowOf(app()).peekNextStartedActivity() != null);
        // The phone given here reached the server's member record before the app went on.
        assertEquals("13800000002", m.tel);
        next(AddCapsuleActivity.class);
        waitFor("the watch list", () -> shadowOf(app()).peekNextStartedActivity() != null);
        next(MainTabActivity.class);
    }

    /** Hands the result of `from` back to `to`, which started it with `request`. */
    private static void result(Activity from, Activity to, Intent request) {
        // Passes on the result code and intent that `from` set, so this call must come after
        // `from` has set its result.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static String text(Activity a, int id) {
        Object v = a.findViewById(id);
        // A CommonEditText is read through its own getText, and anything else is read as a
        // TextView.
        return String.valueOf(v instanceof CommonEditText ? ((CommonEditText) v).getText() : ((TextView) v).getText());
    }

    /** A picture in the gallery. */
    private static File photo() throws Exception {
        // A single-color 300x200 bitmap, saved as a JPEG at quality 90 in the cache directory,
        // gives the picker and cropper a real image file to load.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        File file = new File(app().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
