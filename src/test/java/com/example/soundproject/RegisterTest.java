/*
 * Tests registration on the device-code page, which MainActivity opens while no user is stored,
 * against the replacement server. Before each test the bound module is saved as JSON, and after it
 * the module is put back and every user with the test phone prefix is removed, so other tests keep
 * the seed data. The tests cover a successful registration with the code the server sent,
 * including a wrong code and the resend countdown. They also cover the local input checks that
 * refuse before any server call, and two registrations where the newer one becomes the user that
 * WelcomeActivity signs in.
 */
package com.example.soundproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.soundproject.database.SoundDevDBHelper;
import com.example.soundproject.entitys.GatherModule;
import com.example.soundproject.entitys.SoundDevInfo;
import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.server.ReplacementServer;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RegisterTest extends AppTest {
    /**
     * The server keys verification codes as phone + "|" + this module code.
     */
    private static final String MOD = "202405001";
    /**
     * The counter is static, so phones stay distinct across every test in the JVM. It adds four
     * zero-padded digits to the prefix, so 7 gives "0007"; past 9999 the suffix grows to five
     * digits.
     */
    private static int next = 0;
    /**
     * The module is kept as JSON, not as a reference, so changes that registration makes to the
     * live object do not reach the saved copy.
     */
    private String moduleBefore;

    // 注册会改模块的绑定信息并添加用户：测试后还原，种子数据留给其他测试
    @Before
    public void keepModule() {
        moduleBefore = new Gson().toJson(module());
    }

    @After
    public void restoreServer() {
        synchronized (server) {
            // The live module is found by code, then replaced in its slot with a new object read
            // from the saved JSON.
            server.modules.set(server.modules.indexOf(module()), new Gson().fromJson(moduleBefore, GatherModule.class));
            server.users.removeIf(u -> u.Phone.startsWith("1390011"));
        }
    }

    /**
     * Fails the test with the module code in the message if the seed data lacks it.
     */
    private static GatherModule module() {
        for (GatherModule m : server.modules) if (m.GatheringModuleCode.equals(MOD)) return m;
        throw new AssertionError("no module " + MOD);
    }

    private static String freshPhone() {
        return String.format("1390011%04d", next++);
    }

    /** MainActivity opens registration while no user is stored; returns the page it starts. */
    private static DevCodeAccessActivity openFromMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DevCodeAccessActivity.class.getName(), intent.getComponent().getClassName());
        // Only create() runs before the policy is relaxed, because the page sets its policy there.
        // The rest of the lifecycle runs after it.
        ActivityController<DevCodeAccessActivity> c = Robolectric.buildActivity(DevCodeAccessActivity.class, intent).create();
        // 页面设的 StrictMode penaltyDeath 会在回收别的测试留下的未关闭数据库时结束整个 JVM
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        return c.start().postCreate(null).resume().visible().get();
    }

    /**
     * Empty strings clear a field, which is how tests leave one blank.
     */
    private static void fill(DevCodeAccessActivity a, String dev, String name, String phone, String code) {
        ((EditText) a.findViewById(R.id.edit_dev_code)).setText(dev);
        ((EditText) a.findViewById(R.id.edit_username)).setText(name);
        ((EditText) a.findViewById(R.id.edit_phonenum)).setText(phone);
        ((EditText) a.findViewById(R.id.edit_vcode)).setText(code);
    }

    /**
     * Idling the main looper lets posted toasts appear. It returns null if the click showed no
     * toast.
     */
    private static String click(DevCodeAccessActivity a, int id) {
        ShadowToast.reset();
        a.findViewById(id).performClick();
        shadowOf(a.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** 获取验证码, then wait until the app holds the code the server sent; returns it. */
    @SuppressWarnings("unchecked")
    private static String getCode(DevCodeAccessActivity a, String phone) throws Exception {
        // A valid request shows no toast, so null here means the request was sent.
        assertEquals(null, click(a, R.id.btn_vcode_get));
        waitFor("code on server", () -> server.vcodes.containsKey(phone + "|" + MOD));
        String code = server.vcodes.get(phone + "|" + MOD);
        // The app receives the code asynchronously into its private ResultVCode list, so the test
        // reads that list by reflection and waits until it holds the server's code before the code
        // is used.
        Field f = DevCodeAccessActivity.class.getDeclaredField("ResultVCode");
        f.setAccessible(true);
        List<String> held = (List<String>) f.get(a);
        waitFor("code in app", () -> held.contains(code));
        return code;
    }

    /**
     * Returns null when no server user has this phone.
     */
    private static ReplacementServer.User serverUser(String phone) {
        synchronized (server) {
            for (ReplacementServer.User u : server.users) if (u.Phone.equals(phone)) return u;
        }
        return null;
    }

    /**
     * Every locally stored user row, in the order the helper returns them.
     */
    private static List<SoundDevInfo> storedUsers() {
        SoundDevDBHelper h = SoundDevDBHelper.getInstance(RuntimeEnvironment.getApplication(), 1);
        h.openReadLink();
        return h.query("1=1");
    }

    @Test
    public void registersWithTheCodeTheServerSent() throws Exception {
        DevCodeAccessActivity a = openFromMain();
        String phone = freshPhone();
        fill(a, "KX7315AB", "李娜", phone, "");
        ((CheckBox) a.findViewById(R.id.ck_check)).setChecked(true);
        String code = getCode(a, phone);
        Button get = a.findViewById(R.id.btn_vcode_get);
        // After a code is sent, the button stays disabled and shows the resend countdown.
        assertFalse(get.isEnabled());
        assertTrue(get.getText().toString().startsWith("重新发送("));

        ((EditText) a.findViewById(R.id.edit_vcode)).setText("12345");
        // A code the server did not send is refused, and no user is created on the server.
        assertEquals("输入验证码错误", click(a, R.id.btn_dev_access));
        assertEquals(null, serverUser(phone));

        ((EditText) a.findViewById(R.id.edit_vcode)).setText(code);
        a.findViewById(R.id.btn_dev_access).performClick();
        // Registration stores the user locally after a server reply, so this is polled.
        waitFor("stored user", () -> !storedUsers().isEmpty());
        assertEquals("李娜", serverUser(phone).Name);
        assertEquals(phone, storedUsers().get(0).phonenum);
        assertEquals("KX7315AB", storedUsers().get(0).devcode);
        assertEquals(phone, MyApplication.getInstance().mInfoMap.get("phone"));

        // After 60 s the countdown is over, the button is enabled again and its label is restored.
        shadowOf(a.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        assertTrue(get.isEnabled());
        assertEquals("获取验证码", get.getText().toString());

        // 隐私政策链接
        TextView privacy = a.findViewById(R.id.tv_privacy);
        Spanned text = (Spanned) privacy.getText();
        // The first clickable span in the privacy text opens the privacy page.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(privacy);
        assertEquals(AppsettingPrivacymsgActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inputChecksRefuseBeforeAnyServerCall() {
        DevCodeAccessActivity a = openFromMain();
        CheckBox consent = a.findViewById(R.id.ck_check);
        assertFalse(consent.isChecked());
        String phone = freshPhone();

        // Dropping the first digit leaves a 10-digit phone, which both buttons refuse.
        fill(a, "KX7315AB", "李娜", phone.substring(1), "1");
        assertEquals("请输入正确的手机号码", click(a, R.id.btn_vcode_get));
        assertEquals("请输入正确的手机号码", click(a, R.id.btn_dev_access));
        fill(a, "", "李娜", phone, "1");
        assertEquals("设备代码不能为空", click(a, R.id.btn_vcode_get));
        assertEquals("设备代码不能为空", click(a, R.id.btn_dev_access));
        fill(a, "KX7315AB", "", phone, "1");
        // With consent unchecked and an empty name, the get-code button reports the consent and
        // the register button reports the name, so the two buttons check in different orders.
        assertEquals("请阅读并勾选页面协议", click(a, R.id.btn_vcode_get));
        assertEquals("请输入用户名称", click(a, R.id.btn_dev_access));
        fill(a, "KX7315AB", "李娜", phone, "");
        assertEquals("验证码不能为空", click(a, R.id.btn_dev_access));
        // 未取到验证码时任何验证码都不对
        fill(a, "KX7315AB", "李娜", phone, "123456");
        consent.setChecked(true);
        assertEquals("输入验证码错误", click(a, R.id.btn_dev_access));

        // Idling gives any work started by the clicks a chance to run. The checks then show that
        // no code was issued, no user was created and no countdown began.
        shadowOf(a.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertFalse(server.vcodes.containsKey(phone + "|" + MOD));
        assertEquals(null, serverUser(phone));
        assertEquals("获取验证码", ((Button) a.findViewById(R.id.btn_vcode_get)).getText().toString());
    }

    @Test
    public void theNewerOfTwoRegistrationsIsTheCurrentUser() throws Exception {
        DevCodeAccessActivity a = openFromMain();
        ((CheckBox) a.findViewById(R.id.ck_check)).setChecked(true);
        String first = freshPhone(), second = freshPhone();
        for (String phone : new String[]{first, second}) {
            // The last four digits of the phone make each name distinct.
            fill(a, "KX7315AB", "用户" + phone.substring(7), phone, "");
            ((EditText) a.findViewById(R.id.edit_vcode)).setText(getCode(a, phone));
            a.findViewById(R.id.btn_dev_access).performClick();
            // The wait ends only when this phone is the first stored row, so the newest
            // registration is listed first.
            waitFor("stored " + phone, () -> !storedUsers().isEmpty() && storedUsers().get(0).phonenum.equals(phone));
            // Letting the 60 s countdown end re-enables the get-code button for the next pass.
            shadowOf(a.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        }
        assertEquals(2, storedUsers().size());

        // 下次启动按最新的用户登录
        RuntimeEnvironment.getApplication().getSharedPreferences("isFirstRun", Context.MODE_PRIVATE)
                .edit().putBoolean("isFirstRun", false).commit();
        // Clearing the map means the phone and token checked below can only come from the welcome
        // page's sign-in.
        MyApplication.getInstance().mInfoMap.clear();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals(second, MyApplication.getInstance().mInfoMap.get("phone"));
        waitFor("token", () -> MyApplication.getInstance().mInfoMap.get("token") != null);
        // The server maps each token it issued to a phone, so this shows the token belongs to the
        // second user.
        assertEquals(second, server.tokens.get(MyApplication.getInstance().mInfoMap.get("token")));
    }
}
