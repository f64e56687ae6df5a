/*
 * Tests the app's background services against the replacement server. It covers UserLogService,
 * which uploads stored operation logs in rounds and deletes only the uploaded ones, and
 * UserLogDBHelper.update. It also covers UserLogService's inner foreground service and
 * UpdateService, which downloads a file with a progress notification and then offers the
 * installer. Service timers advance by idling the main looper, while uploads and downloads finish
 * on other threads, so results are polled with `waitFor` or a sleep loop and the server's lists
 * are read under its lock.
 */
package com.example.soundproject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.example.soundproject.SoundSockets.MessageTransmit;
import com.example.soundproject.database.UserLogDBHelper;
import com.example.soundproject.entitys.UserLog;
import com.example.soundproject.server.ReplacementServer;
import com.example.soundproject.service.UpdateService;
import com.example.soundproject.service.UserLogService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** 操作日志上传服务、应用更新服务 */
public class ServicesTest extends AppTest {

    /**
     * Collects the server's logs whose FileName starts with `tag`, in the order the server
     * received them, and skips logs with no FileName.
     */
    private static List<UserLog> uploaded(String tag) {
        List<UserLog> l = new ArrayList<>();
        synchronized (server) {
            for (UserLog u : server.userLogs) if (u.FileName != null && u.FileName.startsWith(tag)) l.add(u);
        }
        return l;
    }

    @Test
    public void userLogServiceUploadsOldestThreeEachRoundAndDeletesThem() {
        Application app = RuntimeEnvironment.getApplication();
        UserLogDBHelper helper = UserLogDBHelper.getInstance(app, 1);
        helper.openReadLink();
        // The nanoTime tag makes this run's rows unique, so logs from other tests or earlier runs
        // are not counted.
        String tag = "log" + System.nanoTime() + "-";
        // The rows are inserted out of day order, so the upload order must come from LogTime. Days
        // 1 to 3 are the oldest three, and day 4 must remain.
        for (int day : new int[]{4, 1, 3, 2}) {   // 与播放页记日志时相同的字段
            UserLog l = new UserLog();
            l.UserPhone = "13800138000";
            l.SoundPointCode = "20240500101";
            l.OperationType = "1";
            l.FileName = tag + day;
            l.LogTime = "2024-06-0" + day + " 10:00:00";
            helper.insert(l);
        }
        // MainActivity 启动服务的 Intent
        Robolectric.buildService(UserLogService.class, new Intent(app, UserLogService.class)).create().startCommand(0, 1);
        // After 9 s nothing has been uploaded, so the first round starts between 9 and 10 s after
        // the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(4, helper.query("1=1").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Three uploaded and one left means a round takes at most three rows, and each row is
        // deleted only after its upload.
        waitFor("first round", () -> uploaded(tag).size() == 3 && helper.query("1=1").size() == 1);
        List<UserLog> left = helper.query("1=1");
        assertEquals(1, left.size());
        assertEquals(tag + 4, left.get(0).FileName);
        UserLog u = uploaded(tag).get(0);
        assertEquals("13800138000", u.UserPhone);
        assertEquals("20240500101", u.SoundPointCode);
        assertEquals("1", u.OperationType);

        // The service's next round must work even though this shared connection has been closed.
        helper.closeLink();   // 像 FacilityFragment.onPause 那样在两轮之间关掉连接
        // Thirty seconds more is enough for the second round to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor("second round", () -> uploaded(tag).size() == 4 && helper.query("1=1").isEmpty());
        assertEquals(0, helper.query("1=1").size());
        // The fourth upload is the row that was left, by id.
        assertEquals(left.get(0).UserLogID, uploaded(tag).get(3).UserLogID);
    }

    @Test
    public void userLogServiceKeepsRowsWhoseUploadFailed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserLogDBHelper helper = UserLogDBHelper.getInstance(app, 1);
        helper.openReadLink();
        UserLog l = new UserLog();
        // The row has only a FileName, which is enough to find its upload later.
        l.FileName = "fail" + System.nanoTime();
        helper.insert(l);
        server.failing.add("userlog/userloginsert");
        Robolectric.buildService(UserLogService.class, new Intent(app, UserLogService.class)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(1000);   // 让 500 的回答到达
        // The rejected upload leaves the row in place.
        assertEquals(1, helper.query("1=1").size());

        server.failing.clear();   // 下一轮再传
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The next round retries the same row, uploads it once and then deletes it.
        waitFor("retried upload", () -> uploaded(l.FileName).size() == 1 && helper.query("1=1").isEmpty());
    }

    @Test
    public void userLogUpdateSavesTheLogItIsGiven() {
        UserLogDBHelper helper = UserLogDBHelper.getInstance(RuntimeEnvironment.getApplication(), 1);
        helper.openReadLink();
        // Both rows start blank. `b`'s id is read after the insert, so the test relies on insert
        // filling UserLogID into the object.
        UserLog a = new UserLog(), b = new UserLog();
        helper.insert(a);
        helper.insert(b);
        b.Remark = "已改";
        // The update reports one changed row.
        assertEquals(1, helper.update(b));
        // Only `b` gains a Remark, which shows that the update is keyed by `b`'s id and leaves `a`
        // alone.
        List<UserLog> changed = helper.query("Remark IS NOT NULL");
        assertEquals(1, changed.size());
        assertEquals(b.UserLogID, changed.get(0).UserLogID);
    }

    @Test
    public void grayInnerServiceGoesForegroundWithARegisteredChannel() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<UserLogService.GrayInnerService> c = Robolectric.buildService(UserLogService.GrayInnerService.class).create().startCommand(0, 1);
        Notification n = shadowOf(c.get()).getLastForegroundNotification();   // 8.0起系统拒收渠道未建的前台通知
        // The notification's channel must already be registered with NotificationManager.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()));
        // The service stops itself after going foreground.
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    /**
     * The progress notification has id 0. This returns null once it has been cancelled.
     */
    private static Notification progress(NotificationManager nm) {
        return shadowOf(nm).getNotification(0);
    }

    @Test
    public void updateServiceDownloadsWithProgressAndOffersTheInstaller() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // 手机上外部存储是挂载的
        Application app = RuntimeEnvironment.getApplication();
        ReplacementServer.Rec r = server.recordings.get(0);
        // The first recording's file is served as the update payload. The name is unique per run.
        String url = "http://" + MessageTransmit.SOCKET_IP + r.SoundFileSrc, name = "update" + System.nanoTime();
        Intent intent = new Intent(app, UpdateService.class);
        intent.putExtra("FileSrc", url);
        intent.putExtra("AppName", name);
        ServiceController<UpdateService> c = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);

        // 主线程不动，等下载线程把通知更新到完成
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Real time, up to 15 s, without idling the main looper. It waits until the notification
        // carries the big text that marks completion.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end
                && (progress(nm) == null || progress(nm).extras.getCharSequence(Notification.EXTRA_BIG_TEXT) == null))
            Thread.sleep(20);
        Notification n = progress(nm);
        assertEquals("下载完成,点击安装", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("下载100%", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

        File apk = new File(app.getExternalFilesDir(null), name + ".apk");
        // The same URL is fetched directly, so the saved APK must match the served bytes exactly.
        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        // The installer start is posted to the main thread, so idling records it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("content://com.example.soundproject.FileProvider/apk/" + name + ".apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The progress notification is removed once the installer is offered.
        assertNull(progress(nm));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void updateServiceRestartedWithoutIntentStops() {
        UpdateService s = Robolectric.buildService(UpdateService.class).create().get();
        // Calling onStartCommand directly lets the test pass the null intent.
        s.onStartCommand(null, 0, 1);   // 系统重启被杀的粘性服务时 Intent 为 null
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
