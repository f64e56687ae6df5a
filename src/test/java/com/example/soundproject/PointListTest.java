/*
 * Tests the sound point list on the main screen and its adapter. The rows must match the server's
 * two points, and a folded row must stay folded after the activity is destroyed and reopened. A
 * tap must start the record list with the point's code and title, and a long press must offer to
 * clear an alarm or open the editor. The adapter tests build rows from deep copies of a server
 * point. They check the health badge's number, color and drawable against the alarm factors. They
 * also check that a recycled row takes a new point's fields, and that view ids encode position and
 * click kind while repeat taps within a second are dropped.
 */
package com.example.soundproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.soundproject.adapter.PointListAdapter;
import com.example.soundproject.dialogs.DialogD;
import com.example.soundproject.entitys.SoundPoint;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class PointListTest extends AppTest {
    /**
     * Gson round trips serve as deep copies and as snapshots of a server point.
     */
    private static final Gson GSON = new Gson();

    private static SoundPoint serverPoint(String code) {
        // Finds a point by its code, and fails the test with AssertionError if none matches.
        for (SoundPoint p : server.points) if (p.SoundPointCode.equals(code)) return p;
        throw new AssertionError("no point " + code);
    }

    private static ListView rows(MainActivity main) {
        ListView lv = main.findViewById(R.id.lv_dev);
        // Rows load asynchronously, so the test waits until exactly the server's two points are
        // shown.
        waitFor("point rows", () -> lv.getChildCount() == 2);
        return lv;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsPointsFoldSurvivesRestartAndTapOpensRecords() {
        ActivityController<MainActivity> controller = MainScreenTest.launch();
        ListView lv = rows(controller.get());
        for (int i = 0; i < 2; i++) {
            SoundPoint p = serverPoint("2024050010" + (i + 1));
            View row = lv.getChildAt(i);
            assertEquals(p.SoundPointName, text(row, R.id.tv_point_name));
            assertEquals(p.SoundPointCode, text(row, R.id.tv_point_code));
            assertEquals(p.SoundPointDesc, text(row, R.id.tv_point_desc));
            // Temperature is rounded to a whole number, so 36.6 must show as 37℃.
            assertEquals(Math.round(p.TempNow) + "℃", text(row, R.id.tv_point_tempnow));
            // The health value is derived from several fields, so here it is only checked to be
            // digits; healthBadgeBandsAfterTheAlarmFactors checks the arithmetic.
            assertTrue(text(row, R.id.tv_point_health).matches("\\d+"));
        }
        assertEquals(serverPoint("20240500102").Diagnostic, text(lv.getChildAt(1), R.id.tv_point_Diagnostic));

        // 折叠第二行，重新启动后仍折叠
        ((PointListAdapter.ViewHolder) lv.getChildAt(1).getTag()).iv_point_show_hidden.performClick();
        shadowOf(lv.getContext().getMainLooper()).idle();
        assertEquals(View.GONE, lv.getChildAt(1).findViewById(R.id.ll_point_particular).getVisibility());
        // The activity is destroyed before reopening. The second row must still be folded
        // afterwards while the first stays open, so the fold state has to outlive the activity.
        controller.pause().stop().destroy();
        lv = rows(MainScreenTest.reopen().get());
        assertEquals(View.GONE, lv.getChildAt(1).findViewById(R.id.ll_point_particular).getVisibility());
        assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.ll_point_particular).getVisibility());

        lv.getChildAt(1).performClick();
        Intent intent = shadowOf((MainActivity) lv.getContext()).getNextStartedActivity();
        assertEquals(RecordListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("20240500102", intent.getStringExtra("code"));
        assertEquals(serverPoint("20240500102").SoundPointName, intent.getStringExtra("title"));
    }

    @Test
    public void longPressClearsAnAlarmOrOpensTheEditor() {
        SoundPoint alarmed = serverPoint("20240500101");
        // A snapshot is taken before the point is marked as alarmed so that the finally block can
        // restore it.
        String before = GSON.toJson(alarmed);
        synchronized (server) {
            alarmed.SoundPointState = "1";
        }
        try {
            MainActivity main = MainScreenTest.launch().get();
            ListView lv = rows(main);
            // 报警点：先问是否消除；取消则进入编辑
            lv.getChildAt(0).performLongClick();
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d instanceof DialogD && d.isShowing());
            assertTrue(text(d.getWindow().getDecorView(), R.id.tv_d_message).contains("是否消除该报警"));
            // Cancelling the alarm prompt must open the editor with the point passed as a
            // serializable extra.
            d.findViewById(R.id.tv_d_cancel).performClick();
            Intent edit = shadowOf(main).getNextStartedActivity();
            assertEquals(SoundPointEditActivity.class.getName(), edit.getComponent().getClassName());
            assertEquals("20240500101", ((SoundPoint) edit.getSerializableExtra("soundpoint")).SoundPointCode);

            // 确认则服务器解除报警
            lv.getChildAt(0).performLongClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_d_confirm).performClick();
            // The state is changed by a server thread, so it is read under the server's lock.
            waitFor("alarm cleared on server", () -> {
                synchronized (server) {
                    return alarmed.SoundPointState.equals("0");
                }
            });
            // Besides the server, the adapter's item must also show the cleared state.
            assertEquals("0", ((SoundPoint) lv.getAdapter().getItem(0)).SoundPointState);

            // 无报警的点直接进入编辑
            ShadowDialog.reset();
            lv.getChildAt(1).performLongClick();
            assertEquals(null, ShadowDialog.getLatestDialog());
            edit = shadowOf(main).getNextStartedActivity();
            assertEquals("20240500102", ((SoundPoint) edit.getSerializableExtra("soundpoint")).SoundPointCode);
        } finally {
            // Copies five fields back from the snapshot into the shared point, under the server's
            // lock.
            SoundPoint old = GSON.fromJson(before, SoundPoint.class);
            synchronized (server) {
                alarmed.SoundPointState = old.SoundPointState;
                alarmed.PointState = old.PointState;
                alarmed.TempState = old.TempState;
                alarmed.ModifyDate = old.ModifyDate;
                alarmed.Modifier = old.Modifier;
            }
        }
    }

    private static List<SoundPoint> points(int n) {
        List<SoundPoint> l = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Every copy is a deep copy of point 20240500102 with no image, both states 0, factor
            // 1 and PositionID i.
            SoundPoint p = GSON.fromJson(GSON.toJson(serverPoint("20240500102")), SoundPoint.class);
            p.SoundPointImgSrc = "";
            p.PointState = p.SoundPointState = "0";
            p.HealthRatio = 1;
            p.PositionID = i;
            l.add(p);
        }
        return l;
    }

    @Test
    public void healthBadgeBandsAfterTheAlarmFactors() {
        Context c = RuntimeEnvironment.getApplication();
        // The cases imply how the number is built. A position alarm multiplies the value by 0.8
        // and a sound alarm by 0.9, so 94 gives 75, 56 gives 50, 100 gives 72 and 40 times 2.0
        // gives 80. The bands are red up to 50, orange from 51 to 75 and green from 76.
        int[][] cases = {   // 健康值, 系数×10, PointState, SoundPointState -> 显示值, 色带(0红 1橙 2绿)
                {50, 10, 0, 0, 50, 0}, {51, 10, 0, 0, 51, 1}, {75, 10, 0, 0, 75, 1}, {76, 10, 0, 0, 76, 2},
                {40, 20, 0, 0, 80, 2}, {94, 10, 1, 0, 75, 1}, {56, 10, 0, 1, 50, 0}, {100, 10, 1, 1, 72, 1}};
        int[] colors = {R.color.red, R.color.orange, R.color.green};
        int[] badges = {R.drawable.health_red, R.drawable.health_orange, R.drawable.health_green};
        List<SoundPoint> list = points(cases.length);
        for (int i = 0; i < cases.length; i++) {
            SoundPoint p = list.get(i);
            p.HealthValue = cases[i][0];
            // The factor is stored times ten so the case table stays int; 20 becomes 2.0.
            p.HealthRatio = cases[i][1] / 10.0;
            p.PointState = String.valueOf(cases[i][2]);
            p.SoundPointState = String.valueOf(cases[i][3]);
        }
        PointListAdapter adapter = new PointListAdapter(c, new ArrayList<>(list));
        FrameLayout parent = new FrameLayout(c);
        for (int i = 0; i < cases.length; i++) {
            TextView health = adapter.getView(i, null, parent).findViewById(R.id.tv_point_health);
            assertEquals("case " + i, String.valueOf(cases[i][4]), health.getText().toString());
            assertEquals("case " + i, c.getColor(colors[cases[i][5]]), health.getCurrentTextColor());
            // The shadow reports which drawable resource the badge background was created from.
            assertEquals("case " + i, badges[cases[i][5]], shadowOf(health.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void aRecycledRowTakesAPointWithoutAValidEnableTimeWhole() {
        Context c = RuntimeEnvironment.getApplication();
        List<SoundPoint> list = points(2);
        list.get(0).ModelState = "3";
        list.get(0).IsHidden = true;
        list.get(1).ModelState = "2";
        list.get(1).IsHidden = false;
        list.get(1).EnableTime = "";
        PointListAdapter adapter = new PointListAdapter(c, new ArrayList<>(list));
        // Row 0 is first built for a hidden point with ModelState 3, then recycled for a shown
        // point with ModelState 2 and an empty EnableTime.
        View row = adapter.getView(0, null, new FrameLayout(c));
        adapter.getView(1, row, new FrameLayout(c));
        // An empty enable time must give zero days, and the details must become visible again, so
        // nothing from the first point stays on the row.
        assertEquals("已监测设备0天,累计报警次数0", text(row, R.id.tv_point_warndesc));
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_point_particular).getVisibility());
    }

    @Test
    public void viewIdsCarryThePositionAndTheClickType() throws InterruptedException {
        Context c = RuntimeEnvironment.getApplication();
        // Thirteen points allow position 12, whose ids have three digits.
        PointListAdapter adapter = new PointListAdapter(c, new ArrayList<>(points(13)));
        List<String> calls = new ArrayList<>();
        adapter.setOnItemClickListener((v, p) -> calls.add("click " + p));
        adapter.setOnItemHiddenClickListener((v, p) -> calls.add("fold " + p));
        adapter.setOnMItemLongClickListener((parent, v, p, id) -> calls.add("long " + p + " " + id));
        FrameLayout parent = new FrameLayout(c);

        View row = adapter.getView(12, null, parent);
        View fold = row.findViewById(121);
        // Ids are position times ten plus a kind: the row at 12 is 120 and its fold icon 121, and
        // after recycling to position 3 they are 30 and 31.
        assertEquals(120, row.getId());
        fold.performClick();
        fold.performClick();            // 1 秒内的重复点击和长按被忽略
        // This long press is within a second of the first fold click, so it is dropped too.
        row.performLongClick();
        Thread.sleep(1000);             // 点击间隔按真实时间计
        adapter.getView(3, row, parent);    // 复用的行换成新位置的 id
        assertEquals(30, row.getId());
        assertEquals(31, fold.getId());
        row.performLongClick();         // 长按不重新计时
        row.performClick();
        fold.performClick();
        // Only three calls get through: the first fold at 12, the long press at 3 with id 30, and
        // the click at 3. The fold right after that click falls within its second and is dropped.
        assertEquals(List.of("fold 12", "long 3 30", "click 3"), calls);
    }
}
