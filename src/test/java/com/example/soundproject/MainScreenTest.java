/*
 * Drives the main screen from app start. A stored seed user and a cleared first-run flag make
 * WelcomeActivity log in against the replacement server and start MainActivity, and the tests keep
 * that activity's controller. The tests check that each of the four tabs shows its own page and
 * colors only itself, and that the projects tab lists three rows. They check that the personal
 * menu opens its pages and that the debug row follows the server's answer each time the screen
 * returns. They also check that the privacy page shows its text and closes on back. Changes to
 * shared server state are undone in finally blocks.
 */
package com.example.soundproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.service.UserLogService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

public class MainScreenTest extends AppTest {

    /** A later run with the seed user stored: WelcomeActivity logs in, then opens MainActivity. */
    static ActivityController<MainActivity> launch() {
        // launch only adds storing the seed user. reopen alone suits a later start where the user
        // is already stored.
        storeSeedUser();
        return reopen();
    }

    static ActivityController<MainActivity> reopen() {
        // commit writes synchronously, so the flag is in place before WelcomeActivity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("isFirstRun", Context.MODE_PRIVATE)
                .edit().putBoolean("isFirstRun", false).commit();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Login runs off the main thread, so the test waits for the token in the application's
        // info map. It then runs main-looper tasks up to one second ahead, which lets the welcome
        // screen start its next activity.
        waitFor("login token", () -> MyApplication.getInstance().mInfoMap.get("token") != null);
        shadowOf(welcome.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static String startedClass(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Returns null when no activity was started. Each call consumes the next started intent.
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void fourTabsSwitchAndTheLogServiceStarts() {
        MainActivity main = launch().get();
        assertNull(startedClass(main));   // 已有用户，不进注册
        // The first service MainActivity started must be the log service.
        assertEquals(UserLogService.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());
        int[] tabs = {R.id.tv_tab_facility, R.id.tv_tab_project, R.id.tv_tab_cases, R.id.tv_tab_personal};
        int[] pages = {R.id.lv_dev, R.id.lv_project, R.id.lv_cases, R.id.txt_appmsg_ver};
        // tabs and pages are aligned by index. The order 1, 2, 3, 0 shows each tab after a
        // different one and ends on the first tab.
        for (int t : new int[]{1, 2, 3, 0}) {
            main.findViewById(tabs[t]).performClick();
            shadowOf(main.getMainLooper()).idle();
            for (int i = 0; i < 4; i++) {
                // Only page t may be shown, and only tab t may have the green color; every other
                // tab must be grey.
                assertEquals("page " + i + " with tab " + t, i == t, main.findViewById(pages[i]).isShown());
                assertEquals(i == t ? Color.rgb(40, 220, 150) : Color.rgb(153, 153, 153),
                        ((TextView) main.findViewById(tabs[i])).getCurrentTextColor());
            }
        }
    }

    @Test
    public void projectsTabListsThreeProjects() {
        MainActivity main = launch().get();
        main.findViewById(R.id.tv_tab_project).performClick();
        shadowOf(main.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.lv_project);
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals("项目" + (i + 1), ((TextView) row.findViewById(R.id.tv_project_name)).getText().toString());
        }
    }

    @Test
    public void personalCenterMenuAndDebugRowByServer() {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        main.findViewById(R.id.tv_tab_personal).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertEquals("1.0", ((TextView) main.findViewById(R.id.txt_appmsg_ver)).getText().toString());
        View row = main.findViewById(R.id.ll_debugging_assistant);
        // The debug row appears only after the server answers, so it is awaited rather than
        // checked at once.
        waitFor("debug row", row::isShown);

        int[] items = {R.id.txt_menu_Privacypolicy, R.id.img_menu_Feedback, R.id.txt_menu_manual,
                R.id.img_menu_download, R.id.txt_debugging_assistant};
        Class<?>[] opened = {AppsettingPrivacymsgActivity.class, AppsettingFeedbackActivity.class,
                AppsettingManualActivity.class, AppsettingDownloadActivity.class, AppsettingDebuggingActivity.class};
        // items and opened are aligned by index. startedClass consumes each intent, so every click
        // is checked against only the activity it started.
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            assertEquals(opened[i].getName(), startedClass(main));
        }

        // 服务器不再认定为调试手机号：再次进入页面时隐藏
        String phone = server.users.get(0).Phone;
        // The server is locked while its list is changed because its own threads read the same
        // data.
        synchronized (server) {
            server.debugPhones.remove(phone);
        }
        try {
            // A full pause, stop, start and resume cycle makes the screen ask the server again.
            // The row must then be gone, together with its separator line.
            controller.pause().stop().start().resume();
            waitFor("debug row hidden", () -> row.getVisibility() == View.GONE);
            assertEquals(View.GONE, main.findViewById(R.id.debugging_assistant_line).getVisibility());
        } finally {
            synchronized (server) {
                server.debugPhones.add(phone);
            }
        }
    }

    @Test
    public void debugRowHiddenWhenTheServerAnswersAnError() {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        main.findViewById(R.id.tv_tab_personal).performClick();
        View row = main.findViewById(R.id.ll_debugging_assistant);
        waitFor("debug row", row::isShown);
        server.failing.add("user/getisdebugbyphone");   // 例如令牌过期：错误状态、空内容
        // The same return cycle, now with the debug query failing, must also hide the row.
        controller.pause().stop().start().resume();
        waitFor("debug row hidden", () -> row.getVisibility() == View.GONE);
    }

    @Test
    public void privacyPolicyShowsTheTextAndBackCloses() {
        MainActivity main = launch().get();
        main.findViewById(R.id.tv_tab_personal).performClick();
        main.findViewById(R.id.img_menu_Privacypolicy).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        AppsettingPrivacymsgActivity page = Robolectric.buildActivity(AppsettingPrivacymsgActivity.class, intent).setup().get();
        String text = ((TextView) page.findViewById(R.id.tv_privacy_content)).getText().toString();
        // The full text is passed as the assertion message so a failure shows what the page held.
        assertTrue(text, text.contains("隐私政策") && text.contains("手机号码"));
        assertFalse(page.isFinishing());
        page.findViewById(R.id.tv_privacy_back).performClick();
        assertTrue(page.isFinishing());
    }
}
