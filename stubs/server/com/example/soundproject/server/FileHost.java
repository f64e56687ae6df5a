/*
 * Serves files over HTTP on port 80 from the server's in-memory state. Each path splits into root,
 * kind, module, channel and name. Icons come from uploads or plain-colour PNGs, images and WAVs
 * are generated for recordings of the matching point, and unmatched paths get 404.
 */
package com.example.soundproject.server;

import com.example.soundproject.entitys.LisenCase;
import com.example.soundproject.entitys.SoundPoint;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 替代服务器的静态文件（:80）：录音 WAV、降噪 WAV、正常/背景音 WAV、案例文件，图标与波形/频谱图（纯色 PNG 占位，
 * 上传过的图标按原内容）。四个根目录名（ExampleNetFile/SoundNetFile/NetFile/DemoNetFile）指向同一份数据。
 */
final class FileHost {
    private static final List<String> ROOTS = Arrays.asList("ExampleNetFile", "SoundNetFile", "NetFile", "DemoNetFile");

    static void start(ReplacementServer srv, InetAddress ip, Executor pool) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
        http.createContext("/", ex -> serve(srv, ex));
        http.setExecutor(pool);
        http.start();
    }

    private static void serve(ReplacementServer srv, HttpExchange ex) throws IOException {
        String[] s = ex.getRequestURI().getPath().substring(1).split("/");
        byte[] data = null;
        boolean image = false;
        if (s.length >= 4 && ROOTS.contains(s[0])) {
            String name = s[s.length - 1];
            ReplacementServer.Rec rec = null;
            ReplacementServer.Norm norm = null;
            synchronized (srv) {
                SoundPoint p = srv.point(s[2], s.length > 3 ? s[3] : "");
                switch (s[1] + "/" + s.length) {
                    case "ImageFiles/6":   // {mod}/{ch}/Icon|SoundImage/{name}
                        image = true;
                        data = srv.uploads.get(s[2] + "/" + s[3] + "/" + s[4] + "/" + name);
                        if (data == null && p != null && s[4].equals("Icon") && (name.equals(p.SoundPointImgSrc) || name.equals(p.SoundPointImgSrc2)))
                            data = Wav.png(name.contains("_2") ? 0x5B8DB8 : 0x3CB371);
                        Matcher m = Pattern.compile("(.{21})-(all|ft|ftlog)\\.png").matcher(name);
                        if (data == null && p != null && s[4].equals("SoundImage") && m.matches()) {
                            ReplacementServer.Rec r = srv.recByName(m.group(1));
                            if (r != null && r.SoundPointCode.equals(p.SoundPointCode))
                                data = Wav.png(m.group(2).equals("all") ? 0x2E8B57 : m.group(2).equals("ft") ? 0xDAA520 : 0x6A5ACD);
                        }
                        break;
                    case "SoundFiles/6":        // {mod}/{ch}/{yyyyMMdd}/{name}
                    case "SoundDeNoiseFiles/6":
                        boolean dn = s[1].startsWith("SoundDeNoise");
                        if (dn && !name.endsWith("-denoise.wav")) break;
                        rec = srv.recByName(dn ? name.substring(0, name.length() - 12) : name);
                        if (rec == null || p == null || !rec.SoundPointCode.equals(p.SoundPointCode)
                                || !rec.RecordTime.substring(0, 10).replace("-", "").equals(s[4])) rec = null;
                        break;
                    case "SoundNormalFiles/5":  // {mod}/{ch}/{name}
                        if (p != null) norm = srv.norm(name, p.SoundPointCode);
                        break;
                    case "LisenCaseFiles/4":    // {LiSenCaseID}/{file}
                        for (LisenCase c : srv.cases)
                            if (c.LiSenCaseID.equals(s[2])) {
                                image = name.equals(c.DetailImage1);
                                if (image) data = Wav.png(0xCD853F);
                                else if (name.equals(c.CaseSoundFile1) || name.equals(c.CaseSoundFile2)) {
                                    short[] t = Wav.tone(300 + Math.abs((s[2] + name).hashCode()) % 700, 0.5, srv.wavSeconds, 7);
                                    data = Wav.wav(t, 0, t.length);
                                }
                            }
                        break;
                }
            }
            if (rec != null) {          // 原始文件带噪声，降噪文件不带
                short[] t = rec.samples(!s[1].startsWith("SoundDeNoise"));
                data = Wav.wav(t, 0, t.length);
            }
            if (norm != null) {
                short[] t = norm.rec.samples(true);
                data = norm.from < 0 ? Wav.wav(t, 0, t.length)
                        : Wav.wav(t, norm.from * Wav.RATE, Math.min(t.length, norm.to * Wav.RATE));
            }
        }
        if (data == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String type = !image ? "audio/wav" : data.length > 1 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 ? "image/jpeg" : "image/png";
        ReplacementServer.send(ex, 200, type, data);
    }
}
