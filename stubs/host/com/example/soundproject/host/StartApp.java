/*
 * Runs the app by hand: starts the local server, launches WelcomeActivity, then loops, idling the
 * main looper, building each started activity onto a stack and dropping finished ones, and prints
 * the top screen whenever it changes.
 */
package com.example.soundproject.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.example.soundproject.WelcomeActivity;
import com.example.soundproject.server.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * 人工启动（不是测试，名字不以 Test 结尾，mvn test 不会跑）：启动替代服务器，从 WelcomeActivity 启动应用，
 * 之后让主循环一直运行，并像系统那样打开应用启动的界面，打印当前显示的界面，直到 -Dduration 秒（默认60）。
 * 运行：mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dduration=120]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        if (System.getProperty("server.ip") == null) System.setProperty("server.ip", "127.0.0.1");
        ReplacementServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        stack.push(Robolectric.buildActivity(WelcomeActivity.class).setup());
        long start = System.currentTimeMillis(), end = start + Long.getLong("duration", 60) * 1000;
        String shown = "";
        while (System.currentTimeMillis() < end && !stack.isEmpty()) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // The previous activity is stopped before the new one is created; Android stops it
                // only after the new activity has resumed.
                stack.peek().pause().stop();
                Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                stack.push(Robolectric.buildActivity(c, next).setup());
            }
            for (ActivityController<? extends Activity> a : stack.toArray(new ActivityController[0]))
                if (a.get().isFinishing()) {
                    boolean top = a == stack.peek();
                    stack.remove(a);
                    if (top) a.pause().stop();
                    a.destroy();
                    if (top && !stack.isEmpty()) stack.peek().restart().resume();
                }
            Activity top = stack.isEmpty() ? null : stack.peek().get();
            Dialog d = ShadowDialog.getLatestDialog();
            String now = top == null ? "（应用已退出）" : top.getClass().getSimpleName() + " " + top.getTitle()
                    + (d != null && d.isShowing() ? "，对话框 " + d.getClass().getSimpleName() : "");
            if (!now.equals(shown)) {
                shown = now;
                System.out.printf("[%5.1fs] 当前界面：%s%n", (System.currentTimeMillis() - start) / 1000.0, now);
            }
        }
    }
}
