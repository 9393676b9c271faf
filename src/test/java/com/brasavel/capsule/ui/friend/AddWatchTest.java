/*
 * Walks a member without watches from login through the add-watch flow against the server. The
 * flow is scanning a QR code or typing a code, giving the watch's number, the set-up and
 * verification SMS, the profile form and the main screen on the new watch. Other tests cover
 * asking to follow a watch that has an admin, with the admin accepting in the messages tab, codes
 * that are refused, and a profile form that reopens its choices where they were. QR codes reach
 * the scanner as camera preview frames built by show after camera has opened the preview surface.
 * The test reads what was sent and saved from the SMS shadow and from the live store records
 * returned by watch and boundWatch.
 */
package com.brasavel.capsule.ui.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.telephony.SmsManager;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavel.capsule.AppTest;
import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.setting.watch.RelationActivity;
import com.brasavel.server.Store;
import com.brasavel.widget.CameraPreview;
import com.brasavel.widget.listview.PullToRefreshListView;
import com.brasavel.widget.wheel.WheelView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddWatchTest extends AppTest {
    /**
     * The IMEI known to the server in the tests that use it; "868000000000009" further down is one
     * it does not know.
     */
    private static final String IMEI = "868000000000001";

    @Test
    public void scanningTheImeiBindsTheWatchAsAdminThenItsProfileIsSavedAndTheMainScreenOpensOnIt() throws Exception {
        Store.Member m = member("dad@example.com", "secret1", "13900000001");
        Store.Watch w = watch(IMEI, null, "4"); // a first-generation watch: the profile asks for the relation
        AddNextActivity addNext = scan(noWatchYet(m), IMEI);
        // A watch of this kind first needs the number of its SIM card, so the hint changes to ask
        // for it.
        waitFor("the step of the watch's number", () -> ((TextView) addNext.findViewById(R.id.AddNext_Hint))
                .getText().toString().equals(str(R.string.device_sim_to_internet)));
        type(addNext, R.id.AddNext_Input, "13800138001");
        click(addNext, R.id.AddNext_NextBtn);
        waitFor("the verification screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        // The set-up SMS goes to the number typed in and carries the IMEI.
        assertTrue(lastSms("13800138001").contains(",u_sms_ip," + IMEI + ",127.0.0.1,"));
        // the watch answers the set-up SMS with the code the person then types
        String code = (String) server.call("watch/sms", "to", "13800138001", "text", lastSms("13800138001"));

        AddCapsuleVerifyActivity verify = next(AddCapsuleVerifyActivity.class);
        screen(verify, "add-verify");
        type(verify, R.id.et_verify_code, code);
        click(verify, R.id.ActVerify_CommitBtn);
        waitFor("the profile screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        // After the code is checked, a second SMS sends the code back with the member's account.
        assertEquals(code + ",u_sms_verifi,dad@example.com", lastSms("13800138001"));
        // The store's watch record is the live one, so the binding shows on it without another
        // lookup.
        assertEquals(m.id, w.adminId);

        SetCapsuleInfoActivity info = next(SetCapsuleInfoActivity.class);
        type(info, R.id.name, "Lily");
        // The birthday wheels pick 2018-05-21, as the assertion below shows.
        pickDate(info, 2018, 5, 21);
        choose(info, R.id.layout_Sex, 1);
        choose(info, R.id.ll_height, 90);
        choose(info, R.id.ll_weight, 25);
        choose(info, R.id.ll_grade, 3);
        click(info, R.id.ll_relationship);
        RelationActivity relation = next(RelationActivity.class);
        ((GridView) relation.findViewById(R.id.lv_relationlist)).performItemClick(null, 1, 1);
        click(relation, R.id.act_abs_btn_right);
        // Relation's result is handed back to the profile screen, as returning from the activity
        // would.
        returnResult(relation, info);
        info.findViewById(R.id.ll_avatar).performClick();
        File photo = new File(app().getFilesDir(), "photo.png");
        try (FileOutputStream os = new FileOutputStream(photo)) {
            // Four bytes of a PNG signature are enough for the upload; the assertion at the end
            // checks the server kept all four.
            os.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        // The avatar picker's started intent is answered with the path of the written file.
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("selected_picture_path", photo.getPath()));
        screen(info, "add-profile");
        click(info, R.id.AddInfo_FinishBtn);

        waitFor("the main screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        MainTabActivity main = next(MainTabActivity.class);
        assertEquals(w.id, main.getmCurrentHolder().getHolderId());
        assertEquals("Lily", ((TextView) main.findViewById(R.id.act_abs_tv_title)).getText().toString());
        // Wheel items are not the saved values: sex item 1 is saved as "woman", height item 90 as
        // "120" and weight item 25 as "20".
        assertEquals(Arrays.asList("Lily", "woman", "2018-05-21", "120", "20", "3"), Arrays.asList(
                w.values.get("holderName"), w.values.get("gender"), w.values.get("birthday"), w.values.get("height"),
                w.values.get("weight"), w.values.get("grade")));
        // The member's entry on the watch holds "1" after grid position 1 was picked as the
        // relation.
        assertEquals("1", w.members.get(m.id));
        assertEquals(4, server.store.files.get(w.values.get("avatar")).length);
    }

    @Test
    public void aTypedBindCodeBindsTheWatchAndItsProfileTakesTheWatchNumber() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000002");
        Store.Watch w = watch("868000000000002", "Ab28Hc60Qx94Kx45", "18");
        // With a bind code typed by hand there is no SIM or SMS step; the profile screen follows
        // at once.
        click(noWatchYet(m), R.id.ActCapsule_AddBtn);
        CodeScanActivity scan = next(CodeScanActivity.class);
        click(scan, R.id.ActScan_FindBtn);
        // The "no code found" help opens as its own activity, and the scan screen stays below it.
        screen(next(AddNoFindEwmActivity.class), "add-no-code");
        click(scan, R.id.act_abs_btn_right); // enter manually
        AddNextActivity addNext = next(AddNextActivity.class);
        screen(addNext, "add-next");
        type(addNext, R.id.AddNext_Input, "Ab28Hc60Qx94Kx45");
        click(addNext, R.id.AddNext_NextBtn);
        waitFor("the profile screen", () -> shadowOf(app()).peekNextStartedActivity() != null);

        SetCapsuleInfoActivity info = next(SetCapsuleInfoActivity.class);
        // This type of watch asks for no relation, and its profile takes the watch's number
        // instead.
        assertEquals(android.view.View.GONE, info.findViewById(R.id.ll_relationship).getVisibility());
        type(info, R.id.name, "Max");
        type(info, R.id.phone, "13800138002");
        pickDate(info, 2017, 1, 1);
        choose(info, R.id.ll_height, 100);
        choose(info, R.id.ll_weight, 30);
        click(info, R.id.AddInfo_FinishBtn);
        waitFor("the main screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals("Max", next(MainTabActivity.class).getmCurrentHolder().getHolderName());
        assertEquals(m.id, w.adminId);
        assertEquals("13800138002", w.sim);
        // With no sex chosen the profile saves "male".
        assertEquals("male", w.values.get("gender"));
    }

    @Test
    public void scanningAWatchThatHasAnAdminAppliesToFollowItAndTheAdminAcceptsInTheMessagesTab() throws Exception {
        Store.Member admin = member("dad@example.com", "secret1", "13900000001");
        Store.Watch w = boundWatch(admin, "15", "Tom");
        Store.Member m = member("grandma@example.com", "secret2", "13900000003");
        scan(noWatchYet(m), w.imei);
        // A watch that already has an admin leads to a request to follow it instead of a binding.
        waitFor("the screen after the request", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(str(R.string.apply_succeed), lastToast());
        assertEquals(Arrays.asList(m.id), w.applicants);
        AddCapsuleActivity waiting = next(AddCapsuleActivity.class);
        screen(waiting, "add-waiting"); // waits for the admin, asking for the list every 10 s
        // Going back returns to the login form, and the started intents are cleared so the admin's
        // main screen is the next one read.
        waiting.onBackPressed(); // back to the login form
        shadowOf(app()).clearNextStartedActivities();

        MainTabActivity main = mainScreen(admin, "secret1");
        click(main, R.id.main_tab_msg);
        idle(200);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.msgPullListView)).getRefreshableView();
        // The admin's message list loads the request from the server.
        waitFor("the request", () -> list.getAdapter().getCount() == 1);
        idle(100);
        assertEquals("grandma@example.com asks to follow Tom",
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_content)).getText().toString());
        list.getChildAt(0).findViewById(R.id.list_msg_btn_accept).performClick();
        // Accepting adds the asker as a member and clears the list of applicants.
        waitFor("the asker to follow the watch", () -> w.members.containsKey(m.id));
        assertTrue(w.applicants.isEmpty());
    }

    @Test
    public void codesThatAreNoWatchOrWrongAreRefused() throws Exception {
        Store.Member m = member("dad@example.com", "secret1", "13900000001");
        watch(IMEI, null, "4");
        AddCapsuleActivity add = noWatchYet(m);
        click(add, R.id.ActCapsule_AddBtn);
        CodeScanActivity scan = next(CodeScanActivity.class);
        // a code that is no IMEI or bind code: scanning goes on; a link's code= part is taken
        Camera camera = camera(scan);
        // A code that is neither an IMEI nor a bind code starts nothing, and the scanner keeps
        // waiting for frames.
        show(camera, "hello");
        assertNull(shadowOf(app()).peekNextStartedActivity());
        // From a link only its code= value is taken, here an IMEI the server does not know.
        show(camera, "http://example.com/w?code=868000000000009");
        AddNextActivity addNext = next(AddNextActivity.class);
        waitFor("the reply", () -> "no watch has this IMEI".equals(lastToast()));
        // After the refusal the form asks for the IMEI by hand.
        assertEquals(str(R.string.imei_location), ((TextView) addNext.findViewById(R.id.AddNext_Hint)).getText());

        type(addNext, R.id.AddNext_Input, IMEI); // typed by hand instead
        click(addNext, R.id.AddNext_NextBtn);
        waitFor("the step of the watch's number", () -> ((TextView) addNext.findViewById(R.id.AddNext_Hint))
                .getText().toString().equals(str(R.string.device_sim_to_internet)));
        type(addNext, R.id.AddNext_Input, "13800138001");
        click(addNext, R.id.AddNext_NextBtn);
        waitFor("the verification screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        AddCapsuleVerifyActivity verify = next(AddCapsuleVerifyActivity.class);
        // A code that the watch never sent.
        type(verify, R.id.et_verify_code, "000000");
        click(verify, R.id.ActVerify_CommitBtn);
        waitFor("the reply", () -> "wrong verification code".equals(lastToast()));
        // A wrong code leaves the verification screen open.
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }

    @Test
    public void theProfileNeedsANameAndReopensItsChoicesWhereTheyWere() throws Exception {
        Store.Member m = member("dad@example.com", "secret1", "13900000001");
        Store.Watch w = watch(IMEI, "Ab28Hc60Qx94Kx45", "4");
        scan(noWatchYet(m), "Ab28Hc60Qx94Kx45");
        waitFor("the profile screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        SetCapsuleInfoActivity info = next(SetCapsuleInfoActivity.class);
        click(info, R.id.AddInfo_FinishBtn);
        // Without a name the profile is refused with a toast, and nothing reaches the server.
        assertEquals(str(R.string.add_capsule_nickname_hint), lastToast());
        assertNull(w.values.get("holderName"));

        choose(info, R.id.ll_weight, 30);
        choose(info, R.id.ll_grade, 4);
        click(info, R.id.ll_weight);
        // The weight wheel reopens on the item chosen before, 30.
        assertEquals(30, wheel().getCurrentItem());
        click(info, R.id.ll_grade);
        assertEquals(4, wheel().getCurrentItem());
        click(info, R.id.ll_relationship);
        RelationActivity relation = next(RelationActivity.class);
        ((GridView) relation.findViewById(R.id.lv_relationlist)).performItemClick(null, 3, 3);
        click(relation, R.id.act_abs_btn_right);
        returnResult(relation, info);
        // Opening relation again and saving without a new pick keeps the earlier choice, position
        // 3.
        click(info, R.id.ll_relationship); // saved again unchanged: the choice stays
        relation = next(RelationActivity.class);
        click(relation, R.id.act_abs_btn_right);
        returnResult(relation, info);
        assertEquals("Grandma", ((TextView) info.findViewById(R.id.tv_relation)).getText().toString());
    }

    /** A member without watches logs in and lands on the add-watch screen. */
    private AddCapsuleActivity noWatchYet(Store.Member m) {
        // The account passes through respaceJtoA before it is typed into the login form.
        logIn(com.brasavel.utils.CommonUtils.respaceJtoA(m.account), m.password);
        // A member without watches is sent on to the add-watch screen.
        waitFor("the app to go on after login", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return next(AddCapsuleActivity.class);
    }

    /** A watch the watch side made known, with no member yet. */
    private Store.Watch watch(String imei, String bindCode, String type) throws Exception {
        // The server returns the new watch's id as a Long, and the bind code is sent only when
        // there is one.
        long id = bindCode == null ? (Long) server.call("watch/make", "imei", imei, "deviceType", type)
                : (Long) server.call("watch/make", "imei", imei, "bindCode", bindCode, "deviceType", type);
        // The store's own record is returned, so changes the app makes later show on it.
        return server.store.watches.get(id);
    }

    /** From the add-watch screen, the scanner shown the QR code of this text. */
    private AddNextActivity scan(AddCapsuleActivity add, String text) throws Exception {
        // The scan screen's camera and preview are set up before the frame is shown.
        click(add, R.id.ActCapsule_AddBtn);
        CodeScanActivity scan = next(CodeScanActivity.class);
        show(camera(scan), text);
        screen(scan, "add-scan");
        return next(AddNextActivity.class);
    }

    /** The scanner's surface appears: its camera opens. */
    private static Camera camera(CodeScanActivity scan) throws Exception {
        CameraPreview preview = (CameraPreview) ((ViewGroup) scan.findViewById(R.id.cameraPreview)).getChildAt(0);
        // A copy of the callback list is walked, so a callback that adds or removes callbacks does
        // not break the loop.
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            cb.surfaceCreated(preview.getHolder());
        }
        // The preview's camera is private, so it is read by reflection once the surface callbacks
        // have opened it.
        Field field = CameraPreview.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(preview);
    }

    /** The camera delivers a preview frame (NV21) holding the QR code of this text. */
    private static void show(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code's side is asked for as three quarters of the preview height; QRCodeWriter
        // returns at least that size.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height * 3 / 4, size.height * 3 / 4);
        // NV21 holds a full-size Y plane followed by half as many chroma bytes, width × height ×
        // 3/2 in all.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Every byte starts at 0xff, so the whole frame is white and only the code's dark modules
        // are written below.
        Arrays.fill(nv21, (byte) 0xff);
        // The code is centred; for a 640×480 preview the side is 360, the left edge 140 and the
        // top 60.
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Only the Y plane is written: 0 for a dark module and 0xff for a light one.
                nv21[(top + y) * size.width + left + x] = code.get(x, y) ? 0 : (byte) 0xff;
            }
        }
        // The frame goes to the preview callback the scan screen registered, as if the camera had
        // captured it.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    private static String lastSms(String to) {
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams sms =
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The last SMS must have gone to the expected number before its text is used.
        assertEquals(to, sms.getDestinationAddress());
        return sms.getText();
    }

    private static WheelView wheel() {
        return (WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wv_choose);
    }

    /** Opens the row's wheel dialog, turns the wheel to the item and confirms. */
    private static void choose(Activity a, int row, int item) {
        click(a, row);
        // The wheel is turned directly, and the dialog's OK button saves the item.
        wheel().setCurrentItem(item);
        ShadowDialog.getLatestDialog().findViewById(R.id.setting_ok).performClick();
    }

    private static void pickDate(Activity a, int year, int month, int day) {
        click(a, R.id.birthday_button);
        // Wheel items count from 1920 and from 1 for month and day; 2018-05-21 is year item 98,
        // month item 4 and day item 20.
        Dialog d = ShadowDialog.getLatestDialog();
        ((WheelView) d.findViewById(R.id.wv_year)).setCurrentItem(year - 1920);
        ((WheelView) d.findViewById(R.id.wv_month)).setCurrentItem(month - 1);
        ((WheelView) d.findViewById(R.id.wv_day)).setCurrentItem(day - 1);
        d.findViewById(R.id.okbtn).performClick();
    }
}
