/*
 * Tests the downloads screen against recordings served by the replacement server. The download
 * helper copies recordings into the app's files directory and writes one database row for each.
 * The first test opens the list and checks that rows come newest first. It then opens the playback
 * page from a row and drives play, pause, seek and the previous and next buttons. The second test
 * long-presses a row, then cancels or confirms the delete dialog. The player behind the playback
 * page is reached by reflection, and Robolectric shadows report started activities, toasts,
 * dialogs and the player's data source.
 */
package com.example.soundproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.soundproject.SoundSockets.MessageTransmit;
import com.example.soundproject.commons.Player;
import com.example.soundproject.database.UserDownDBHelper;
import com.example.soundproject.entitys.UserDown;
import com.example.soundproject.server.ReplacementServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;

/** 我的下载：列表（新的在前）、播放页（播放/暂停/拖动/上一个/下一个）、长按删除 */
public class DownloadsTest extends AppTest {

    /** 像播放页的下载那样：把服务器上的录音存进 files 目录并记一行 */
    private static String[] download(int count) throws Exception {
        // The same helper instance is reached again later through getInstance(list, 1). Its write
        // link is opened once, before any insert.
        UserDownDBHelper helper = UserDownDBHelper.getInstance(RuntimeEnvironment.getApplication(), 1);
        helper.openWriteLink();
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            // Recordings are taken from the end of the server's list backwards. With five
            // recordings and count 2, i=0 takes index 4 and i=1 takes index 3. A count larger than
            // the list makes get throw.
            ReplacementServer.Rec r = server.recordings.get(server.recordings.size() - 1 - i);
            File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), r.SoundFileName);
            // The file is fetched over HTTP from the socket host plus the recording's source path.
            // Files.copy without REPLACE_EXISTING throws if a file of that name is already in the
            // files directory.
            try (InputStream in = new URL("http://" + MessageTransmit.SOCKET_IP + r.SoundFileSrc).openStream()) {
                Files.copy(in, f.toPath());
            }
            UserDown d = new UserDown();
            d.UserDownID = UUID.randomUUID().toString();
            d.UserPhone = "13800138000";
            // names keeps download order, so names[count - 1] is the last file downloaded.
            d.FileName = names[i] = r.SoundFileName;
            d.FilePath = f.getPath();
            // DownTime rises with i, so later downloads sort as newer. The day is a single
            // appended digit, so the times stay well-formed and ordered only while count is at
            // most 9.
            d.DownTime = "2024-06-0" + (i + 1) + " 10:00:00";
            helper.insert(d);
        }
        return names;   // 按下载先后
    }

    private static String title(TextView v) {
        return v.getText().toString();
    }

    /**
     * Reads the activity's private mPlayer field and returns the MediaPlayer it wraps, so tests
     * can check playing state and position directly.
     */
    private static MediaPlayer player(AppsettingPlaypageActivity a) throws Exception {
        Field f = AppsettingPlaypageActivity.class.getDeclaredField("mPlayer");
        f.setAccessible(true);
        return ((Player) f.get(a)).mediaPlayer;
    }

    private static String source(AppsettingPlaypageActivity a) throws Exception {
        // Robolectric's shadow remembers the data source given to the player. Comparing it with
        // DataSource.toDataSource of a path tells which file is loaded.
        return shadowOf(player(a)).getDataSource().toString();
    }

    @Test
    public void listNewestFirstPlaysAndStepsThroughTheFiles() throws Exception {
        String[] names = download(2);
        String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/";
        AppsettingDownloadActivity list = Robolectric.setupActivity(AppsettingDownloadActivity.class);
        ListView lv = list.findViewById(R.id.list);
        assertEquals(2, lv.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            TextView name = lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_down_name);
            // Two downloads in newest-first order put names[1] in row 0 and names[0] in row 1,
            // hence names[1 - i].
            assertEquals(names[1 - i], title(name));
        }

        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(AppsettingPlaypageActivity.class.getName(), open.getComponent().getClassName());
        // Building the playback activity from the started intent carries over whatever extras the
        // list put in it.
        ActivityController<AppsettingPlaypageActivity> pc = Robolectric.buildActivity(AppsettingPlaypageActivity.class, open).setup();
        AppsettingPlaypageActivity a = pc.get();
        TextView t = a.findViewById(R.id.text_audio_title);
        assertEquals(names[1], title(t));

        // One button toggles playback: the first click starts, the second pauses and the third
        // resumes. The start is awaited before the data source is checked.
        a.findViewById(R.id.audio_normal_stop).performClick();
        waitFor("playing", () -> {
            try {
                return player(a).isPlaying();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(DataSource.toDataSource(dir + names[1]).toString(), source(a));
        assertTrue(a.visualizerManager.running);
        a.findViewById(R.id.audio_normal_stop).performClick();
        assertFalse(player(a).isPlaying());
        assertFalse(a.visualizerManager.running);
        a.findViewById(R.id.audio_normal_stop).performClick();
        assertTrue(player(a).isPlaying());
        SeekBar seek = a.findViewById(R.id.audio_seek_bar);
        // After the stop-tracking callback, the main looper is idled so the posted seek runs
        // before the position is read. Progress 50 must land on 1500 ms.
        seek.setProgress(50);
        a.onStopTrackingTouch(seek);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, player(a).getCurrentPosition());

        pc.pause().resume();   // 如启动时的授权对话框：暂停后不经 onStop 又回来
        // 列表里下一个是更早下载的那个
        a.findViewById(R.id.audio_normal_next).performClick();
        assertEquals(names[0], title(t));
        assertEquals(DataSource.toDataSource(dir + names[0]).toString(), source(a));
        assertEquals("这是最后一个音频文件！", ShadowToast.getTextOfLatestToast());
        assertFalse(a.findViewById(R.id.audio_normal_next).isEnabled());
        assertTrue(a.findViewById(R.id.audio_normal_previous).isEnabled());
        // 只有两个文件：回到第一个后，下一个要重新可点
        a.findViewById(R.id.audio_normal_previous).performClick();
        assertEquals(names[1], title(t));
        assertEquals(DataSource.toDataSource(dir + names[1]).toString(), source(a));
        assertEquals("这是第一个音频文件！", ShadowToast.getTextOfLatestToast());
        assertFalse(a.findViewById(R.id.audio_normal_previous).isEnabled());
        assertTrue(a.findViewById(R.id.audio_normal_next).isEnabled());
    }

    @Test
    public void longPressDeletesOnlyAfterConfirming() throws Exception {
        String[] names = download(3);
        AppsettingDownloadActivity list = Robolectric.setupActivity(AppsettingDownloadActivity.class);
        ListView lv = list.findViewById(R.id.list);
        // The listener is called directly with position 0, which holds the newest of three
        // downloads, names[2].
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("是否删除" + names[2] + "?", ((TextView) d.findViewById(R.id.tv_d_message)).getText().toString());
        d.findViewById(R.id.tv_d_cancel).performClick();
        assertFalse(d.isShowing());
        UserDownDBHelper helper = UserDownDBHelper.getInstance(list, 1);
        // query takes a where clause, and "1=1" matches every row. Cancelling therefore left all
        // three rows in place.
        assertEquals(3, helper.query("1=1").size());

        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        // Confirming removes the row from both the adapter and the database, leaving two of each.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_d_confirm).performClick();
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals(0, helper.query("FileName='" + names[2] + "'").size());
        assertEquals(2, helper.query("1=1").size());
    }
}
