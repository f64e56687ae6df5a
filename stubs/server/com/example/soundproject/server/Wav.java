package com.example.soundproject.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** 替代服务器用：生成测试音（16位单声道44.1kHz）、纯色PNG占位图，并从样本计算幅值和频段能量。 */
final class Wav {
    static final int RATE = 44100;

    /** 正弦音，音量随时间从40%升到100%（每秒幅值不同）；noiseSeed!=0 时叠加轻微噪声（原始文件），为0时无噪声（降噪文件） */
    static short[] tone(double freq, double amp, double seconds, long noiseSeed) {
        int n = (int) (RATE * seconds);
        short[] s = new short[n];
        Random r = noiseSeed == 0 ? null : new Random(noiseSeed);
        for (int i = 0; i < n; i++) {
            double t = (double) i / RATE;
            double v = amp * (0.4 + 0.6 * t / seconds) * Math.sin(2 * Math.PI * freq * t);
            if (r != null) v += 0.02 * (r.nextDouble() * 2 - 1);
            s[i] = (short) Math.round(Math.max(-1, Math.min(1, v)) * 32767);
        }
        return s;
    }

    /** 样本 [from,to) 转为小端PCM字节 */
    static byte[] pcm(short[] s, int from, int to) {
        ByteBuffer b = ByteBuffer.allocate((to - from) * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = from; i < to; i++) b.putShort(s[i]);
        return b.array();
    }

    static byte[] wav(short[] s, int from, int to) {
        byte[] data = pcm(s, from, to);
        ByteBuffer h = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data.length).put(data);
        return h.array();
    }

    /** 第 sec 秒内的最大 |样本|；超出文件时长返回 -1 */
    static int peak(short[] s, int sec) {
        int a = sec * RATE, b = Math.min(s.length, a + RATE), m = -1;
        for (int i = a; i < b; i++) m = Math.max(m, Math.abs((int) s[i]));
        return sec < 0 ? -1 : m;
    }

    /** 第 sec 秒内 [f1,f2] Hz 频段的能量（样本归一到±1后的平方和，FFT求得）；超出时长返回 -1 */
    static double band(short[] s, int sec, double f1, double f2) {
        int a = sec * RATE, len = Math.min(s.length, a + RATE) - a, n = 65536;
        if (sec < 0 || len <= 0) return -1;
        double[] re = new double[n], im = new double[n];
        for (int i = 0; i < len; i++) re[i] = s[a + i] / 32768.0;
        fft(re, im);
        double e = 0;
        for (int k = 1; k <= n / 2; k++) {
            double f = (double) k * RATE / n;
            if (f >= f1 && f <= f2) e += re[k] * re[k] + im[k] * im[k];
        }
        return 2 * e / n;
    }

    private static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len, wr = Math.cos(ang), wi = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double cr = 1, ci = 0;
                for (int j = 0; j < len / 2; j++) {
                    int p = i + j, q = p + len / 2;
                    double xr = re[q] * cr - im[q] * ci, xi = re[q] * ci + im[q] * cr;
                    re[q] = re[p] - xr; im[q] = im[p] - xi;
                    re[p] += xr; im[p] += xi;
                    double t = cr * wr - ci * wi;
                    ci = cr * wi + ci * wr;
                    cr = t;
                }
            }
        }
    }

    /** 32x32 纯色 PNG（手工拼块：IHDR/IDAT/IEND + CRC32） */
    static byte[] png(int rgb) {
        int w = 32, h = 32;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, p = 0; y < h; y++) {
            raw[p++] = 0;
            for (int x = 0; x < w; x++) {
                raw[p++] = (byte) (rgb >> 16); raw[p++] = (byte) (rgb >> 8); raw[p++] = (byte) rgb;
            }
        }
        try {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            DeflaterOutputStream d = new DeflaterOutputStream(z);
            d.write(raw);
            d.close();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
            chunk(o, "IDAT", z.toByteArray());
            chunk(o, "IEND", new byte[0]);
            return o.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
        CRC32 c = new CRC32();
        c.update(type.getBytes());
        c.update(data);
        o.write(ByteBuffer.allocate(4).putInt(data.length).array());
        o.write(type.getBytes());
        o.write(data);
        o.write(ByteBuffer.allocate(4).putInt((int) c.getValue()).array());
    }
}
