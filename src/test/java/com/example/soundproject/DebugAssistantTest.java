/*
 * Robolectric tests for the module debug screens against the shared test server. They cover a
 * module number query that accepts only nine digits, and ModStateActivity loading module and point
 * settings over HTTP. They also cover the socket exchanges for status, volume, IP and I/O values,
 * saving channel settings, local input checks and how the status poll behaves across lifecycle
 * changes. A CRC check and HttpRequestUtil's empty result on failure are tested too. Tests that
 * change server objects restore them in finally, because the server is started once for the whole
 * class.
 */
package com.example.soundproject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.soundproject.commons.CRC16Modbus;
import com.example.soundproject.entitys.GatherModule;
import com.example.soundproject.entitys.SoundPoint;
import com.example.soundproject.http.HttpRequestUtil;
import com.example.soundproject.http.tool.HttpReqData;
import com.example.soundproject.SoundSockets.MessageTransmit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** 调试助手：模块编号 → ModStateActivity（HTTP 取模块与测点，5353 端口 KM01..KM04，测点设置保存） */
public class DebugAssistantTest extends AppTest {

    /**
     * Reads a private field declared on the object's own class, not on its superclasses.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Finds a point in the server's seed data by its code and fails the test when it is absent.
     */
    private static SoundPoint point(String code) {
        for (SoundPoint p : server.points) if (p.SoundPointCode.equals(code)) return p;
        throw new AssertionError(code);
    }

    /**
     * Assumes the view's background is a ColorDrawable; any other background throws
     * ClassCastException.
     */
    private static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void moduleStateVolumeIpIoAndPointSettings() throws Exception {
        AppsettingDebuggingActivity query = Robolectric.setupActivity(AppsettingDebuggingActivity.class);
        EditText no = query.findViewById(R.id.edit_ModuleNo);
        // Eight digits are refused with a toast, and nothing is started.
        no.setText("20240500");
        query.findViewById(R.id.btn_modquery).performClick();
        assertEquals("请输入9位的采集模块编号", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(query).getNextStartedActivity());
        no.setText("202405001");
        query.findViewById(R.id.btn_modquery).performClick();
        Intent next = shadowOf(query).getNextStartedActivity();
        assertEquals(ModStateActivity.class.getName(), next.getComponent().getClassName());

        // The server's first module is taken to be 202405001; its channel points carry that number
        // plus 01 and 02.
        GatherModule m = server.modules.get(0);
        SoundPoint p1 = point("20240500101"), p2 = point("20240500102");
        // The original values are saved because the activity changes these same server objects,
        // and finally puts them back for later tests.
        int volume = m.Volume, health2 = p2.HealthValue, health1 = p1.HealthValue;
        String ip = m.CilentIP, gw = m.ClientGateWay, dns = m.ClientDns, enable2 = p2.IsEnable, show2 = p2.IsHealthShow;
        // setup() drives the activity through create, start and resume.
        ActivityController<ModStateActivity> c = Robolectric.buildActivity(ModStateActivity.class, next).setup();
        ModStateActivity a = c.get();
        try {
            assertEquals("采集模块编号：202405001", text(a.getWindow().getDecorView(), R.id.tv_ModuleNotitle));
            EditText vol = a.findViewById(R.id.edit_volumn), h1 = a.findViewById(R.id.edit_pinot1_health),
                    h2 = a.findViewById(R.id.edit_pinot2_health);
            // Waits until the HTTP replies have filled the volume and channel 2 health fields.
            waitFor("module and points", () -> vol.length() > 0 && h2.length() > 0);
            assertEquals(String.valueOf(volume), vol.getText().toString());
            assertEquals(ip, ((EditText) a.findViewById(R.id.edit_clientIP)).getText().toString());
            assertEquals(String.valueOf(health1), h1.getText().toString());
            assertEquals(String.valueOf(health2), h2.getText().toString());
            assertTrue(((RadioButton) a.findViewById(R.id.rb_point1EnableT)).isChecked());

            // KM01 一秒后发出：两盏灯变绿
            Object transmit = field(a, "mTransmit");
            // Polls the private mWriter field of mTransmit until it is set, before any socket
            // step.
            waitFor("debug socket", () -> {
                try {
                    return field(transmit, "mWriter") != null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            View conn = a.findViewById(R.id.v_connectstate), gather = a.findViewById(R.id.v_gatherstate);
            // Advancing the main looper by one second lets the delayed send fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Both status views must turn this green; color() compares it with their
            // ColorDrawable.
            int green = Color.rgb(40, 220, 150);
            waitFor("KC01 green lights", () -> color(conn) == green && color(gather) == green);

            // KM04：I/O 值
            a.findViewById(R.id.btn_getdata).performClick();
            // The label prefix is four characters long, so a longer text means values have
            // arrived.
            waitFor("KC04", () -> text(conn.getRootView(), R.id.tv_booldesc).length() > 4);
            assertEquals("温度：通道1：36.5    通道2：41.0    ", text(conn.getRootView(), R.id.tv_tempdesc));
            assertEquals("模拟量：4.2,", text(conn.getRootView(), R.id.tv_analogdesc));
            assertEquals("开关量：true,false,", text(conn.getRootView(), R.id.tv_booldesc));

            // KM02 音量，KM03 IP（格式不对先被拒绝）
            vol.setText("65");
            a.findViewById(R.id.btn_volset).performClick();
            waitFor("KC02", () -> "处理完成！".equals(text(conn.getRootView(), R.id.tv_setresult)));
            // After the reply, the server's module object itself holds the new volume.
            assertEquals(65, m.Volume);
            EditText cip = a.findViewById(R.id.edit_clientIP);
            // With only three parts, the IP is refused locally with a toast before anything is
            // sent, so no wait is needed.
            cip.setText("192.168.1");
            a.findViewById(R.id.btn_IPset).performClick();
            assertEquals("IP设置填写有误！", ShadowToast.getTextOfLatestToast());
            cip.setText("192.168.3.150");
            ((EditText) a.findViewById(R.id.edit_clientGateWay)).setText("192.168.3.1");
            ((EditText) a.findViewById(R.id.edit_clientDNS)).setText("223.5.5.5");
            // All three addresses are valid now, so the settings go out and the server object is
            // updated.
            a.findViewById(R.id.btn_IPset).performClick();
            waitFor("KC03", () -> "IP处理完成！".equals(text(conn.getRootView(), R.id.tv_setipresult)));
            assertEquals("192.168.3.150", m.CilentIP);
            assertEquals("192.168.3.1", m.ClientGateWay);
            assertEquals("223.5.5.5", m.ClientDns);

            // 保存通道设置：通道1健康值非整数被服务器拒绝，通道2保存
            h1.setText("九十");
            h2.setText("66");
            ((RadioButton) a.findViewById(R.id.rb_point2EnableF)).setChecked(true);
            ((RadioButton) a.findViewById(R.id.rb_point2HealthF)).setChecked(true);
            a.findViewById(R.id.btn_pointsetsave).performClick();
            // showedToast checks every toast shown so far, so both answers are found in either
            // order.
            waitFor("both answers", () -> ShadowToast.showedToast("配置成功！")
                    && ShadowToast.showedToast("配置失败：健康值必须为整数"));
            assertEquals(66, p2.HealthValue);
            // Unchecked radio buttons are saved as "0" for both enable and health display.
            assertEquals("0", p2.IsEnable);
            assertEquals("0", p2.IsHealthShow);
            // Channel 1 keeps its original health value after the refusal.
            assertEquals(health1, p1.HealthValue);
        } finally {
            // Closes the activity before putting the server values back.
            c.pause().stop().destroy();
            m.Volume = volume;
            m.CilentIP = ip;
            m.ClientGateWay = gw;
            m.ClientDns = dns;
            p2.HealthValue = health2;
            p2.IsEnable = enable2;
            p2.IsHealthShow = show2;
        }
    }

    /**
     * Opens ModStateActivity directly with the moduleNo extra, skipping the query screen.
     */
    private static ActivityController<ModStateActivity> modState() {
        return Robolectric.buildActivity(ModStateActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ModStateActivity.class).putExtra("moduleNo", "202405001")).setup();
    }

    @Test
    public void volumeOrIpThatIsNoNumberIsRefused() {
        ActivityController<ModStateActivity> c = modState();
        ModStateActivity a = c.get();
        try {
            ((EditText) a.findViewById(R.id.edit_volumn)).setText("");
            // An empty volume is refused with a toast at once.
            a.findViewById(R.id.btn_volset).performClick();
            assertEquals("音量设置填写有误！", ShadowToast.getTextOfLatestToast());
            ((EditText) a.findViewById(R.id.edit_clientIP)).setText("192.168.3.x");
            ((EditText) a.findViewById(R.id.edit_clientGateWay)).setText("192.168.3.1");
            ((EditText) a.findViewById(R.id.edit_clientDNS)).setText("223.5.5.5");
            // A non-numeric part in the IP is refused the same way, even when the gateway and DNS
            // are valid.
            a.findViewById(R.id.btn_IPset).performClick();
            assertEquals("IP设置填写有误！", ShadowToast.getTextOfLatestToast());
        } finally {
            c.pause().stop().destroy();
        }
    }

    /** 离开时停止状态查询，返回后重新连上模块且只有一条查询链 */
    @Test
    public void leavingAndReturningKeepsOnePollAndTheModuleTalking() throws Exception {
        ActivityController<ModStateActivity> c = modState();
        ModStateActivity a = c.get();
        try {
            Handler poll = (Handler) field(a, "myhandler");
            c.pause().stop();
            // After pause and stop, no message with what 0 or 1 may remain queued on the
            // activity's handler.
            assertFalse(poll.hasMessages(0) || poll.hasMessages(1));
            // Returning, then pausing and resuming again, must not start a second poll chain.
            c.restart().resume().pause().resume();
            // Fetched again after returning, so the wait uses the object present now.
            Object transmit = field(a, "mTransmit");
            waitFor("debug socket again", () -> {
                try {
                    return field(transmit, "mWriter") != null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            a.findViewById(R.id.btn_getdata).performClick();
            waitFor("KC04 after return", () -> text(a.getWindow().getDecorView(), R.id.tv_booldesc).length() > 4);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Takes a snapshot of the poll counter after one more second.
            int polls = (int) field(a, "timecount");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // The counter must grow by exactly one over these three seconds.
            assertEquals(polls + 1, (int) field(a, "timecount"));
        } finally {
            c.pause().stop().destroy();
        }
    }

    @Test
    public void crcOfAKnownModbusFrameLowByteFirst() {
        CRC16Modbus crc = new CRC16Modbus();
        // The frame 01 03 00 00 00 0A gives the CRC 0xCDC5, which getCrcBytes returns low byte
        // first as C5 CD.
        for (byte b : new byte[]{0x01, 0x03, 0x00, 0x00, 0x00, 0x0A}) crc.update(b);
        assertEquals(0xCDC5, crc.getValue());
        assertArrayEquals(new byte[]{(byte) 0xC5, (byte) 0xCD}, crc.getCrcBytes());
    }

    @Test
    public void httpFailureGivesEmptyContent() {
        // Port 1 refuses the connection, and the resulting exception yields empty content.
        HttpReqData refused = new HttpReqData("http://" + MessageTransmit.SOCKET_IP + ":1/api/x");
        assertEquals("", HttpRequestUtil.postData(refused).content);
        // 服务器解析不了测点列表的请求体时回 500（带 JSON 说明），内容仍为空
        HttpReqData bad = new HttpReqData("http://" + MessageTransmit.SOCKET_IP + ":5033/api/SoundPoint/GetSoundPoints");
        // isSuccessful is false for any non-2xx reply, so the JSON explanation in the body is
        // discarded.
        bad.params.append("[{}]");
        assertEquals("", HttpRequestUtil.postData_json(bad).content);
    }
}
