/*
 * Tests RecordListActivity, the point screen opened from a main-screen row, against the shared
 * replacement server. It checks the paged file list, the point's data page, the user-level menu,
 * the date query, file remarks and the menu's targets. tapPoint logs in and taps a row, openList
 * starts the screen from the resulting intent and waits for its first files, and list finds the
 * file RecyclerView inside the view pager. Paging, refreshing and dialogs run on Robolectric's
 * main looper, which idle advances. Server failures are switched on through server.failing, and
 * changed server records are restored in finally blocks.
 */
package com.example.soundproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.server.ReplacementServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class RecordListTest extends AppTest {
    /**
     * Point 01's code: it filters the server's recordings and is the pointcode every menu intent
     * must carry.
     */
    static final String CODE = "20240500101";

    /** Starts the app as a user does (stored user → login), opens the main screen and taps a point row. */
    static Intent tapPoint(int row) {
        // Reuses PointMenuTest's login, so the stored seed user is logged in before the main
        // screen loads.
        PointMenuTest.login();
        return tapRow(row);
    }

    /** With the user logged in: opens the main screen and taps a point row (row 0: point 01, row 1: point 02). */
    static Intent tapRow(int row) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lv = main.findViewById(R.id.lv_dev);
        // getChildCount counts only rows created so far, so the wait ends once the wanted row
        // exists.
        waitFor("point list", () -> lv.getChildCount() > row);
        lv.getChildAt(row).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The list screen of a point (row 0: point 01) with its first files shown. */
    static RecordListActivity openList(int row) {
        RecordListActivity a = Robolectric.buildActivity(RecordListActivity.class, tapPoint(row)).setup().get();
        // Both conditions are needed: the adapter is set first, and rows appear only after the
        // first page arrives.
        waitFor("file list", () -> list(a).getAdapter() != null && list(a).getChildCount() > 0);
        return a;
    }

    static RecyclerView list(RecordListActivity a) {
        return a.findViewById(R.id.viewPager).findViewById(R.id.my_recycler_view);
    }

    static String rowTitle(RecordListActivity a, int row) {
        return ((TextView) list(a).getChildAt(row).findViewById(R.id.tv_r_title)).getText().toString();
    }

    /** The server's files of point 01, newest first. */
    static List<ReplacementServer.Rec> recs() {
        List<ReplacementServer.Rec> l = new ArrayList<>();
        synchronized (server) {
            // Inserting at 0 reverses the server's order, so this is newest first only while the
            // server keeps recordings oldest first.
            for (ReplacementServer.Rec r : server.recordings) if (r.SoundPointCode.equals(CODE)) l.add(0, r);
        }
        return l;
    }

    static void idle(int millis) {
        // Advances the main looper's clock and runs the tasks that fall due, such as smooth
        // scrolls and delayed refreshes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showsNewestFilesRefreshesLoadsMoreAndQueriesByDate() throws Exception {
        RecordListActivity a = openList(0);
        RecyclerView rv = list(a);
        // The first page shows 30 files plus one footer row.
        assertEquals(31, rv.getAdapter().getItemCount());   // 30 files + footer
        assertEquals(recs().get(0).RecordTime, rowTitle(a, 0));
        // page 2: the point's data, texts from the arrays
        View page2 = a.findViewById(R.id.viewPager);
        assertEquals("1号循环水泵", ((TextView) page2.findViewById(R.id.tv_soundpoint_name)).getText().toString());
        assertEquals("定时采集", ((TextView) page2.findViewById(R.id.tv_AcquisitionType)).getText().toString());
        assertEquals("连续运行", ((TextView) page2.findViewById(R.id.tv_DevWorkType)).getText().toString());
        // the level query fills the map and shows the model-change menu
        waitFor("user level", () -> MyApplication.getInstance().p_userlevelMap.containsKey("202405001"));
        // The seed user's level is 2, which shows the model-change menu;
        // levelOneUserGetsNeitherModelMenuNorExpertTools covers level 1.
        assertEquals(2, (int) MyApplication.getInstance().p_userlevelMap.get("202405001"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_mod_record).getVisibility());

        // scrolling to the end loads the rest, then says there is no more; a failed load does not stop the next one
        int total = recs().size();
        // The first load-more request fails, and the list must stay at 31.
        server.failing.add("soundfiles/getsoundfilelistbynum");
        scrollToEnd(rv);
        finishBackgroundWork();
        assertEquals(31, rv.getAdapter().getItemCount());
        server.failing.clear();
        // Scrolling back to the top gives the next scroll to the end a fresh movement, and with it
        // a fresh load-more.
        rv.scrollToPosition(0);
        idle(100);
        scrollToEnd(rv);
        // After one successful load the list holds every file of the point plus the footer.
        waitFor("more files", () -> rv.getAdapter().getItemCount() == total + 1);
        // Clears earlier toasts, so only the toast from this last scroll can end the wait.
        ShadowToast.reset();
        scrollToEnd(rv);
        waitFor("no more", () -> "没有更多文件了！".equals(ShadowToast.getTextOfLatestToast()));

        // back at the top, a new file on the server shows after pulling the list down
        ReplacementServer.Rec n = new ReplacementServer.Rec();
        // A unique ID and a 2099 time put this file at the top; modelNo is copied from the newest
        // file so it matches the point's other files.
        n.SoundFileID = "SF-new-" + System.nanoTime();
        n.SoundPointCode = CODE;
        n.SoundFileName = "20991231235959_00101.wav";
        n.RecordTime = "2099-12-31 23:59:59";
        n.modelNo = recs().get(0).modelNo;
        synchronized (server) {
            server.recordings.add(n);
        }
        try {
            rv.scrollToPosition(0);
            idle(100);
            pull(a.findViewById(R.id.srl_dynamic));
            idle(2000);
            waitFor("refreshed list", () -> rowTitle(a, 0).equals(n.RecordTime));
        } finally {
            synchronized (server) {
                server.recordings.remove(n);
            }
        }

        // by date: files from 2024-05-06 on
        a.findViewById(R.id.iv_menu_querytime).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.dp_date)).updateDate(2024, 4, 6);
        d.findViewById(R.id.tv_date_confirm).performClick();
        // Compares strings: "2024-05-06 08:00:00" is at least "2024-05-06" because it starts with
        // it, while "2024-05-05 23:59:59" sorts below.
        long since = recs().stream().filter(r -> r.RecordTime.compareTo("2024-05-06") >= 0).count();
        waitFor("files by date", () -> rv.getAdapter().getItemCount() == since + 1);
    }

    static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        // Drags downward from y = 20 to 420 in 20-pixel steps, each event stamped y ms after the
        // start, then lifts at 500 ms, far enough for the refresh layout to trigger.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 420; y += 20) v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 420, 0));
        // Robolectric draws nothing, so the spinner's view animation never ends by itself: end it
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View c = ((ViewGroup) v).getChildAt(i);
            if (c.getAnimation() != null) {
                try {
                    // onAnimationEnd is protected in View, hence the reflection; if it fails, the
                    // test fails.
                    Method end = View.class.getDeclaredMethod("onAnimationEnd");
                    end.setAccessible(true);
                    end.invoke(c);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    static void scrollToEnd(RecyclerView rv) {
        // Targets the last position, the footer, so the list reaches its end; the 2000 ms idle
        // lets the smooth scroll finish.
        rv.smoothScrollToPosition(rv.getAdapter().getItemCount() - 1);
        idle(2000);
    }

    @Test
    public void longPressAddsARemarkOfAtMost50Chars() {
        RecordListActivity a = openList(0);
        ReplacementServer.Rec r = recs().get(0);
        // Kept to show that a refused remark leaves the server's record untouched.
        String before = r.ReMark;
        list(a).getChildAt(0).performLongClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fills 51 NUL characters and replaces each one, which gives 51 copies of one character,
        // one more than the allowed 50.
        find(d.getWindow().getDecorView(), EditText.class).setText(new String(new char[51]).replace('\0', '长'));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks already posted without advancing the clock, enough for the refusal toast.
        idle(0);
        assertEquals("文件备注长度不能大于50！", ShadowToast.getTextOfLatestToast());
        assertEquals(before, r.ReMark);

        // a failed save is told
        server.failing.add("soundfiles/soundfileaddremark");
        // The same dialog again; the remark is refused by the server this time, not by the length
        // check.
        list(a).getChildAt(0).performLongClick();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        find(d.getWindow().getDecorView(), EditText.class).setText("未保存的备注");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("failure toast", () -> "备注保存失败！".equals(ShadowToast.getTextOfLatestToast()));
        server.failing.clear();

        // A number from nanoTime makes the remark differ from the one any earlier run left on the
        // server.
        String remark = "轴承异响" + System.nanoTime() % 100000;
        list(a).getChildAt(0).performLongClick();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        find(d.getWindow().getDecorView(), EditText.class).setText(remark);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // r is the server's own record, so the save request changes it in place.
        waitFor("remark on the server", () -> remark.equals(r.ReMark));
        waitFor("toast", () -> "备注已保存".equals(ShadowToast.getTextOfLatestToast()));
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> c) {
        // Searches depth first and returns the first match in pre-order, or null if the tree holds
        // no view of that class.
        if (c.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        return null;
    }

    @Test
    public void menuOpensThePointScreens() {
        RecordListActivity a = openList(0);
        // Pairs each menu icon id with the activity it must start; every started intent must carry
        // this point's code.
        Object[][] menu = {{R.id.iv_menu_lisen, OnlineListenActivity.class}, {R.id.iv_menu_history, PointHistoryActivity.class},
                {R.id.iv_menu_curve, TempCurveActivity.class}, {R.id.iv_menu_alarm, WarningLogfileActivity.class},
                {R.id.iv_mod_record, ModelChangeActivity.class}, {R.id.iv_nm_icon, NormalFileActivity.class},
                {R.id.iv_menu_video, VideoSurveillanceActivity.class}};
        for (Object[] m : menu) {
            a.findViewById((Integer) m[0]).performClick();
            Intent i = shadowOf(a).getNextStartedActivity();
            // If nothing was started, the class name in the message shows which icon failed.
            assertNotNull(((Class<?>) m[1]).getSimpleName(), i);
            assertEquals(((Class<?>) m[1]).getName(), i.getComponent().getClassName());
            assertEquals(CODE, i.getStringExtra("pointcode"));
        }
    }

    @Test
    public void levelOneUserGetsNeitherModelMenuNorExpertTools() {
        // Changes the first seeded user on the shared server, and the finally block sets the level
        // back to 2 for later tests.
        ReplacementServer.User u = server.users.get(0);
        u.UserLevel = 1;
        try {
            RecordListActivity a = openList(0);
            waitFor("user level", () -> MyApplication.getInstance().p_userlevelMap.containsKey("202405001"));
            assertEquals(View.GONE, a.findViewById(R.id.ll_mod_record).getVisibility());
            // Tapping the first file opens RecordplayActivity, built here from the intent the tap
            // started.
            list(a).getChildAt(0).performClick();
            RecordplayActivity p = Robolectric.buildActivity(RecordplayActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
            assertEquals(View.VISIBLE, p.findViewById(R.id.image_shft).getVisibility());
            // These expert controls are hidden for level 1, while image_shft above stays visible.
            for (int id : new int[]{R.id.btn_setnormal, R.id.ll_setbsound, R.id.ll_areavalueget, R.id.ll_diagnostic_opinion, R.id.btn_oldfile_down})
                assertEquals(View.GONE, p.findViewById(id).getVisibility());
        } finally {
            u.UserLevel = 2;
        }
    }
}
