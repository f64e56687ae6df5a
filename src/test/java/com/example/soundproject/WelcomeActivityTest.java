/*
 * Tests WelcomeActivity under Robolectric. On a first run a CustomPrivacyDialog is shown: agreeing
 * starts MainActivity, finishes the welcome screen and clears the first-run flag, while
 * disagreeing just finishes it. The link in the dialog text opens the privacy policy screen. Later
 * runs show no dialog and start MainActivity after a short delay. A stored user is logged in on
 * start, and the server must hold the resulting token.
 */
package com.example.soundproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.example.soundproject.dialogs.CustomPrivacyDialog;
import com.example.soundproject.globals.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

public class WelcomeActivityTest extends AppTest {

    private static ActivityController<WelcomeActivity> start() {
        return Robolectric.buildActivity(WelcomeActivity.class).setup();
    }

    @Test
    public void firstRunAsksConsentThenLaterRunsGoStraightToMain() {
        WelcomeActivity first = start().get();
        // On a first run the dialog is already showing once setup() returns.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomPrivacyDialog && dialog.isShowing());
        dialog.findViewById(R.id.tv_agree).performClick();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());
        // Agreeing stores false under isFirstRun in the isFirstRun preferences; true is the
        // default when the key is absent, so a fresh install counts as a first run.
        assertFalse(first.getSharedPreferences("isFirstRun", 0).getBoolean("isFirstRun", true));

        // Reset so that a null latest dialog proves the second start showed none.
        ShadowDialog.reset();
        WelcomeActivity later = start().get();
        assertNull(ShadowDialog.getLatestDialog());
        // The second run starts MainActivity after a delay; one second of looper time is enough
        // for that start to run.
        shadowOf(later.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disagreeFinishesAndTheLinkOpensThePolicy() {
        WelcomeActivity welcome = start().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(R.id.tv_message);
        Spanned text = (Spanned) message.getText();
        // Robolectric does not route a tap to a span, so the first ClickableSpan in the message is
        // clicked directly.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(message);
        assertEquals(AppsettingPrivacymsgActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        dialog.findViewById(R.id.tv_disagree).performClick();
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void storedUserLogsInAndKeepsTheToken() {
        storeSeedUser();
        start();
        // Login runs in the background, so the test polls for the token and then checks that the
        // server maps it to a user.
        waitFor("login token", () -> MyApplication.getInstance().mInfoMap.get("token") != null);
        assertNotNull(server.tokens.get(MyApplication.getInstance().mInfoMap.get("token")));
    }
}
