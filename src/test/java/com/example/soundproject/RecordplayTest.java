/*
 * Drives the record play page under Robolectric against the replacement server `server` inherited
 * from AppTest. `open` reaches the page through RecordListTest's list of point 01 and tests the
 * page's playback and seek bar, its server images, and its downloads, including a stalled server,
 * the notification and the original file. It also tests the level-two tools that post to the
 * server, with failures injected through `server.failing`, and checks that bad input is refused
 * without any server change. Asynchronous results are polled with `waitFor`, and the server's
 * lists are read while holding the server's lock.
 */
package com.example.soundproject;

import static com.example.soundproject.RecordListTest.CODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.soundproject.database.UserDownDBHelper;
import com.example.soundproject.entitys.SoundAlarmRecord;
import com.example.soundproject.entitys.UserDown;
import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.server.ReplacementServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.stream.Collectors;

public class RecordplayTest extends AppTest {

    /** Opens point 01's list and taps its newest file. */
    private static RecordplayActivity open() {
        // Index 0 is the list that the doc comment calls point 01.
        RecordListActivity list = RecordListTest.openList(0);
        // The row is tapped only once the application's user-level map holds the module's entry,
        // so the page is not built before that load has finished.
        waitFor("user level", () -> MyApplication.getInstance().p_userlevelMap.containsKey("202405001"));
        // The click does not launch anything under Robolectric; it only records the intent, which
        // the next line reads back and hands to a fresh controller.
        RecordListTest.list(list).getChildAt(0).performClick();
        Intent i = shadowOf(list).getNextStartedActivity();
        // setup() runs the page through create, start and resume and makes it visible, so its
        // views and any work started in those callbacks exist before the test reads them.
        return Robolectric.buildActivity(RecordplayActivity.class, i).setup().get();
    }

    private static String text(RecordplayActivity p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    private static void set(RecordplayActivity p, int id, String value) {
        ((EditText) p.findViewById(id)).setText(value);
    }

    /**
     * It compares only the latest toast, so a matching toast that a later one has replaced never
     * satisfies the wait.
     */
    private static void toast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void playsSeeksShowsImagesAndDownloads() throws Exception {
        RecordplayActivity p = open();
        // This is the same record as the first row tapped in `open`.
        ReplacementServer.Rec r = RecordListTest.recs().get(0);
        assertEquals(r.SoundFileName, text(p, R.id.tv_record_name));
        assertEquals("1号循环水泵", text(p, R.id.txt_recordplay_title));

        // play, then drag the bar to 80 %: the player jumps there and runs to the end
        p.findViewById(R.id.btn_stop).performClick();
        // About 1.2 s of playback. The label shows elapsed/total as mm:ss, so a 3-second file
        // reads 00:01/00:03.
        RecordListTest.idle(1200);
        assertEquals("00:01/00:03", text(p, R.id.tv_soundseek));
        SeekBar bar = p.findViewById(R.id.seekBar);
        drag(bar, 0.8f);
        // The target is 80, but the touch position maps onto whole progress steps, so the check
        // allows a few points less.
        assertTrue(bar.getProgress() >= 75);
        RecordListTest.idle(500);
        // Playback resumes from about 2.4 s; 2.4 + 0.5 = 2.9 s still shows 00:02.
        assertEquals("00:02/00:03", text(p, R.id.tv_soundseek));
        RecordListTest.idle(1000);
        // One more second passes the 3-second end, so the bar sits at its maximum.
        assertEquals(100, bar.getProgress());

        // the file's images from the server; a tap on the spectrum opens it full screen
        waitFor("images", () -> pixel(p, R.id.image_soundall) == 0xFF2E8B57 && pixel(p, R.id.image_sound) == 0xFFDAA520);
        p.findViewById(R.id.image_sound).performClick();
        Intent img = shadowOf(p).getNextStartedActivity();
        assertEquals(ImageViewFillActivity.class.getName(), img.getComponent().getClassName());
        // Position 1 is the spectrum, in the same -all, -ft, -ftlog order that SettingsPagesTest
        // passes to the full-screen page.
        assertEquals(1, img.getIntExtra("imgposition", -1));
        assertTrue(img.getStringExtra("imagepath").endsWith(r.SoundFileName.substring(0, 21) + "-ft.png"));

        // download: a row in the downloads table, the WAV in the app's files, a notification
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted before any download tap, so the taps below go ahead
        // without asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The file name is the point title, the first 21 characters of the record name and
        // "-denoise.wav". The real URL is saved so it can be put back after the stalled attempt.
        String name = "1号循环水泵" + r.SoundFileName.substring(0, 21) + "-denoise.wav", url = text(p, R.id.editText);   // the newest file is denoised
        // a file server that does not answer yet: the tap returns at once; when it goes away the download fails and can be tried again
        InetAddress lo = InetAddress.getLoopbackAddress();
        // The listener never accepts, and the two client sockets take its one-slot backlog, so the
        // app's request to this port gets no answer.
        try (ServerSocket slow = new ServerSocket(0, 1, lo); Socket q1 = new Socket(lo, slow.getLocalPort()); Socket q2 = new Socket(lo, slow.getLocalPort())) {
            set(p, R.id.editText, "http://127.0.0.1:" + slow.getLocalPort() + "/" + r.SoundFileName);
            long t = System.currentTimeMillis();
            p.findViewById(R.id.btn_file_down).performClick();
            // The click must return within 5 s while the request hangs, so the download cannot
            // block the main thread.
            assertTrue(System.currentTimeMillis() - t < 5000);
        }
        // Leaving the try block closes the listener, which ends the hanging request with the
        // failure toast.
        toast("文件" + name + "下载失败！");
        // After the failure, the button is usable again for a retry.
        assertTrue(p.findViewById(R.id.btn_file_down).isEnabled());
        set(p, R.id.editText, url);
        p.findViewById(R.id.btn_file_down).performClick();
        // An exact check with no wait, because this toast appears during the click itself.
        assertEquals("文件" + name + "正在下载！", ShadowToast.getTextOfLatestToast());
        UserDownDBHelper h = UserDownDBHelper.getInstance(app, 1);
        h.openReadLink();
        // The "1=1" clause selects every row, and the first row is taken as this download.
        UserDown row = h.query("1=1").get(0);
        assertEquals(name, row.FileName);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Completion is read from the first notification's big text, which the app sets when the
        // file is written.
        waitFor("download finished", () -> !shadowOf(nm).getAllNotifications().isEmpty()
                && "下载完成,点击查看".equals(String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.get(Notification.EXTRA_BIG_TEXT))));
        File f = new File(row.FilePath);
        // A 44-byte WAV header plus 3 s of 16-bit samples at 44100 Hz on one channel: 44 + 3 ×
        // 44100 × 2 = 264644 bytes.
        assertEquals(44 + 3 * 44100 * 2, f.length());
        try (InputStream in = new FileInputStream(f)) {
            byte[] head = new byte[4];
            assertEquals(4, in.read(head));
            // The file starts with a RIFF tag, so it holds a WAV file and not, for example, an
            // error page.
            assertEquals("RIFF", new String(head, "US-ASCII"));
        }
        // tapping the notification opens the downloads page (through NotificationReceiver)
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        // Idling runs the queued main-thread work, so the receiver's activity start is recorded
        // before it is checked.
        RecordListTest.idle(0);
        assertEquals(AppsettingDownloadActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the original file is a download of its own, not refused as the denoised one already downloaded
        p.findViewById(R.id.btn_oldfile_down).performClick();
        assertEquals("文件1号循环水泵" + r.SoundFileName + "正在下载！", ShadowToast.getTextOfLatestToast());
        // The original file has no "-denoise" suffix and the same 3-second length, so it is
        // complete when its size matches the denoised file.
        waitFor("original file", () -> new File(app.getFilesDir(), "1号循环水泵" + r.SoundFileName).length() == f.length());
    }

    /**
     * Reads pixel (1,1). It returns 0 when there is no bitmap yet, and 0 never equals the opaque
     * colours that are waited for.
     */
    private static int pixel(RecordplayActivity p, int id) {
        Drawable d = ((ImageView) p.findViewById(id)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(1, 1) : 0;
    }

    static void drag(SeekBar bar, float to) {
        long t = SystemClock.uptimeMillis();
        // The x value is the fraction `to` of the track inside the padding. For example, with
        // width 1000, padding 16 on each side and 0.8, x = 16 + 968 × 0.8 = 790.4.
        float y = bar.getHeight() / 2f, x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * to;
        // The press starts 40 px to the left, so the move is a real drag and the release lands on
        // the target. The events are 50 ms apart.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 40, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void levelTwoToolsReachTheServer() {
        RecordplayActivity p = open();
        ReplacementServer.Rec r = RecordListTest.recs().get(0);

        // A long click, not a tap, marks the file as a normal recording; the server then records
        // its type as "1".
        p.findViewById(R.id.btn_setnormal).performLongClick();
        toast("设置成功");
        assertEquals("1", norms(r.SoundFileName).get(0).SoundNormalFileType);

        // The 0 and 2 in the name match the start and end times entered below.
        String bg = r.SoundFileName.substring(0, 21) + "-bg0_2.wav";
        // This counts entries made before this run, so the check below looks only for the one this
        // click adds.
        int bgBefore = norms(bg).size();
        set(p, R.id.edit_bsound_starttime, "0");
        set(p, R.id.edit_bsound_endtime, "2");
        p.findViewById(R.id.btn_bsoundset).performClick();
        toast("背景音设置成功");
        assertEquals(bgBefore + 1, norms(bg).size());

        // The reset keeps an earlier toast from satisfying the waits that follow.
        ShadowToast.reset();
        set(p, R.id.edit_file_starttime, "1");
        // a failed request is told and does not block the next one
        server.failing.add("soundfiles/getfileareavalue");
        p.findViewById(R.id.btn_getfileareavalue).performClick();
        toast("获取幅值失败！");
        server.failing.clear();
        ShadowToast.reset();
        p.findViewById(R.id.btn_getfileareavalue).performClick();
        waitFor("amplitude", () -> ShadowToast.getTextOfLatestToast() != null);
        // The amplitude toast must be a positive integer. The toast text is also the failure
        // message, to aid diagnosis.
        assertTrue(ShadowToast.getTextOfLatestToast(), Integer.parseInt(ShadowToast.getTextOfLatestToast()) > 0);

        ShadowToast.reset();
        set(p, R.id.edit_file_frestarttime, "1");
        set(p, R.id.edit_file_frestart, "20");
        set(p, R.id.edit_file_freend, "8000");
        p.findViewById(R.id.btn_getfilefrevalue).performClick();
        waitFor("band value", () -> ShadowToast.getTextOfLatestToast() != null);
        // The band value is expected with exactly two decimal places.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("\\d+\\.\\d\\d"));

        // The suffix makes the opinion unique per run, so the search below finds this submission
        // and not an older one.
        String opinion = "轴承缺油" + System.nanoTime() % 100000;
        set(p, R.id.edit_diagnostic_opinion, opinion);
        // Ticking the warning box is what sends IsWarn as "1".
        p.findViewById(R.id.ck_warning).performClick();
        server.failing.add("soundalarmrecord/alarmrecordinsert");
        p.findViewById(R.id.btn_submit_opinion).performClick();
        toast("提交失败！");
        // A failed submit leaves the button enabled, so the same opinion can be sent again.
        assertTrue(p.findViewById(R.id.btn_submit_opinion).isEnabled());
        server.failing.clear();
        p.findViewById(R.id.btn_submit_opinion).performClick();
        toast("提交成功！");
        SoundAlarmRecord a = null;
        // The server's threads append to `alarms`, so it is read under the server's lock. The loop
        // keeps the last match.
        synchronized (server) {
            for (SoundAlarmRecord x : server.alarms) if (opinion.equals(x.Diagnostic)) a = x;
        }
        assertEquals(CODE, a.SoundPointCode);
        assertEquals(server.users.get(0).Phone, a.DiagnosticUser);
        assertEquals("1", a.IsWarn);
    }

    /**
     * The filtered copy is taken under the lock, so callers can count and index it without holding
     * the lock.
     */
    private static List<ReplacementServer.Norm> norms(String name) {
        synchronized (server) {
            return server.normalFiles.stream().filter(n -> n.SoundNormalFileName.equals(name)).collect(Collectors.toList());
        }
    }

    @Test
    public void actionsRefuseEmptyFieldsAndReversedRanges() {
        RecordplayActivity p = open();
        // These counts are taken before any click, so the checks at the end prove that no refused
        // action reached the server.
        int norms = server.normalFiles.size(), alarms = server.alarms.size();
        String time = "请正确填写截取时间！", band = "请正确填写开始频率和结束频率！";
        // With every field empty, the background-sound tool asks for the cut times.
        refused(p, R.id.btn_bsoundset, time);
        set(p, R.id.edit_bsound_starttime, "2");
        set(p, R.id.edit_bsound_endtime, "1");
        // A start time after the end time (2 > 1) is refused with the same message as empty
        // fields.
        refused(p, R.id.btn_bsoundset, time);
        // The amplitude and band tools have their own empty start-time fields, so they also give
        // the time message.
        refused(p, R.id.btn_getfileareavalue, time);
        refused(p, R.id.btn_getfilefrevalue, time);
        set(p, R.id.edit_file_frestarttime, "1");
        // With a start time but no frequencies, the message changes to the band message.
        refused(p, R.id.btn_getfilefrevalue, band);
        set(p, R.id.edit_file_frestart, "8000");
        set(p, R.id.edit_file_freend, "20");
        // A reversed band (8000 > 20) is refused like an empty one.
        refused(p, R.id.btn_getfilefrevalue, band);
        refused(p, R.id.btn_submit_opinion, "提交诊断意见不能为空！");
        assertEquals(norms, server.normalFiles.size());
        assertEquals(alarms, server.alarms.size());
    }

    /**
     * Expects the refusal toast during the click itself, so there is no waiting. The reset keeps a
     * stale toast from passing.
     */
    private static void refused(RecordplayActivity p, int button, String toast) {
        ShadowToast.reset();
        p.findViewById(button).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}
