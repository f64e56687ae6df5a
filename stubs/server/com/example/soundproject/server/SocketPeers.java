package com.example.soundproject.server;

import com.example.soundproject.entitys.GatherModule;
import com.example.soundproject.entitys.SoundPoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 替代服务器的两个 TCP 端口。帧格式：7位十进制总长度（含自身）+ 4字符类型 + 内容，每帧一次 write。
 * :5153 在线侦听：KA01 -> KS01 "00" + KS02（该测点最新录音的 PCM，按实时节奏 100ms 一块 8820 字节，循环）；
 *        设备离线（ConnectState 不是 "1"）-> KS01 "01"；KA02 记录标记。
 * :5353 模块调试：KM01 -> KC01，KM02 存音量 -> KC02，KM03 存 IP/网关/DNS -> KC03，KM04 -> KC04（I/O 值）；
 *        应答末尾加 CRC16/MODBUS（低字节在前）。
 */
final class SocketPeers {
    static final int CHUNK = 8820, CAP_MS = 600_000;

    static void start(ReplacementServer srv, InetAddress ip) throws IOException {
        listen(srv, new ServerSocket(5153, 50, ip), true);
        listen(srv, new ServerSocket(5353, 50, ip), false);
    }

    private static void listen(ReplacementServer srv, ServerSocket ss, boolean live) {
        daemon(() -> {
            while (true) {
                try {
                    Socket c = ss.accept();
                    daemon(() -> session(srv, c, live));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "replacement-socket");
        t.setDaemon(true);
        t.start();
    }

    /** 读帧；长度不符时（如手机号为 "null"）在 300ms 无新数据后把已收到的字节当作一帧 */
    private static void session(ReplacementServer srv, Socket c, boolean live) {
        boolean[] closed = {false};
        try (Socket s = c) {
            s.setSoTimeout(300);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buf = new byte[0], r = new byte[8192];
            while (true) {
                int n;
                try {
                    n = in.read(r);
                } catch (SocketTimeoutException e) {
                    if (buf.length > 11) handle(srv, buf, out, live, closed);
                    buf = new byte[0];
                    continue;
                }
                if (n < 0) break;
                byte[] b = Arrays.copyOf(buf, buf.length + n);
                System.arraycopy(r, 0, b, buf.length, n);
                buf = b;
                while (buf.length >= 11) {
                    int len;
                    try {
                        len = Integer.parseInt(new String(buf, 0, 7, StandardCharsets.US_ASCII));
                    } catch (NumberFormatException e) {
                        len = -1;
                    }
                    if (len < 11) {
                        buf = new byte[0];
                        break;
                    }
                    if (buf.length < len) break;
                    handle(srv, Arrays.copyOf(buf, len), out, live, closed);
                    buf = Arrays.copyOfRange(buf, len, buf.length);
                }
            }
        } catch (IOException ignored) {
        } finally {
            closed[0] = true;
        }
    }

    private static void handle(ReplacementServer srv, byte[] f, OutputStream out, boolean live, boolean[] closed) throws IOException {
        String type = new String(f, 7, 4, StandardCharsets.US_ASCII);
        if (live) {
            String t = new String(f, 11, f.length - 11, StandardCharsets.UTF_8);
            if (type.equals("KA01") && t.length() >= 11) {
                String code = t.substring(t.length() - 11);
                ReplacementServer.Rec rec = null;
                synchronized (srv) {
                    SoundPoint p = srv.point(code);
                    if (p != null && "1".equals(p.ConnectState) && !srv.recsOf(code, null).isEmpty())
                        rec = srv.recsOf(code, null).get(0);
                }
                if (rec == null) {
                    send(out, "KS01", "01".getBytes(StandardCharsets.US_ASCII), false);
                    return;
                }
                send(out, "KS01", "00".getBytes(StandardCharsets.US_ASCII), false);
                short[] smp = rec.samples(true);
                byte[] pcm = Wav.pcm(smp, 0, smp.length);
                daemon(() -> stream(out, pcm, closed));
            } else if (type.equals("KA02") && t.length() >= 13) {
                ReplacementServer.Mark m = new ReplacementServer.Mark();
                m.Mark = t.substring(t.length() - 2);
                m.SoundPointCode = t.substring(t.length() - 13, t.length() - 2);
                m.Phone = t.substring(0, t.length() - 13);
                m.MarkTime = ReplacementServer.now();
                synchronized (srv) {
                    srv.marks.add(m);
                }
            }
            return;
        }
        if (f.length < 20) return;
        String mod = new String(f, 11, 9, StandardCharsets.US_ASCII);
        ByteBuffer reply;
        synchronized (srv) {
            GatherModule m = srv.module(mod);
            if (type.equals("KM01")) {
                boolean on = m != null && "1".equals(m.ConnectState), gather = on && "1".equals(m.IsEnable);
                reply = ByteBuffer.allocate(12).put(mod.getBytes(StandardCharsets.US_ASCII))
                        .put((byte) (on ? '1' : '0')).put((byte) (gather ? '1' : '0')).put((byte) '0');
            } else if (m == null) {
                return;
            } else if (type.equals("KM02") && f.length >= 22) {
                m.Volume = ByteBuffer.wrap(f, 20, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
                m.ModifyDate = ReplacementServer.now();
                reply = ByteBuffer.allocate(9).put(mod.getBytes(StandardCharsets.US_ASCII));
            } else if (type.equals("KM03") && f.length >= 38) {
                m.CilentIP = ip(f, 20);
                m.ClientGateWay = ip(f, 30);
                m.ClientDns = ip(f, 34);
                m.ModifyDate = ReplacementServer.now();
                reply = ByteBuffer.allocate(9).put(mod.getBytes(StandardCharsets.US_ASCII));
            } else if (type.equals("KM04")) {
                ReplacementServer.Io io = srv.io.get(mod);
                double[] t = io == null ? new double[0] : io.temps, a = io == null ? new double[0] : io.analog;
                int[] sw = io == null ? new int[0] : io.switches;
                reply = ByteBuffer.allocate(9 + 12 + 8 * (t.length + a.length) + sw.length).order(ByteOrder.LITTLE_ENDIAN);
                reply.put(mod.getBytes(StandardCharsets.US_ASCII)).putInt(t.length).putInt(a.length).putInt(sw.length);
                for (double d : t) reply.putDouble(d);
                for (double d : a) reply.putDouble(d);
                for (int x : sw) reply.put((byte) (x == 0 ? 0 : 1));
            } else {
                return;
            }
        }
        send(out, "KC" + type.substring(2), reply.array(), true);
    }

    private static String ip(byte[] f, int at) {
        return (f[at] & 0xFF) + "." + (f[at + 1] & 0xFF) + "." + (f[at + 2] & 0xFF) + "." + (f[at + 3] & 0xFF);
    }

    /** 按实时节奏发送 PCM（循环），直到连接关闭、写失败或 600 秒 */
    private static void stream(OutputStream out, byte[] pcm, boolean[] closed) {
        long t0 = System.currentTimeMillis();
        try {
            Thread.sleep(300);
            for (int i = 0, off = 0; !closed[0] && i * 100L < CAP_MS; i++, off = (off + CHUNK) % pcm.length) {
                byte[] c = new byte[CHUNK];
                for (int k = 0; k < CHUNK; k++) c[k] = pcm[(off + k) % pcm.length];
                send(out, "KS02", c, false);
                long wait = t0 + 300 + (i + 1) * 100L - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    /** 一帧一次 write；crc 为真时末尾加 CRC16/MODBUS（低字节在前） */
    static void send(OutputStream out, String type, byte[] payload, boolean crc) throws IOException {
        int len = 11 + payload.length + (crc ? 2 : 0);
        byte[] f = new byte[len];
        System.arraycopy(String.format("%07d%s", len, type).getBytes(StandardCharsets.US_ASCII), 0, f, 0, 11);
        System.arraycopy(payload, 0, f, 11, payload.length);
        if (crc) {
            int v = crc16(f, len - 2);
            f[len - 2] = (byte) v;
            f[len - 1] = (byte) (v >>> 8);
        }
        synchronized (out) {
            out.write(f);
            out.flush();
        }
    }

    static int crc16(byte[] b, int n) {
        int crc = 0xFFFF;
        for (int i = 0; i < n; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }
}
