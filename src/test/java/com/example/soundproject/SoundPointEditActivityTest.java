/*
 * Drives SoundPointEditActivity under Robolectric against the test server: each test logs in,
 * builds MainActivity, long-presses point P2 in its list, and builds the edit activity from the
 * intent that press records. keepServerState snapshots the server lists the edits touch, and
 * restoreServerState puts them back after the test, so one test's saves never leak into another.
 * The tests check that fields are loaded, that saves reach the server, that area thresholds are
 * saved, that follow relations are stored and read back, that icons are uploaded through a gallery
 * provider, that a model reset works, that bad input is refused, and that a level-1 user sees no
 * editing controls.
 */
package com.example.soundproject;

import static com.example.soundproject.PointMenuTest.MOD;
import static com.example.soundproject.PointMenuTest.P2;
import static com.example.soundproject.PointMenuTest.login;
import static com.example.soundproject.PointMenuTest.point;
import static com.example.soundproject.PointMenuTest.serverList;
import static com.example.soundproject.PointMenuTest.waitToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.soundproject.dialogs.CustomModResetDialog;
import com.example.soundproject.entitys.ModChangeRecord;
import com.example.soundproject.entitys.PointFollowRelation;
import com.example.soundproject.entitys.SoundPoint;
import com.example.soundproject.entitys.SoundPointStatePar;
import com.example.soundproject.globals.MyApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Job 22: SoundPointEditActivity, opened by a long press in FacilityFragment. */
public class SoundPointEditActivityTest extends AppTest {
    /**
     * Serializes the snapshots taken in keep(); it holds no state, so one instance serves every
     * test.
     */
    private static final Gson G = new Gson();
    /**
     * Undo actions registered by keepServerState and run in order by restoreServerState; JUnit
     * makes a new test instance per test method, so this starts empty each time.
     */
    private final List<Runnable> restore = new ArrayList<>();

    /** The edits change the shared server: keep a copy of what they touch and put it back afterwards. */
    private <T> void keep(List<T> l, Type t) {
        // The list is turned into JSON at once, so in-place changes to its elements during the
        // test do not reach the copy.
        String json = G.toJson(l);
        restore.add(() -> {
            l.clear();
            // Type t carries the element class (for example List<SoundPoint>), so Gson rebuilds
            // entity objects rather than generic maps; clearing and refilling keeps the same list
            // object that the server and other code hold.
            l.addAll(G.fromJson(json, t));
        });
    }

    @Before
    public void keepServerState() {
        // Holding the server's monitor stops a request from changing the lists while they are
        // copied; restoreServerState takes the same lock.
        synchronized (server) {
            keep(server.points, new TypeToken<List<SoundPoint>>() {}.getType());
            keep(server.pointPars, new TypeToken<List<SoundPointStatePar>>() {}.getType());
            keep(server.follows, new TypeToken<List<PointFollowRelation>>() {}.getType());
            keep(server.modChanges, new TypeToken<List<ModChangeRecord>>() {}.getType());
            // Only the upload keys are kept: the restore drops every key added during the test,
            // while bytes written under a key that already existed stay as the test left them.
            Set<String> uploads = new HashSet<>(server.uploads.keySet());
            restore.add(() -> server.uploads.keySet().retainAll(uploads));
        }
    }

    @After
    public void restoreServerState() {
        synchronized (server) {
            for (Runnable r : restore) r.run();
        }
    }

    /** The host's gallery: the provider behind MediaStore gives the picked image's file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Gallery is registered under MediaStore.AUTHORITY by the icon test, so the activity's
         * query on the picked content URI lands here and always answers one row holding this path.
         * The path is static because Robolectric creates the provider instance, and the test sets
         * it before the pick result is delivered.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor gets exactly the requested columns but each row has one value, so
            // MatrixCursor.addRow throws unless the caller asks for a single column, such as the
            // file path.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{path});
            return c;
        }

        /**
         * Reports successful creation; the other operations do nothing and return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Logged in, MainActivity shows the point list. */
    private static ActivityController<MainActivity> pointList() {
        // Logs in through PointMenuTest's helper before MainActivity is built, then waits until
        // the point list view has an adapter before handing back the controller.
        login();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ListView lv = c.get().findViewById(R.id.lv_dev);
        waitFor("point list", () -> lv.getAdapter() != null);
        return c;
    }

    /** Long press on P2 (no alarm) in the list: the intent FacilityFragment starts. */
    private static Intent longPressP2(ActivityController<MainActivity> c) {
        ListView lv = c.get().findViewById(R.id.lv_dev);
        // Walks the adapter to P2's position; the listener is then called directly with a null row
        // view.
        int pos = 0;
        while (!((SoundPoint) lv.getAdapter().getItem(pos)).SoundPointCode.equals(P2)) pos++;
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
        // Robolectric records the started intent without launching anything; edit() builds the
        // activity from it.
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(SoundPointEditActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    private static ActivityController<SoundPointEditActivity> edit(Intent i) {
        // setup() runs create, start and resume; the two values checked next arrive later, so the
        // tests wait for both before reading the screen.
        ActivityController<SoundPointEditActivity> c = Robolectric.buildActivity(SoundPointEditActivity.class, i).setup();
        SoundPointEditActivity a = c.get();
        // Waits for MOD's user level in the application map, which decides the control visibility
        // checked by the tests, and for a non-empty first area field, which the area assertions
        // read.
        waitFor("user level and area values", () -> MyApplication.getInstance().p_userlevelMap.containsKey(MOD)
                && ((TextView) a.findViewById(R.id.edit_pointpar_area1)).length() > 0);
        return c;
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void select(Activity a, int id, int pos) {
        ((Spinner) a.findViewById(id)).setSelection(pos);
        // Spinner delivers its selection listener through the main message queue, so the looper is
        // idled to run the listener before the caller continues.
        shadowOf(a.getMainLooper()).idle();
    }

    /** The gallery pick the activity started, if any (the permission request is started for a result too). */
    private static Intent pick(Activity a) {
        // Drains every recorded start-for-result, skipping the permission request, and returns the
        // first ACTION_PICK; drained entries cannot be read again, and null means no pick was
        // started.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; )
            if (Intent.ACTION_PICK.equals(r.intent.getAction())) return r.intent;
        return null;
    }

    private static SoundPointStatePar par(String code) {
        // Returns the first server threshold record for the point; get(0) throws if the point has
        // none.
        return serverList(server.pointPars, s -> s.SoundPointCode.equals(code)).get(0);
    }

    @Test
    public void showsThePointSavesEditsAndAreaValues() {
        // Read from the server before the activity opens, so the shown fields can be compared
        // against it.
        SoundPoint p = point(P2);
        SoundPointEditActivity a = edit(longPressP2(pointList())).get();
        assertEquals(p.SoundPointName, text(a, R.id.edit_soundpoint_name));
        assertEquals(String.valueOf(p.AcquisitionCycle), text(a, R.id.edit_soundpoint_Cycle));
        // The work-type spinner is 0-based while the stored code is 1-based, so DevWorkType "2"
        // must show position 1; the acquisition type maps straight to the position.
        assertEquals(Integer.parseInt(p.DevWorkType) - 1, ((Spinner) a.findViewById(R.id.spinner_DevWorkType)).getSelectedItemPosition());
        assertEquals(Integer.parseInt(p.AcquisitionType), ((Spinner) a.findViewById(R.id.spinner_AcquisitionType)).getSelectedItemPosition());
        // The first area value is shown rounded to a whole number: an Area1 of 120.6 must appear
        // as "121".
        assertEquals(String.valueOf(Math.round(par(P2).Area1)), text(a, R.id.edit_pointpar_area1));
        // All four controls are visible here, in contrast to
        // levelOneUserSeesNoSaveImagesAreaOrReset, where they are gone.
        for (int id : new int[]{R.id.btn_soundpoint_u, R.id.laypoint_edit_image, R.id.laypoint_edit_par, R.id.ll_model_reset})
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());

        // The remainder of nanoTime (below 100000) makes the name unique per run, so a value left
        // by an earlier run cannot satisfy the check.
        String name = "引风机" + System.nanoTime() % 100000;
        type(a, R.id.edit_soundpoint_name, name);
        type(a, R.id.edit_soundpoint_Cycle, "1800");
        // Position 0 must be saved as DevWorkType "1", per the 1-based mapping above.
        select(a, R.id.spinner_DevWorkType, 0);
        a.findViewById(R.id.btn_soundpoint_u).performClick();
        waitToast("配置修改成功，请返回上一页面！");
        // The toast can appear before the worker finishes, so this waits until no thread has a
        // frame in a nested or anonymous class of the activity (class names containing $) before
        // reading the server.
        waitFor("the save thread ends", () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().startsWith(SoundPointEditActivity.class.getName() + "$")));
        SoundPoint saved = point(P2);
        assertEquals(name, saved.SoundPointName);
        assertEquals(1800, saved.AcquisitionCycle);
        assertEquals("1", saved.DevWorkType);
        // The application's in-memory point map must also carry the new name, not only the server.
        assertEquals(name, MyApplication.getInstance().m_pointmap.get(P2).SoundPointName);

        // Area values go through their own button and request, separately from the point save.
        type(a, R.id.edit_pointpar_area1, "131");
        type(a, R.id.edit_pointpar_area2, "72");
        type(a, R.id.edit_pointpar_area3, "33");
        a.findViewById(R.id.btn_pointpar_set).performClick();
        waitToast("阈值调整成功！");
        // A delta of 0 requires exactly the numbers typed.
        assertEquals(131, par(P2).Area1, 0);
        assertEquals(33, par(P2).Area3, 0);
        // A second activity built from the same intent must read the saved area values back from
        // the server.
        SoundPointEditActivity again = edit(a.getIntent()).get();
        waitFor("area values read back", () -> text(again, R.id.edit_pointpar_area2).equals("72"));
    }

    @Test
    public void editsSurviveLeavingAndComingBack() {
        ActivityController<SoundPointEditActivity> c = edit(longPressP2(pointList()));
        SoundPointEditActivity a = c.get();
        type(a, R.id.edit_soundpoint_name, "改过的名称");
        select(a, R.id.spinner_DevWorkType, 0);
        // Goes through pause, stop, restart and resume without recreating the activity; the typed
        // name and the chosen spinner position must not be reloaded over on resume.
        c.pause().stop().restart().resume();    // e.g. back from the gallery
        assertEquals("改过的名称", text(a, R.id.edit_soundpoint_name));
        assertEquals(0, ((Spinner) a.findViewById(R.id.spinner_DevWorkType)).getSelectedItemPosition());
    }

    @Test
    public void followRelationIsSavedAndShownWhenReopened() {
        ActivityController<MainActivity> main = pointList();
        SoundPointEditActivity a = edit(longPressP2(main)).get();
        // Acquisition type position 5 makes the main-code row visible for entering the followed
        // point.
        select(a, R.id.spinner_AcquisitionType, 5);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_pointedit_MainCode).getVisibility());
        type(a, R.id.edit_soundpoint_MainCode, "20240500301");
        a.findViewById(R.id.btn_soundpoint_u).performClick();
        waitToast("配置修改成功，请返回上一页面！");
        // The relation is stored by a request separate from the point save, so the test polls the
        // server's follow list for P2 pointing at this code.
        waitFor("follow relation", () -> !serverList(server.follows,
                f -> f.ChildrenSoundPointCode.equals(P2) && f.MainSoundPointCode.equals("20240500301")).isEmpty());
        // The chosen position is stored as the string "5".
        assertEquals("5", point(P2).AcquisitionType);

        // back to the list, which takes the edited point; a new long press reads the relation back
        a.finish();
        // Cycling MainActivity lets it pick up the edited point before the second long press; the
        // activity that press opens must fetch the relation and fill the main-code field with it.
        main.pause().stop().restart().resume();
        SoundPointEditActivity again = edit(longPressP2(main)).get();
        waitFor("main code", () -> text(again, R.id.edit_soundpoint_MainCode).equals("20240500301"));
        assertEquals(View.VISIBLE, again.findViewById(R.id.ll_pointedit_MainCode).getVisibility());
    }

    @Test
    public void iconsPickedFromTheGalleryAreUploaded() throws Exception {
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // The content starts with the byte 0x89 (ISO-8859-1 maps that char to one byte) and ends
        // with nanoTime, so each run uploads unique bytes that can be matched exactly.
        byte[] image = ("\u0089PNG picked " + System.nanoTime()).getBytes("ISO-8859-1");
        Files.write(f.toPath(), image);
        Gallery.path = f.getPath();
        SoundPointEditActivity a = edit(longPressP2(pointList())).get();

        // First the icon, then the device image; the server must store them under P2.png and
        // P2_2.png, and the second upload sets SoundPointImgSrc2.
        int[] views = {R.id.Img_pointicon, R.id.Img_pointdevicon};
        String[] names = {P2 + ".png", P2 + "_2.png"};
        for (int k = 0; k < 2; k++) {
            a.findViewById(views[k]).performClick();
            if (k == 0) {   // first time the system asks for the storage permission
                // Only the first click asks for the permission; after the grant is recorded, the
                // result callback is called by hand with request code 1, because Robolectric does
                // not answer permission requests.
                assertTrue(shadowOf(a).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE));
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
                a.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
            }
            Intent pick = pick(a);
            // Clears the toasts of the previous round before this upload's result is delivered.
            ShadowToast.reset();
            // Answers the pick with a content URI; the activity resolves it through Gallery to the
            // file and uploads that file.
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
            waitToast("图像上传成功！");
            synchronized (server) {
                // Uploads are keyed module/channel/Icon/name, here channel 2 of MOD, and the
                // stored bytes must equal the file exactly.
                assertArrayEquals(image, server.uploads.get(MOD + "/2/Icon/" + names[k]));
            }
        }
        assertEquals(names[1], point(P2).SoundPointImgSrc2);
    }

    @Test
    public void modelResetAfterConfirm() {
        SoundPointEditActivity a = edit(longPressP2(pointList())).get();
        // The button opens CustomModResetDialog; the reset request is sent from the dialog's agree
        // button.
        a.findViewById(R.id.btn_model_reset).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof CustomModResetDialog);
        d.findViewById(R.id.tv_mod_agree).performClick();
        waitToast("模型重置成功");
        ModChangeRecord last;
        synchronized (server) {
            // The newest change record is last in the server list; it must name P2, and P2's model
            // state must go back to "0".
            last = server.modChanges.get(server.modChanges.size() - 1);
        }
        assertEquals(P2, last.SoundPointCode);
        assertEquals("13800138000", last.Creator);
        assertEquals("0", point(P2).ModelState);
    }

    @Test
    public void saveRefusesBadIntervalMissingBackgroundAndBadFollowCodesAndGalleryNeedsPermission() {
        // Marks P2 on the server as having no background file; @After restores this because the
        // points were snapshotted.
        synchronized (server) {   // a point without a background file
            serverList(server.points, x -> x.SoundPointCode.equals(P2)).get(0).IsDeNoiseFileFlag = "0";
        }
        SoundPoint p = point(P2);
        SoundPointEditActivity a = edit(longPressP2(pointList())).get();
        View save = a.findViewById(R.id.btn_soundpoint_u);
        // Each refused save shows its toast: an interval of 4 is below the minimum of 5, and then
        // an empty cycle is not a valid number.
        type(a, R.id.edit_soundpoint_CheckInterval, "4");
        save.performClick();
        assertTrue(ShadowToast.showedToast("侦测间隔不得小于5S！"));
        type(a, R.id.edit_soundpoint_CheckInterval, "5");
        type(a, R.id.edit_soundpoint_Cycle, "");
        save.performClick();
        assertTrue(ShadowToast.showedToast("数值填写有误！"));
        type(a, R.id.edit_soundpoint_Cycle, "1800");

        // With the flag cleared, choosing the denoised-file calculation must be refused; the
        // raw-file choice is restored afterwards so the later checks reach the follow-code rules.
        a.findViewById(R.id.rg_CalculateFileType2).performClick();
        save.performClick();
        assertTrue(ShadowToast.showedToast("尚未设置背景音文件，无法采用降噪后文件计算！"));
        a.findViewById(R.id.rg_CalculateFileType1).performClick();

        select(a, R.id.spinner_AcquisitionType, 5);
        // Follow codes refused in turn: an empty code, a 10-character code, and a code in the same
        // module as P2.
        String[][] cases = {{"", "协同采集模式下,跟随采集测点不能为空！"}, {"2024050030", "跟随采集测点填写有误！"},
                {MOD + "09", "跟随采集测点不能与当前测点在同一采集模块下！"}};
        for (String[] k : cases) {
            type(a, R.id.edit_soundpoint_MainCode, k[0]);
            save.performClick();
            // Compares the latest toast exactly, because each case replaces the previous toast.
            assertEquals(k[1], ShadowToast.getTextOfLatestToast());
        }
        a.findViewById(R.id.Img_pointicon).performClick();
        // A denied permission must show a toast and start no gallery pick.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.showedToast("你拒绝了权限申请，无法打开相册！"));
        assertNull(pick(a));

        // After pending work runs, an unchanged ModifyDate shows that no save reached the server
        // (ReplacementServer.touch moves it forward on every point write), and P2 must have no
        // follow relation.
        shadowOf(a.getMainLooper()).idle();
        assertEquals(p.ModifyDate, point(P2).ModifyDate);
        assertTrue(serverList(server.follows, f -> f.ChildrenSoundPointCode.equals(P2)).isEmpty());
    }

    @Test
    public void levelOneUserSeesNoSaveImagesAreaOrReset() {
        ActivityController<MainActivity> main = pointList();
        // Level 1 is set after the list has loaded; edit() waits only for the MOD key to exist,
        // which this already satisfies.
        MyApplication.getInstance().p_userlevelMap.put(MOD, 1);   // as RecordListActivity keeps it for a level-1 user
        SoundPointEditActivity a = edit(longPressP2(main)).get();
        for (int id : new int[]{R.id.btn_soundpoint_u, R.id.laypoint_edit_image, R.id.laypoint_edit_par, R.id.ll_model_reset})
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
    }
}
