package com.brasavel.capsule;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.capsule.ui.launch.WelcomeActivity;
import com.brasavel.server.StandInServer;
import com.brasavel.server.Store;
import com.brasavel.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What every test shares: the server stand-in, the main looper, starting screens as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    /**
     * Each test is a new process: the static state the app keeps for the process (its database, live activities,
     * the chat manager and chat databases) would otherwise point at the previous test's application, and the phone
     * would still hold the previous test's last sent SMS.
     */
    @Before
    public void newProcess() {
        ReflectionHelpers.<java.util.List<?>>getStaticField(App.class, "activities").clear();
        ReflectionHelpers.setStaticField(com.brasavel.capsule.ui.chat.AmrManager.class, "sManager", null);
        ReflectionHelpers.setStaticField(com.brasavel.utils.ReservoirUtils.class, "instance", null);
        com.brasavel.capsule.ui.chat.ChatDbFactory.closeAllDatabases();
        shadowOf(android.telephony.SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** A phone with Google Play services and its store, without which the app's maps never start (GoogleMapView). */
    @Before
    public void playServices() {
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app().getPackageManager()).installPackage(info);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (replies from the server arrive on it). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (last toast: " + lastToast() + ")");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** The next activity the app started, created and resumed as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The result an activity started for, handed back to the one that started it. */
    protected static void returnResult(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(),
                shadowOf(from).getResultIntent());
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String str(int res, Object... args) {
        return RuntimeEnvironment.getApplication().getString(res, args);
    }

    /** A registered account on the server stand-in (accounts in the form the app sends: "@" as "$"). */
    protected Store.Member member(String account, String password, String tel) {
        Store.Member m = new Store.Member();
        m.id = server.store.newId();
        m.account = CommonUtils.respaceAtoJ(account);
        m.password = password;
        m.nickName = "Parent";
        m.tel = tel;
        server.store.accounts.put(m.account, m);
        return m;
    }

    /** A watch of this device type, bound to the member as its admin (as after the add-watch flow). */
    protected Store.Watch boundWatch(Store.Member m, String deviceType, String name) throws Exception {
        long id = (Long) server.call("watch/make", "imei", "86" + (1000000000000L + server.store.newId()),
                "deviceType", deviceType, "sim", "13800138000");
        Store.Watch w = server.store.watches.get(id);
        w.adminId = m.id;
        w.members.put(m.id, "0");
        w.values.put("holderName", name);
        return w;
    }

    /** Logs the member in through the login form; the app goes on to its main screen. */
    protected static void logIn(String account, String password) {
        WelcomeActivity welcome = loginForm();
        type(welcome, R.id.act_login_edt_username, account);
        type(welcome, R.id.act_login_edt_password, password);
        click(welcome, R.id.act_login_btn_login);
    }

    /** From the start to the main screen: a member with a bound watch logs in. */
    protected MainTabActivity mainScreen(Store.Member m, String password) {
        logIn(CommonUtils.respaceJtoA(m.account), password);
        waitFor("the app to go on after login", () -> shadowOf(app()).peekNextStartedActivity() != null);
        AddCapsuleActivity add = next(AddCapsuleActivity.class); // no watch stored here yet: it fetches the list
        waitFor("the watch list", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return next(MainTabActivity.class);
    }

    /** Not the first start of this version: no guide pages. */
    protected static void guideSeen() {
        App.getSharedPrefs(app()).edit().putInt("version", CommonUtils.getVersion(app())).apply();
    }

    /** The login form, reached as at a start with no stored user. */
    protected static WelcomeActivity loginForm() {
        guideSeen();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle(2000);
        idle(2500);
        return welcome;
    }

    protected static void type(Activity a, int id, String text) {
        View v = a.findViewById(id);
        if (v instanceof com.brasavel.widget.edittext.CommonEditText) {
            ((com.brasavel.widget.edittext.CommonEditText) v).setText(text);
        } else {
            ((android.widget.TextView) v).setText(text);
        }
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** A PNG of the given size: a photo the watch sends. */
    protected static byte[] png(int width, int height) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        return os.toByteArray();
    }

    /** Draws the activity's window to target/screens/NAME.png (a look at what a person sees). */
    protected static File screen(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
