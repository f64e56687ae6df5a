/*
 * Tests live listening on one sound point. The listening activity is opened from the record list,
 * its socket connects in the background, and the main looper is advanced so the timed ticks send
 * requests and update the state text. One test checks that playback writes the point's newest
 * recording, without the 44-byte WAV header, into test.pcm, and that a long press sends exactly
 * one mark. Other tests check the message for an offline point and that audio comes again after
 * leaving and returning. The last test feeds MessageTransmit's receive thread, through reflection,
 * a stream cut into three uneven pieces and checks that the frame bodies reach its output joined
 * and in order.
 */
package com.example.soundproject;

import static com.example.soundproject.RecordListTest.CODE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.example.soundproject.SoundSockets.MessageTransmit;
import com.example.soundproject.server.ReplacementServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

public class OnlineListenTest extends AppTest {

    /** Opens live listening from the point list's menu; the second tick (after 4 s) sends KA01. */
    private static OnlineListenActivity listen(int row) throws InterruptedException {
        RecordListActivity list = RecordListTest.openList(row);
        list.findViewById(R.id.iv_menu_lisen).performClick();
        OnlineListenActivity a = Robolectric.buildActivity(OnlineListenActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        Thread.sleep(300);            // the socket connects in the background
        RecordListTest.idle(4000);
        return a;
    }

    @Test
    public void listensToThePointAndMarksItOnce() throws Exception {
        OnlineListenActivity a = listen(0);
        TextView state = a.findViewById(R.id.txt_online_state), secs = a.findViewById(R.id.txt_online_playtime);
        assertEquals("1号循环水泵", ((TextView) a.findViewById(R.id.txt_online_title)).getText().toString());
        // The connected text appears once audio frames arrive. Two further seconds of ticks must
        // switch it to the transmitting state, with the mark buttons enabled.
        waitFor("audio frames", () -> "已连接到远程采集模块...".equals(state.getText().toString()));
        RecordListTest.idle(2000);
        assertEquals("数据传输中...", state.getText().toString());
        assertTrue(a.findViewById(R.id.btn_normal).isEnabled());

        a.findViewById(R.id.btn_startaduio).performClick();
        waitFor("one second played", () -> "1秒".equals(secs.getText().toString()));
        // what arrived in test.pcm is the point's newest recording
        ReplacementServer.Rec r = RecordListTest.recs().get(0);
        byte[] wav;
        try (InputStream in = new URL("http://" + MessageTransmit.SOCKET_IP + r.SoundFileSrc).openStream()) {
            wav = readAll(in);
        }
        // test.pcm lies in the activity's files directory. Once one second has played it must hold
        // at least 88200 bytes.
        byte[] pcm = Files.readAllBytes(new File(a.getFilesDir(), "test.pcm").toPath());
        assertTrue(pcm.length >= 88200);
        // The PCM must equal the recording from byte 44 on, meaning the WAV file without its
        // canonical header.
        assertArrayEquals(Arrays.copyOfRange(wav, 44, 44 + 88200), Arrays.copyOf(pcm, 88200));

        // a long press marks the sound once: the three buttons are then off
        int marks = server.marks.size();
        a.findViewById(R.id.btn_normal).performLongClick();
        assertEquals("您已经将当前侦听声音标记为正常声！", ShadowToast.getTextOfLatestToast());
        for (int id : new int[]{R.id.btn_normal, R.id.btn_error, R.id.btn_bad}) assertFalse(a.findViewById(id).isEnabled());
        // The mark reaches the server asynchronously, so the list size is awaited.
        waitFor("mark on the server", () -> server.marks.size() > marks);
        ReplacementServer.Mark m = server.marks.get(server.marks.size() - 1);
        // The three fields are joined with "|" so that one assertion reports any mismatch. A
        // normal mark is sent as "00".
        assertEquals(server.users.get(0).Phone + "|" + CODE + "|00", m.Phone + "|" + m.SoundPointCode + "|" + m.Mark);

        // Pressing start while playing ends the listening. Pressing again then finishes the
        // activity, and the server must still hold only the one mark.
        a.findViewById(R.id.btn_startaduio).performClick();
        assertEquals("侦听已结束", state.getText().toString());
        a.findViewById(R.id.btn_startaduio).performClick();
        assertTrue(a.isFinishing());
        assertEquals(marks + 1, server.marks.size());
    }

    @Test
    public void offlinePointIsReportedAsNotConnected() throws Exception {
        // Row 1 of the record list is a point that the server reports as not connected.
        TextView state = listen(1).findViewById(R.id.txt_online_state);
        waitFor("KS01 01", () -> "该设备尚未连接到服务器，无法进行在线侦听...".equals(state.getText().toString()));
    }

    /** Leaving the screen (home) stops the transmit; on return it connects again and the audio plays. */
    @Test
    public void listensAgainAfterLeavingAndReturning() throws Exception {
        RecordListActivity list = RecordListTest.openList(0);
        list.findViewById(R.id.iv_menu_lisen).performClick();
        ActivityController<OnlineListenActivity> c = Robolectric.buildActivity(OnlineListenActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        TextView state = c.get().findViewById(R.id.txt_online_state), secs = c.get().findViewById(R.id.txt_online_playtime);
        for (int round = 0; round < 2; round++) {
            // The second round goes through stop and restart, so listening must reconnect and
            // stream again.
            if (round == 1) c.pause().stop().restart().start().resume();
            Thread.sleep(300);        // the socket connects in the background
            RecordListTest.idle(4000);
            waitFor("audio frames", () -> "已连接到远程采集模块...".equals(state.getText().toString()));
            RecordListTest.idle(2000);
            assertEquals("数据传输中...", state.getText().toString());
        }
        c.get().findViewById(R.id.btn_startaduio).performClick();
        waitFor("one second played", () -> "1秒".equals(secs.getText().toString()));
        c.pause().stop();             // ends the playback task before the next test
    }

    /** Replies that TCP splits anywhere (inside a body, inside the 7-digit length) are joined back into frames. */
    @Test
    public void receiverJoinsRepliesThatArriveSplit() throws Exception {
        // Frames of 100, 50 and 30 audio bytes are 111, 61 and 41 bytes long, 213 in all. cut1 =
        // 20 falls inside the first body. cut2 = 111 + 61 + 4 = 176 falls four digits into the
        // third frame's length field.
        byte[] f1 = frame(100, 1), f2 = frame(50, 2), f3 = frame(30, 3), all = concat(f1, f2, f3);
        int cut1 = 20, cut2 = f1.length + f2.length + 4;
        byte[][] pieces = {Arrays.copyOf(all, cut1), Arrays.copyOfRange(all, cut1, cut2), Arrays.copyOfRange(all, cut2, all.length)};
        MessageTransmit t = new MessageTransmit();
        t.TelType = 1;                // no listening screen here
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The receive thread writes frame bodies to dos, and out collects them for the final
        // comparison.
        t.dos = new DataOutputStream(out);
        // as run() does after connecting: the reader over the socket, then the receive thread
        field("mReader").set(t, new DataInputStream(new InputStream() {
            int next;

            @Override
            public int read() {
                // Single-byte reads are refused, so the receiver must read in blocks.
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                // Each block read hands over one whole piece, whatever len asks for. After the
                // third piece it returns -1 so the receive loop ends.
                if (next == pieces.length) return -1;
                byte[] p = pieces[next++];
                System.arraycopy(p, 0, b, off, p.length);
                return p.length;
            }
        }));
        // The thread object already exists in MessageTransmit but is started here. join waits at
        // most five seconds.
        Thread recv = (Thread) field("soundrecvthread").get(t);
        recv.start();
        recv.join(5000);
        // The expected output is each frame without its 11-byte header, in arrival order.
        assertArrayEquals(concat(Arrays.copyOfRange(f1, 11, f1.length), Arrays.copyOfRange(f2, 11, f2.length),
                Arrays.copyOfRange(f3, 11, f3.length)), out.toByteArray());
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = MessageTransmit.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A KS02 frame: 7-digit total length, type, then n bytes of audio. */
    private static byte[] frame(int n, int seed) {
        // The 11-byte header is a 7-digit total length, which counts the header, followed by the
        // 4-character type. For n = 100 the length field reads 0000111.
        byte[] f = new byte[11 + n];
        System.arraycopy(String.format("%07dKS02", f.length).getBytes(), 0, f, 0, 11);
        // Body bytes follow seed * 37 + i, wrapped to a byte, so each frame's body differs from
        // the others.
        for (int i = 0; i < n; i++) f[11 + i] = (byte) (seed * 37 + i);
        return f;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // Copies until read returns -1 or 0.
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        return o.toByteArray();
    }
}
