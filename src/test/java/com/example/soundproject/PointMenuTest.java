/*
 * Drives the screens that RecordListActivity's menu opens for a point and checks each against the
 * shared replacement server. Most tests log in through WelcomeActivity and tap a point row on the
 * main screen. They wait until the user level for MOD reaches p_userlevelMap, click a menu icon
 * and start the activity the click asked for. Charts, lists and dialogs are compared with the
 * server's own records, which are read as snapshots under its lock. Records a test adds carry an
 * ID prefix or a non-admin creator, so the @After step can remove them and later tests see the
 * seeded data.
 */
package com.example.soundproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.soundproject.AAChartCoreLib.AAChartCreator.AAChartModel;
import com.example.soundproject.AAChartCoreLib.AAChartCreator.AAChartView;
import com.example.soundproject.AAChartCoreLib.AAChartCreator.AASeriesElement;
import com.example.soundproject.SoundSockets.MessageTransmit;
import com.example.soundproject.dialogs.DialogD;
import com.example.soundproject.entitys.FileResultHistory;
import com.example.soundproject.entitys.LiSenCamera;
import com.example.soundproject.entitys.ModChangeRecord;
import com.example.soundproject.entitys.PointTempRecord;
import com.example.soundproject.entitys.SoundAlarmRecord;
import com.example.soundproject.entitys.SoundNormalFiles;
import com.example.soundproject.entitys.SoundPoint;
import com.example.soundproject.globals.MyApplication;
import com.example.soundproject.server.ReplacementServer;
import com.ezvizuikit.open.EZUIPlayer;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Jobs 16–21: the screens RecordListActivity's menu opens for a point. */
public class PointMenuTest extends AppTest {
    /**
     * P1 and P2 are the codes of the first and second point rows. MOD is the key that menu waits
     * for in p_userlevelMap and that the tests set or remove to change the user's level. It is
     * also the module segment in the normal-file URL.
     */
    static final String P1 = "20240500101", P2 = "20240500102", MOD = "202405001";

    /** Drops what the tests added to the shared server. */
    @After
    public void dropAdded() {
        // Takes the server's lock, as the list reads and writes elsewhere in these tests do, so
        // the removals don't interleave with requests the app is still making.
        synchronized (server) {
            // alarm() gives every added alarm an "AR-T" ID prefix, and
            // normalFilesListPlayAndDisable gives its file an "NF-T" prefix; seeded records keep
            // theirs.
            server.alarms.removeIf(a -> a.AlarmRecordID.startsWith("AR-T"));
            server.normalFiles.removeIf(n -> n.SoundNormalFileID.startsWith("NF-T"));
            // Seeded cameras of P1 have the creator "admin", and only those stay; a camera bound
            // by camerasListPlayAndBindANewOne is dropped. This assumes the server has a camera
            // list for P1.
            server.cameras.get(P1).removeIf(c -> !"admin".equals(c.Creator));
        }
    }

    /** WelcomeActivity logs the stored user in (phone and token in mInfoMap). */
    static void login() {
        // Puts the seed user into storage so that WelcomeActivity finds it and logs in on its own.
        storeSeedUser();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Login is finished only once the token is stored; menu and the screens' requests depend
        // on it.
        waitFor("login token", () -> MyApplication.getInstance().mInfoMap.get("token") != null);
    }

    /** The point as the app receives it (JSON from the server). */
    static SoundPoint point(String code) {
        Gson g = new Gson();
        // Round-trips the server's record through Gson, so the test compares with a SoundPoint
        // built the way the app parses it. An unknown code leaves the filtered list empty, and
        // get(0) then throws.
        return g.fromJson(g.toJson(serverList(server.points, p -> p.SoundPointCode.equals(code)).get(0)), SoundPoint.class);
    }

    /**
     * Copies the matching items while holding the server's lock, so callers can iterate and sort
     * the copy while the app keeps changing the server.
     */
    static <T> List<T> serverList(List<T> all, Predicate<T> keep) {
        List<T> l = new ArrayList<>();
        synchronized (server) {
            for (T t : all) if (keep.test(t)) l.add(t);
        }
        return l;
    }

    /** FacilityFragment's tap opens RecordListActivity; once it has the user level, tap a menu icon. */
    static Intent menu(String code, int menuId) {
        // P1 maps to row 0 and any other code to row 1. tapRow returns the intent that the main
        // screen started, and that intent builds the RecordListActivity.
        RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class, RecordListTest.tapRow(P1.equals(code) ? 0 : 1)).setup().get();
        MyApplication app = MyApplication.getInstance();
        // RecordListActivity queries the user level after it opens. Clicking only after MOD is in
        // the map means the opened screen can already read that level.
        waitFor("user level", () -> app.p_userlevelMap.containsKey(MOD));
        list.findViewById(menuId).performClick();
        // Returns null if the click started nothing; open then fails with a NullPointerException
        // on getComponent.
        return shadowOf(list).getNextStartedActivity();
    }

    static <A extends Activity> ActivityController<A> open(Class<A> c, Intent i) {
        // Checks that the intent targets the expected activity before starting it, so a wrong menu
        // target fails here rather than later.
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup();
    }

    static ListView loadedList(Activity a, int id) {
        ListView lv = a.findViewById(id);
        // The adapter is set only after the screen's data has arrived, so a non-null adapter means
        // the rows are loaded.
        waitFor("list", () -> lv.getAdapter() != null);
        return lv;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void waitToast(String text) {
        waitFor("toast " + text, () -> ShadowToast.showedToast(text));
    }

    static AAChartModel chart(Activity a, int id, AAChartModel old) {
        AAChartView v = a.findViewById(id);
        // Waits for a model that is different from old. After a resume, this makes the test see
        // the redrawn chart and not the one drawn before; passing null accepts the first model.
        waitFor("chart", () -> v.getChartModel() != null && v.getChartModel() != old);
        return v.getChartModel();
    }

    static double data(AAChartModel m, int series, int i) {
        // Reads point i of one series as a double; i is the same index as in m.categories.
        return ((Number) ((AASeriesElement) m.series[series]).data[i]).doubleValue();
    }

    @Test
    public void pointHistoryChartsTheServersHistory() {
        login();
        AAChartModel m = chart(open(PointHistoryActivity.class, menu(P1, R.id.iv_menu_history)).get(), R.id.AAChartViewAlarm, null);
        List<FileResultHistory> h = serverList(server.history, x -> x.SoundPointCode.equals(P1));
        // The chart is expected oldest first. Sorting the RecordTime strings works because their
        // format runs from year to second, e.g. "2024-05-08 09:00:00".
        h.sort(Comparator.comparing(x -> x.RecordTime));
        assertEquals(h.size(), m.categories.length);
        for (int k = 0; k < h.size(); k++) {
            assertEquals(h.get(k).RecordTime, m.categories[k]);
            // Series 0 carries AllState and series 1 carries LowState, each within 0.05 of the
            // server's value.
            assertEquals(h.get(k).AllState, data(m, 0, k), 0.05);
            assertEquals(h.get(k).LowState, data(m, 1, k), 0.05);
        }
        assertEquals(point(P1).SoundPointName, m.title);
    }

    @Test
    public void historyColourIsRedOnAlarmElseByHealth() {
        login();
        ActivityController<PointHistoryActivity> c = open(PointHistoryActivity.class, menu(P1, R.id.iv_menu_history));
        AAChartModel m = chart(c.get(), R.id.AAChartViewAlarm, null);
        // Each row holds state, health and expected colour. State "1" at health 95 gets the same
        // colour as state "0" at 50. State "0" at 75 gets a second colour and at 76 a third, so
        // one boundary lies between 75 and 76.
        String[][] cases = {{"1", "95", "#FF432F"}, {"0", "50", "#FF432F"}, {"0", "75", "#FF9D2F"}, {"0", "76", "#27D34D"}};
        for (String[] k : cases) {   // another point's state and health, as RecordListActivity passes them
            // Overwrites the started intent's extras, then pauses and resumes, because the screen
            // reads pointState and healthValue again when it resumes.
            c.get().getIntent().putExtra("pointState", k[0]).putExtra("healthValue", Integer.parseInt(k[1]));
            c.pause().resume();
            // Passes the previous model, so the wait is not satisfied by the chart drawn before
            // these extras.
            m = chart(c.get(), R.id.AAChartViewAlarm, m);
            assertEquals(k[0] + "/" + k[1], k[2], ((AASeriesElement) m.series[0]).color);
        }
    }

    @Test
    public void temperatureCurveChartsTheServersRecords() {
        login();
        AAChartModel m = chart(open(TempCurveActivity.class, menu(P1, R.id.iv_menu_curve)).get(), R.id.AAChartViewTemp_curve, null);
        List<PointTempRecord> t = serverList(server.temps, x -> x.SoundPointCode.equals(P1));
        // Unlike the history chart, the server's order is compared as it stands, with no sort.
        assertEquals(t.size(), m.categories.length);
        for (int k = 0; k < t.size(); k++) {
            assertEquals(t.get(k).RecordTime, m.categories[k]);
            assertEquals(t.get(k).TempNow, data(m, 0, k), 0.5);
            // Series 2 is checked against UnWrokTempAvg and series 1 is not checked; the tolerance
            // is 0.5.
            assertEquals(t.get(k).UnWrokTempAvg, data(m, 2, k), 0.5);
        }
    }

    /** A new alarm of P1 on the server. */
    static SoundAlarmRecord alarm(String sound, String temp, String sent) {
        SoundAlarmRecord a = new SoundAlarmRecord();
        // nanoTime keeps IDs apart between calls, and the "AR-T" prefix lets dropAdded find them.
        // The flags are the strings "1" and "0".
        a.AlarmRecordID = "AR-T" + System.nanoTime();
        a.SoundPointCode = P1;
        a.AlarmTime = "2024-05-08 09:00:00";
        a.IsSoundAlarm = sound;
        a.IsTempAlarm = temp;
        a.IsSendMsg = sent;
        a.IsWarn = "0";
        synchronized (server) {
            server.alarms.add(a);
        }
        return a;
    }

    static int row(ListView lv, Predicate<Object> which) {
        // Returns the first adapter position whose item matches and fails the test if there is
        // none.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) if (which.test(lv.getAdapter().getItem(i))) return i;
        throw new AssertionError("row not listed");
    }

    static int alarmRow(ListView lv, SoundAlarmRecord a) {
        return row(lv, o -> ((SoundAlarmRecord) o).AlarmRecordID.equals(a.AlarmRecordID));
    }

    static Dialog longPress(ListView lv, int pos) {
        // Resetting first means getLatestDialog returns null when the long press shows nothing,
        // instead of returning an earlier dialog.
        ShadowDialog.reset();
        // Calls the listener directly with a freshly inflated row and uses pos as both position
        // and id, so the row does not need to be laid out on screen.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(pos, null, lv), pos, pos);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void alarmLogListsAlarmsAndMailsOneAfterConfirm() {
        login();
        SoundAlarmRecord fresh = alarm("1", "0", "0");
        ListView lv = loadedList(open(WarningLogfileActivity.class, menu(P1, R.id.iv_menu_alarm)).get(), R.id.lv_wraninglogfile_one);
        // The count includes fresh, since it was added to the server before the screen loaded.
        assertEquals(serverList(server.alarms, x -> x.SoundPointCode.equals(P1)).size(), lv.getAdapter().getCount());
        int pos = alarmRow(lv, fresh);
        assertEquals("未推送", text(lv.getAdapter().getView(pos, null, lv), R.id.tv_alarm_sendmsg));

        // A sound alarm that was never sent, seen by a level-2 user, gets the DialogD
        // confirmation.
        Dialog d = longPress(lv, pos);
        assertTrue(d instanceof DialogD);
        d.findViewById(R.id.tv_d_confirm).performClick();
        waitToast("报警信息已推送");
        // fresh is the very object held in server.alarms, so this reads the server's state after
        // the mail request.
        assertEquals("1", fresh.IsSendMsg);
        // A newly inflated row shows the sent label, so the adapter's item was updated as well.
        assertEquals("已推送", text(lv.getAdapter().getView(pos, null, lv), R.id.tv_alarm_sendmsg));
    }

    @Test
    public void failedAlarmMailIsToldAndCanBeSentAgain() {
        login();
        SoundAlarmRecord fresh = alarm("1", "0", "0");
        ListView lv = loadedList(open(WarningLogfileActivity.class, menu(P1, R.id.iv_menu_alarm)).get(), R.id.lv_wraninglogfile_one);
        int pos = alarmRow(lv, fresh);
        // The failure is switched on only after the list has loaded, so only the mail request
        // fails.
        server.failing.add("soundalarmrecord/alarmsendmail");
        longPress(lv, pos).findViewById(R.id.tv_d_confirm).performClick();
        waitToast("报警信息推送失败！");
        assertEquals("未推送", text(lv.getAdapter().getView(pos, null, lv), R.id.tv_alarm_sendmsg));
        // After the failure the alarm still counts as unsent, so the long press offers the dialog
        // again.
        assertTrue(longPress(lv, pos) instanceof DialogD);
    }

    @Test
    public void alarmMailIsOfferedOnlyForUnsentAlarmsToLevelTwoUsers() {
        login();
        // sent has a temperature alarm that was already mailed, none has neither alarm flag, and
        // open is an unsent sound alarm.
        SoundAlarmRecord sent = alarm("0", "1", "1"), none = alarm("0", "0", "0"), open = alarm("1", "0", "0");
        ListView lv = loadedList(open(WarningLogfileActivity.class, menu(P1, R.id.iv_menu_alarm)).get(), R.id.lv_wraninglogfile_one);
        // At level 2, an alarm that was already sent and an alarm with no flag both get no dialog.
        assertNull(longPress(lv, alarmRow(lv, sent)));
        assertNull(longPress(lv, alarmRow(lv, none)));
        // Dropping MOD to level 1 removes the offer even for the unsent sound alarm, and its
        // IsSendMsg stays "0".
        MyApplication.getInstance().p_userlevelMap.put(MOD, 1);
        assertNull(longPress(lv, alarmRow(lv, open)));
        assertEquals("0", open.IsSendMsg);
    }

    @Test
    public void modelChangesListsTheServersRecords() {
        login();
        ModelChangeActivity a = open(ModelChangeActivity.class, menu(P1, R.id.iv_mod_record)).get();
        ListView lv = loadedList(a, R.id.lv_model);
        List<ModChangeRecord> l = serverList(server.modChanges, x -> x.SoundPointCode.equals(P1));
        assertEquals(l.size(), lv.getAdapter().getCount());
        View first = lv.getAdapter().getView(0, null, lv);
        // Row 0 must match the server's first record, so the list keeps the server's order and
        // puts a fixed prefix before ChangeType.
        assertEquals("变更类型：" + l.get(0).ChangeType, text(first, R.id.tv_change_type));
        assertEquals(l.get(0).ChangeTime, text(first, R.id.tv_change_time));
        // The title is looked up from the decor view, which the activity's findViewById would also
        // search.
        assertEquals(point(P1).SoundPointName, text(a.getWindow().getDecorView(), R.id.tv_mod_title));
    }

    @Test
    public void normalFilesListPlayAndDisable() throws Exception {
        List<DataSource> sources = new ArrayList<>();
        // Every data source given to a player is recorded, and each reports a 3000 ms clip with no
        // preparation delay, so the player can prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sources.add(ds);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        login();
        // This file is added before the screen opens so that it is listed; its "NF-T" ID lets
        // dropAdded remove it if the delete step fails.
        ReplacementServer.Norm extra = new ReplacementServer.Norm();   // a file of P1 to delete
        extra.SoundNormalFileID = "NF-T" + System.nanoTime();
        extra.SoundNormalFileName = extra.SoundNormalFileID + ".wav";
        extra.SoundNormalFileType = "1";
        extra.SoundPointCode = P1;
        extra.GatheringModuleCode = MOD;
        synchronized (server) {
            server.normalFiles.add(extra);
        }
        NormalFileActivity a = open(NormalFileActivity.class, menu(P1, R.id.iv_nm_icon)).get();
        ListView lv = loadedList(a, R.id.lv_Normalfiles);
        assertEquals(serverList(server.normalFiles, x -> x.SoundPointCode.equals(P1)).size(), lv.getAdapter().getCount());

        SoundNormalFiles first = (SoundNormalFiles) lv.getAdapter().getItem(0);
        // Tapping row 0 shows its name in the screen's header and hands its URL to the media
        // player.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        assertEquals(first.SoundNormalFileName, text(a.getWindow().getDecorView(), R.id.tv_normalfilename));
        // The expected URL joins the socket host, MOD and the file name; the player's first source
        // must be exactly this one.
        String url = "http://" + MessageTransmit.SOCKET_IP + "/DemoNetFile/SoundNormalFiles/" + MOD + "/1/" + first.SoundNormalFileName;
        waitFor("player source", () -> !sources.isEmpty());
        assertEquals(DataSource.toDataSource(url), sources.get(0));
        // Fetches the same URL from the server to check that it serves WAV audio;
        // try-with-resources closes the response.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals("audio/wav", r.header("Content-Type"));
        }

        int before = lv.getAdapter().getCount();
        // Finds the added file's row by ID; the instanceof check skips list items that are not
        // files.
        Dialog d = longPress(lv, row(lv, o -> o instanceof SoundNormalFiles && ((SoundNormalFiles) o).SoundNormalFileID.equals(extra.SoundNormalFileID)));
        // The confirmation names the file that will be deleted.
        assertEquals("是否删除" + extra.SoundNormalFileName + "？", text(d.getWindow().getDecorView(), R.id.tv_d_message));
        d.findViewById(R.id.tv_d_confirm).performClick();
        waitToast("已删除");
        // Compares by identity, so the server has removed this very record and not merely one that
        // looks like it.
        assertTrue(serverList(server.normalFiles, x -> x == extra).isEmpty());
        assertEquals(before - 1, lv.getAdapter().getCount());
    }

    @Test
    public void backgroundFileDeletionWarnsAndLevelOneCannotDelete() {
        login();
        ListView lv = loadedList(open(NormalFileActivity.class, menu(P1, R.id.iv_nm_icon)).get(), R.id.lv_Normalfiles);
        // Picks the first file of type "2", the background kind whose deletion message adds a
        // warning about the noise-reduction processing.
        Dialog d = longPress(lv, row(lv, o -> "2".equals(((SoundNormalFiles) o).SoundNormalFileType)));
        assertTrue(text(d.getWindow().getDecorView(), R.id.tv_d_message).endsWith("删除背景音文件会解除降噪处理！"));
        // Cancelling closes the dialog without deleting; the count taken next is the baseline.
        d.findViewById(R.id.tv_d_cancel).performClick();
        int count = lv.getAdapter().getCount();
        MyApplication.getInstance().p_userlevelMap.put(MOD, 1);
        // At level 1 even row 0 offers no delete dialog, and neither the list nor the server
        // changes.
        assertNull(longPress(lv, 0));
        assertEquals(count, lv.getAdapter().getCount());
        assertEquals(count, serverList(server.normalFiles, x -> x.SoundPointCode.equals(P1)).size());
    }

    @Test
    public void longPressWithoutAKnownUserLevelOffersNothing() {
        login();
        SoundAlarmRecord open = alarm("1", "0", "0");
        Intent i = menu(P1, R.id.iv_menu_alarm);
        ListView alarms = loadedList(open(WarningLogfileActivity.class, i).get(), R.id.lv_wraninglogfile_one);
        // the menu gives the normal files the same extras
        ListView files = loadedList(open(NormalFileActivity.class, i.setClass(RuntimeEnvironment.getApplication(), NormalFileActivity.class)).get(), R.id.lv_Normalfiles);
        MyApplication.getInstance().p_userlevelMap.remove(MOD);   // as when the level query failed
        // Without a level for MOD, neither screen offers a dialog, not even for an unsent sound
        // alarm, which a level-2 user would get.
        assertNull(longPress(alarms, alarmRow(alarms, open)));
        assertNull(longPress(files, 0));
    }

    @Test
    public void camerasListPlayAndBindANewOne() {
        login();
        ActivityController<VideoSurveillanceActivity> c = open(VideoSurveillanceActivity.class, menu(P1, R.id.iv_menu_video));
        VideoSurveillanceActivity a = c.get();
        RecyclerView rv = a.findViewById(R.id.recyclerView_camera);
        waitFor("camera list", () -> rv.getAdapter() != null);
        // Snapshots P1's cameras before anything is bound, to compare the count now and after
        // binding.
        List<LiSenCamera> cams = serverList(server.cameras.get(P1), x -> true);
        assertEquals(cams.size(), rv.getAdapter().getItemCount());

        // Measuring and laying out the RecyclerView makes it create its row views; before that,
        // getChildAt(0) returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        rv.getChildAt(0).performClick();
        // The row click starts VideoLandscapeActivity, and its player must play the first camera's
        // ViewAddress.
        EZUIPlayer player = open(VideoLandscapeActivity.class, shadowOf(a).getNextStartedActivity()).get().findViewById(R.id.mPlayer);
        assertEquals(cams.get(0).ViewAddress, player.getUrl());
        // The player's first child is a TextView status panel, whose text starts with the playing
        // prefix once playback runs.
        assertTrue(((TextView) player.getChildAt(0)).getText().toString().startsWith("播放中"));

        a.findViewById(R.id.image_add_cameraNo).performClick();
        BindingCameraNoActivity bind = open(BindingCameraNoActivity.class, shadowOf(a).getNextStartedActivity()).get();
        // This is 100000000 plus nanoTime modulo 900000000. For a non-negative nanoTime it lies
        // between 100000000 and 999999999, which is the nine digits the bind screen wants.
        String no = String.valueOf(100000000 + System.nanoTime() % 900000000);
        ((TextView) bind.findViewById(R.id.et_cameraNo)).setText(no);
        bind.findViewById(R.id.btn_cameraNo_submit).performClick();
        waitToast("绑定成功！请返回上一页！");
        // Exactly one camera of P1 on the server carries the new number.
        assertEquals(1, serverList(server.cameras.get(P1), x -> x.CameraNo.equals(no)).size());
        // The camera list reloads on resume, and it must then show one more camera than the
        // snapshot.
        c.pause().resume();
        waitFor("new camera listed", () -> rv.getAdapter().getItemCount() == cams.size() + 1);
    }

    /** The player, stopped when the user leaves it, plays again when the user comes back. */
    @Test
    public void cameraPlaysAgainAfterLeavingAndReturning() {
        // No login is needed: the landscape player takes the token and address straight from the
        // intent.
        LiSenCamera cam = serverList(server.cameras.get(P1), x -> true).get(0);
        ActivityController<VideoLandscapeActivity> c = open(VideoLandscapeActivity.class, new Intent(MyApplication.getInstance(),
                VideoLandscapeActivity.class).putExtra("token", cam.Token).putExtra("viewAddress", cam.ViewAddress));
        TextView panel = (TextView) ((EZUIPlayer) c.get().findViewById(R.id.mPlayer)).getChildAt(0);
        // Pausing and stopping the activity stops the player, and its panel shows the stopped
        // prefix.
        c.pause().stop();
        assertTrue(panel.getText().toString().startsWith("已停止"));
        // Going through restart, start and resume plays the stream again.
        c.restart().start().resume();
        assertTrue(panel.getText().toString().startsWith("播放中"));
    }

    @Test
    public void noCameraShowsThePromptAndBindingWantsNineCharacters() {
        login();
        // P2 has no cameras, so the screen shows the prompt in place of the list.
        VideoSurveillanceActivity a = open(VideoSurveillanceActivity.class, menu(P2, R.id.iv_menu_video)).get();
        View prompt = a.findViewById(R.id.text_friendly_prompt);
        waitFor("prompt", () -> prompt.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.recyclerView_camera).getVisibility());

        a.findViewById(R.id.image_add_cameraNo).performClick();
        BindingCameraNoActivity bind = open(BindingCameraNoActivity.class, shadowOf(a).getNextStartedActivity()).get();
        View submit = bind.findViewById(R.id.btn_cameraNo_submit);
        // Submit stays disabled while the number field is empty.
        assertFalse(submit.isEnabled());
        ((TextView) bind.findViewById(R.id.et_cameraNo)).setText("12345678");
        // An eight-character number is refused with the nine-digit toast before anything is sent.
        submit.performClick();
        assertTrue(ShadowToast.showedToast("请输入9位数的摄像头序列号"));
        List<LiSenCamera> l = server.cameras.get(P2);
        // The server may hold no list at all for P2, so both null and empty count as nothing
        // bound.
        assertTrue(l == null || l.isEmpty());
    }
}
