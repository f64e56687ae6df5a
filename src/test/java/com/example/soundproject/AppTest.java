package com.example.soundproject;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.StrictMode;

import com.example.soundproject.database.SoundDevDBHelper;
import com.example.soundproject.database.UserDownDBHelper;
import com.example.soundproject.database.UserLogDBHelper;
import com.example.soundproject.entitys.SoundDevInfo;
import com.example.soundproject.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The host's part of every test: the replacement server, a fresh app, media info and a way to wait. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static ReplacementServer server;

    @BeforeClass
    public static void startServer() {
        server = ReplacementServer.start();
    }

    @Before
    public void freshApp() throws Exception {
        // DevCodeAccessActivity sets a process-wide penaltyDeath policy that would outlive its test
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        // the DB helpers are process singletons; Robolectric gives each test a new app and new files
        for (Class<?> c : new Class<?>[]{SoundDevDBHelper.class, UserDownDBHelper.class, UserLogDBHelper.class}) {
            Field f = c.getDeclaredField("mHelper");
            f.setAccessible(true);
            SQLiteOpenHelper old = (SQLiteOpenHelper) f.get(null);
            if (old != null) old.close();
            f.set(null, null);
        }
        server.failing.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void finishBackgroundWork() throws InterruptedException {
        // a task still running would hand its result to the next test's app
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads work meanwhile). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Stores the seed's level-2 user as the registered user of this device. */
    protected static SoundDevInfo storeSeedUser() {
        ReplacementServer.User u = server.users.get(0);
        SoundDevInfo info = new SoundDevInfo();
        info.devcode = u.DevCode;
        info.username = u.Name;
        info.phonenum = u.Phone;
        SoundDevDBHelper helper = SoundDevDBHelper.getInstance(RuntimeEnvironment.getApplication(), 1);
        helper.openWriteLink();
        helper.insert(info);
        return info;
    }
}
