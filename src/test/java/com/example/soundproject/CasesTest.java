/*
 * Robolectric test that opens the cases tab, picks the second case from the list the test server
 * fills and checks the case page. It covers the page title, the clip names, the image loaded from
 * the server, and play, pause, replay and the position text of both clips. Clips last 3000 ms
 * because AppTest gives every media source that length. Playback state is read from the page's
 * private player by reflection.
 */
package com.example.soundproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.soundproject.commons.Player;
import com.example.soundproject.entitys.LisenCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

public class CasesTest extends AppTest {

    private static Player player(CasesPageActivity page) throws Exception {
        Field f = CasesPageActivity.class.getDeclaredField("mPlayer");
        f.setAccessible(true);
        return (Player) f.get(page);
    }

    /**
     * Returns the colour of the centre pixel, or 0 while no bitmap is set, so waitFor keeps
     * polling until the server image has loaded.
     */
    private static int centre(ImageView v) {
        if (!(v.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static String time(CasesPageActivity page) {
        return ((TextView) page.findViewById(R.id.tv_soundseek)).getText().toString();
    }

    /**
     * Clicks a play/pause button and waits until the player exists and its playing state matches
     * the expected one.
     */
    private static void play(CasesPageActivity page, int button, boolean playing) throws Exception {
        page.findViewById(button).performClick();
        waitFor(playing ? "playing" : "paused", () -> {
            try {
                return player(page).mediaPlayer != null && player(page).mediaPlayer.isPlaying() == playing;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void caseListOpensThePageWhoseClipsPlayAndPause() throws Exception {
        MainActivity main = MainScreenTest.launch().get();
        main.findViewById(R.id.tv_tab_cases).performClick();
        ListView list = main.findViewById(R.id.lv_cases);
        // Waits for the adapter and for one row per case on the server.
        waitFor("cases", () -> list.getAdapter() != null && list.getChildCount() == server.cases.size());
        LisenCase c = server.cases.get(1);
        assertEquals(c.LiSenCaseName, ((TextView) list.getChildAt(1).findViewById(R.id.tv_cases)).getText().toString());
        // Clicks row 1, the second case, which should start CasesPageActivity.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CasesPageActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<CasesPageActivity> pc = Robolectric.buildActivity(CasesPageActivity.class, intent).setup();
        CasesPageActivity page = pc.get();
        assertEquals(c.LiSenCaseName, ((TextView) page.findViewById(R.id.tv_application_cases_title)).getText().toString());
        assertEquals(c.CaseFileName1, ((TextView) page.findViewById(R.id.tv_audio1)).getText().toString());
        assertEquals(c.CaseFileName2, ((TextView) page.findViewById(R.id.tv_audio2)).getText().toString());
        ImageView detail = page.findViewById(R.id.img_cases_detail);
        waitFor("case image from the server", () -> centre(detail) == 0xFFCD853F);

        play(page, R.id.img_case_play1, true);
        assertTrue(player(page).mediaurl.endsWith("/LisenCaseFiles/" + c.LiSenCaseID + "/" + c.CaseSoundFile1));
        // Advancing the looper clock 1200 ms moves the shadow player to 1 s of 3 s, which shows as
        // 00:01/00:03.
        shadowOf(page.getMainLooper()).idleFor(1200, TimeUnit.MILLISECONDS);
        assertEquals("00:01/00:03", time(page));
        play(page, R.id.img_case_play1, false);
        shadowOf(page.getMainLooper()).idleFor(1200, TimeUnit.MILLISECONDS);
        // While paused, the same 1200 ms leaves the position unchanged.
        assertEquals("00:01/00:03", time(page));
        play(page, R.id.img_case_play2, true);
        assertTrue(player(page).mediaurl.endsWith("/LisenCaseFiles/" + c.LiSenCaseID + "/" + c.CaseSoundFile2));
        // 3100 ms passes the 3000 ms length, so the clip completes: the full time is shown and the
        // player has stopped.
        shadowOf(page.getMainLooper()).idleFor(3100, TimeUnit.MILLISECONDS);
        assertEquals("00:03/00:03", time(page));
        assertFalse(player(page).mediaPlayer.isPlaying());
        play(page, R.id.img_case_play2, true);   // 播完后再点从头播放
        pc.pause().stop().start().resume();   // 从后台回来，正在播的仍能暂停
        play(page, R.id.img_case_play2, false);
    }
}
