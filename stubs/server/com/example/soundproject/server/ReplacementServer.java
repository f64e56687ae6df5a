/*
 * Answers the app's HTTP API on port 5033 from in-memory lists, and also starts FileHost and
 * SocketPeers on the same address. start() creates a single instance per JVM, loads a JSON seed,
 * generates recordings, result histories and temperature records for each point, then serves
 * requests on daemon threads. Each request is decoded into lowercase form keys, a JSON body or the
 * first multipart file, and is dispatched by lowercased path under a lock on the instance. Unknown
 * paths get 404 and paths listed in failing get 500; every write to a point moves its ModifyDate
 * forward.
 */
package com.example.soundproject.server;

import com.example.soundproject.entitys.BindUserTable;
import com.example.soundproject.entitys.FeedBack;
import com.example.soundproject.entitys.FileResultHistory;
import com.example.soundproject.entitys.GatherModule;
import com.example.soundproject.entitys.LiSenCamera;
import com.example.soundproject.entitys.LisenCase;
import com.example.soundproject.entitys.ModChangeRecord;
import com.example.soundproject.entitys.PointFollowRelation;
import com.example.soundproject.entitys.PointTempRecord;
import com.example.soundproject.entitys.RecordInfo;
import com.example.soundproject.entitys.ResultMsg;
import com.example.soundproject.entitys.ResultToken;
import com.example.soundproject.entitys.SoundAlarmRecord;
import com.example.soundproject.entitys.SoundNormalFiles;
import com.example.soundproject.entitys.SoundPoint;
import com.example.soundproject.entitys.SoundPointStatePar;
import com.example.soundproject.entitys.UserLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 替代服务器（stand-in）：应用的后台在本地拿不到，这里按调用方的约定实现同样的接口，供本地运行和测试使用。
 * 监听 System.getProperty("server.ip","127.0.0.1")：API :5033（本类），文件 :80（FileHost），
 * 在线侦听 :5153 与模块调试 :5353（SocketPeers）。状态全在内存，启动时由 stubs/server/seed.json 载入，
 * 录音等重复数据按种子参数在代码中生成。测试可通过 INSTANCE 的公共字段查看服务器持有的数据。
 */
public class ReplacementServer {
    public static ReplacementServer INSTANCE;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** 绑定用户（手机号、姓名、设备代码、模块、等级） */
    public static class User {
        public String Phone, Name, DevCode, GatheringModuleCode, BindTime;
        public int UserLevel;
    }

    /** 在线侦听时 KA02 的标记 */
    public static class Mark {
        public String Phone, SoundPointCode, Mark, MarkTime;
    }

    /** 模块 I/O 值（KM04 应答） */
    public static class Io {
        public double[] temps, analog;
        public int[] switches;
    }

    /** 录音：RecordInfo 加上生成 WAV 用的参数（transient，不进 JSON） */
    public static class Rec extends RecordInfo {
        public transient int modelNo;
        public transient double freq, amp;
        public transient long seed;

        short[] samples(boolean noise) {
            return Wav.tone(freq, amp, INSTANCE.wavSeconds, noise ? seed : 0);
        }
    }

    /** 正常/背景音文件：来源录音及截取的秒段 */
    public static class Norm extends SoundNormalFiles {
        public transient Rec rec;
        public transient int from, to;
    }

    static class Seed {
        Map<String, String> devCodes;
        List<GatherModule> modules;
        Map<String, Io> io;
        List<User> users;
        List<String> debugPhones;
        JsonObject pointDefaults;
        List<JsonObject> points;
        Gen recordings, temps;
        List<Map<String, String>> normalFiles;
        List<SoundAlarmRecord> alarms;
        List<ModChangeRecord> modChanges;
        Map<String, List<LiSenCamera>> cameras;
        List<LisenCase> cases;
        List<SoundPointStatePar> pointPars;
        List<PointFollowRelation> follows;
    }

    static class Gen {
        int perPoint, stepMinutes, pointOffsetMinutes, toneStepHz;
        String start;
        double seconds, amplitude;
        int[] toneHz;
    }

    public final Map<String, String> devCodes = new HashMap<>();   // 设备代码 -> 模块编号
    public final List<GatherModule> modules = new ArrayList<>();
    public final Map<String, Io> io = new HashMap<>();
    public final List<User> users = new ArrayList<>();
    public final List<String> debugPhones = new ArrayList<>();
    public final List<SoundPoint> points = new ArrayList<>();
    public final List<Rec> recordings = new ArrayList<>();        // 按 RecordTime 升序
    public final List<Norm> normalFiles = new ArrayList<>();
    public final List<SoundAlarmRecord> alarms = new ArrayList<>();
    public final List<PointTempRecord> temps = new ArrayList<>();
    public final List<FileResultHistory> history = new ArrayList<>();
    public final List<ModChangeRecord> modChanges = new ArrayList<>();
    public final Map<String, List<LiSenCamera>> cameras = new HashMap<>();
    public final List<LisenCase> cases = new ArrayList<>();
    public final List<SoundPointStatePar> pointPars = new ArrayList<>();
    public final List<PointFollowRelation> follows = new ArrayList<>();
    public final List<FeedBack> feedbacks = new ArrayList<>();
    public final List<UserLog> userLogs = new ArrayList<>();
    public final List<Mark> marks = new ArrayList<>();
    public final Map<String, String> vcodes = new HashMap<>();     // 手机号|模块 -> 验证码
    public final Map<String, String> tokens = new HashMap<>();     // token -> 手机号
    public final Map<String, byte[]> uploads = new HashMap<>();    // mod/ch/Icon/文件名 -> 内容
    public final Set<String> failing = Collections.synchronizedSet(new HashSet<>()); // 这些接口（小写路径）答 500、空内容
    public double wavSeconds;
    private int normSeq;

    /** 每个 JVM 只启动一次；返回持有全部状态的实例 */
    public static synchronized ReplacementServer start() {
        if (INSTANCE != null) return INSTANCE;
        try {
            ReplacementServer s = new ReplacementServer();
            INSTANCE = s;
            s.load(GSON.fromJson(readSeed(), Seed.class));
            InetAddress ip = InetAddress.getByName(System.getProperty("server.ip", "127.0.0.1"));
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "replacement-server");
                t.setDaemon(true);
                return t;
            });
            HttpServer api = HttpServer.create(new InetSocketAddress(ip, 5033), 0);
            api.createContext("/", s::serveApi);
            api.setExecutor(pool);
            api.start();
            FileHost.start(s, ip, pool);
            SocketPeers.start(s, ip);
            return s;
        } catch (IOException e) {
            INSTANCE = null;
            throw new IllegalStateException("替代服务器启动失败：" + e, e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ReplacementServer s = start();
        System.out.println("替代服务器已启动：" + System.getProperty("server.ip", "127.0.0.1")
                + " 测点 " + s.points.size() + " 录音 " + s.recordings.size());
        Thread.currentThread().join();
    }

    private static String readSeed() throws IOException {
        File f = new File(System.getProperty("server.seed", "stubs/server/seed.json"));
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- 种子与生成数据

    void load(Seed s) {
        devCodes.putAll(s.devCodes);
        modules.addAll(fill(s.modules));
        io.putAll(s.io);
        users.addAll(s.users);
        debugPhones.addAll(s.debugPhones);
        for (JsonObject o : s.points) {
            JsonObject d = s.pointDefaults.deepCopy();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) d.add(e.getKey(), e.getValue());
            points.add(fill(GSON.fromJson(d, SoundPoint.class)));
        }
        Gen g = s.recordings;
        wavSeconds = g.seconds;
        long t0 = parse(g.start);
        for (int pi = 0; pi < points.size(); pi++) {
            SoundPoint p = points.get(pi);
            String code = p.SoundPointCode, mod = code.substring(0, 9);
            for (int i = 0; i < g.perPoint; i++) {
                long t = t0 + (i * (long) g.stepMinutes + pi * (long) g.pointOffsetMinutes) * 60000L;
                Rec f = new Rec();
                f.SoundFileID = "SF" + code + String.format("%03d", i);
                f.SoundPointCode = code;
                f.SoundPointID = p.SoundPointID;
                f.GatheringModuleCode = mod;
                f.SoundFileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(t)) + "_" + code.substring(5) + ".wav";
                f.RecordTime = f.CreateDate = f.ModifyDate = fmt(t);
                f.Creator = f.Modifier = "system";
                int st = i % 9 == 4 ? 3 : i % 6 == 2 ? 2 : i % 4 == 1 ? 1 : 0;
                f.SoundFileState = String.valueOf(st);
                f.HighState = String.valueOf(Math.max(0, st - 1));
                f.MiddleState = i % 7 == 3 ? "1" : "0";
                f.LowState = "0";
                f.ModResultState = i % 13 == 6 ? "0" : "";
                f.TempAvg = Math.round((p.TempAvg + 3 * Math.sin(i / 5.0)) * 10) / 10.0;
                f.TempMax = f.TempAvg + 6;
                f.ReMark = "";
                f.FllowFlag = f.SampleFlag = f.ManualWarnFlag = "0";
                f.SoundFileSrc = "/ExampleNetFile/SoundFiles/" + mod + "/" + code.substring(10, 11) + "/"
                        + f.RecordTime.substring(0, 10).replace("-", "") + "/" + f.SoundFileName;
                f.UpLoadFlag = "1";
                f.SoundDevID = p.GatheringModuleID;
                f.DeNoiseFlag = i % 3 == 0 ? "1" : "0";
                f.FileDesc = "";
                f.modelNo = p.ModelNo;
                f.freq = g.toneHz[pi % g.toneHz.length] + i * g.toneStepHz;
                f.amp = g.amplitude * (0.6 + 0.4 * ((i * 7) % 10) / 9.0);
                f.seed = t;
                recordings.add(f);
                FileResultHistory h = new FileResultHistory();
                h.ResultHistoryID = "RH" + f.SoundFileID;
                h.SoundFileID = f.SoundFileID;
                h.SoundPointCode = code;
                h.AllState = Math.round(60 + 25 * Math.sin(i / 4.0 + pi));
                h.LowState = Math.round(35 + 20 * Math.cos(i / 3.0));
                h.MiddleState = Math.round(45 + 15 * Math.sin(i / 5.0));
                h.HighState = Math.round(30 + 10 * Math.cos(i / 6.0));
                h.AllStateMin = h.AllState - 10;
                h.LowStateMin = h.LowState - 10;
                h.MiddleStateMin = h.MiddleState - 10;
                h.HighStateMin = h.HighState - 10;
                h.PCCValue = Math.round(h.AllState) / 100.0;
                h.EMValue = Math.round(100 - h.AllState) / 10.0;
                String stem = f.SoundFileName.substring(0, 21);
                h.AllFileName = h.AllFileNameMin = stem + "-all.png";
                h.MiddleFileName = h.MiddleFileNameMin = h.LowFileName = h.LowFileNameMin = stem + "-ft.png";
                h.HighFileName = h.HighFileNameMin = stem + "-ftlog.png";
                h.SoundFileName = f.SoundFileName;
                h.SoundFileSrc = f.SoundFileSrc;
                h.RecordTime = h.CompareTime = h.CreateDate = h.ModifyDate = f.RecordTime;
                h.Creator = h.Modifier = "system";
                history.add(h);
            }
            Gen tg = s.temps;
            long tt = parse(tg.start);
            for (int i = 0; i < tg.perPoint; i++) {
                PointTempRecord r = new PointTempRecord();
                r.TempRecordID = "TR" + code + String.format("%03d", i);
                r.SoundPointCode = code;
                r.RecordTime = r.CreateDate = r.ModifyDate = fmt(tt + i * (long) tg.stepMinutes * 60000L);
                r.TempNow = Math.round((p.TempAvg + 6 * Math.sin(i / 4.0)) * 10) / 10.0;
                r.WorkTempAvg = p.TempAvg + 2;
                r.UnWrokTempAvg = p.TempAvg - 5;
                r.Creator = r.Modifier = "system";
                temps.add(r);
            }
        }
        Collections.sort(recordings, (a, b) -> a.RecordTime.compareTo(b.RecordTime));
        for (Map<String, String> n : s.normalFiles) {
            Rec r = recsOf(points.get(Integer.parseInt(n.get("point"))).SoundPointCode, null).get(Integer.parseInt(n.get("rec")));
            addNorm(r, n.get("type"), n.containsKey("from") ? Integer.parseInt(n.get("from")) : -1,
                    n.containsKey("to") ? Integer.parseInt(n.get("to")) : -1);
        }
        for (SoundAlarmRecord a : s.alarms) {   // 报警关联到报警时刻之前最近的录音
            for (Rec r : recordings)
                if (r.SoundPointCode.equals(a.SoundPointCode) && r.RecordTime.compareTo(a.AlarmTime) <= 0) {
                    a.SoundFileID = r.SoundFileID;
                    a.SoundFileName = r.SoundFileName;
                }
            alarms.add(fill(a));
        }
        modChanges.addAll(fill(s.modChanges));
        for (Map.Entry<String, List<LiSenCamera>> e : s.cameras.entrySet()) cameras.put(e.getKey(), fill(e.getValue()));
        cases.addAll(fill(s.cases));
        pointPars.addAll(fill(s.pointPars));
        follows.addAll(fill(s.follows));
    }

    /** 把 null 的 String 填成 ""、null 的 Double 填成 0.0（客户端多处不判空） */
    static <T> T fill(T o) {
        if (o instanceof List) {
            for (Object e : (List<?>) o) fill(e);
            return o;
        }
        for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT | Modifier.FINAL)) != 0) continue;
                try {
                    f.setAccessible(true);
                    if (f.get(o) != null) continue;
                    if (f.getType() == String.class) f.set(o, "");
                    else if (f.getType() == Double.class) f.set(o, 0.0);
                } catch (IllegalAccessException ignored) {
                }
            }
        return o;
    }

    Norm addNorm(Rec r, String type, int from, int to) {
        Norm n = new Norm();
        n.rec = r;
        n.from = from;
        n.to = to;
        n.SoundNormalFileID = "NF-" + (++normSeq);
        n.SoundNormalFileType = type;
        n.SoundPointCode = r.SoundPointCode;
        n.GatheringModuleCode = r.GatheringModuleCode;
        n.SoundNormalFileName = from < 0 ? r.SoundFileName : r.SoundFileName.substring(0, 21) + "-bg" + from + "_" + to + ".wav";
        normalFiles.add(n);
        return n;
    }

    // ---------------------------------------------------------------- 查找

    SoundPoint point(String code) {
        for (SoundPoint p : points) if (p.SoundPointCode.equalsIgnoreCase(code)) return p;
        return null;
    }

    /** 模块编号 + 通道号（编码第11位）对应的测点 */
    SoundPoint point(String mod, String ch) {
        for (SoundPoint p : points)
            if (p.SoundPointCode.substring(0, 9).equals(mod) && p.SoundPointCode.substring(10, 11).equals(ch)) return p;
        return null;
    }

    GatherModule module(String code) {
        for (GatherModule m : modules) if (m.GatheringModuleCode.equalsIgnoreCase(code)) return m;
        return null;
    }

    Rec rec(String id) {
        for (Rec r : recordings) if (r.SoundFileID.equals(id)) return r;
        return null;
    }

    Rec recByName(String name) {
        for (Rec r : recordings) if (r.SoundFileName.equals(name) || r.SoundFileName.substring(0, 21).equals(name)) return r;
        return null;
    }

    Norm norm(String name, String code) {
        for (Norm n : normalFiles) if (n.SoundNormalFileName.equals(name) && n.SoundPointCode.equals(code)) return n;
        return null;
    }

    /** 测点的录音，新的在前；modelNo 可解析时按模型号过滤 */
    List<Rec> recsOf(String code, String modelNo) {
        Integer m = null;
        try {
            m = Integer.valueOf(modelNo.trim());
        } catch (Exception ignored) {
        }
        List<Rec> l = new ArrayList<>();
        for (int i = recordings.size() - 1; i >= 0; i--) {
            Rec r = recordings.get(i);
            if (r.SoundPointCode.equalsIgnoreCase(code) && (m == null || r.modelNo == m)) l.add(r);
        }
        return l;
    }

    private boolean bound(String phone, String mod) {
        for (User u : users) if (u.Phone.equals(phone) && u.GatheringModuleCode.equals(mod)) return true;
        return false;
    }

    /** 设备代码（或直接填的模块编号）对应的模块编号，未知为 null */
    private String modByDevCode(String dev) {
        for (Map.Entry<String, String> e : devCodes.entrySet()) if (e.getKey().equalsIgnoreCase(dev.trim())) return e.getValue();
        return module(dev.trim()) != null ? module(dev.trim()).GatheringModuleCode : null;
    }

    /** 写测点后修改时间前移（图标缓存键），同一秒内多次写也保证变化 */
    void touch(SoundPoint p, String who) {
        long now = System.currentTimeMillis(), old = parse(p.ModifyDate);
        p.ModifyDate = fmt(Math.max(now, old + 1000));
        if (who != null && !who.isEmpty()) p.Modifier = who;
    }

    static String now() {
        return fmt(System.currentTimeMillis());
    }

    static String fmt(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    static long parse(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    static ResultMsg msg(boolean ok, String text) {
        ResultMsg m = new ResultMsg();
        m.Result = ok ? "1" : "0";
        m.Message = text;
        m.Code = "";
        return m;
    }

    // ---------------------------------------------------------------- HTTP API :5033

    static class Part {
        String filename;
        byte[] data;
    }

    private void serveApi(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), q);
            byte[] body = readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            String text = new String(body, StandardCharsets.UTF_8).trim(), json = null;
            Part part = null;
            if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) part = multipart(body, ct);
            else if (text.startsWith("{") || text.startsWith("[")) json = text;
            else form(text, q);
            String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT).replaceFirst("^/api/", "").replaceAll("/+$", "");
            if (failing.contains(path)) {
                send(ex, 500, "text/plain", new byte[0]);
                return;
            }
            Object out;
            int code = 200;
            synchronized (this) {
                out = api(path, q, json, part);
            }
            if (out == NOT_FOUND) {
                code = 404;
                out = msg(false, "接口不存在：" + path);
            }
            byte[] b = (out == null ? "" : out instanceof String ? (String) out : GSON.toJson(out)).getBytes(StandardCharsets.UTF_8);
            send(ex, code, "application/json; charset=utf-8", b);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", GSON.toJson(msg(false, "服务器错误：" + e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final Object NOT_FOUND = new Object();

    /** 一个接口一个分支；q 的键为小写 */
    private Object api(String path, Map<String, String> q, String json, Part part) {
        String phone = v(q, "phone", "phonenumer", "userphone");
        switch (path) {
            case "authentication/login": {
                ResultToken t = new ResultToken();
                t.token = "";
                for (User u : users)
                    if (u.Phone.equals(phone)) {
                        t.token = UUID.randomUUID().toString().replace("-", "");
                        t.result = true;
                        tokens.put(t.token, phone);
                        break;
                    }
                return t;
            }
            case "user/getvcode": {
                String mod = modByDevCode(v(q, "devcode"));
                if (mod == null) return msg(false, "设备代码不存在，请核对后重新输入");
                if (!phone.matches("\\d{11}")) return msg(false, "手机号码格式不正确");
                ResultMsg m = msg(true, "验证码已发送");
                m.Code = String.format("%06d", new Random().nextInt(1000000));
                vcodes.put(phone + "|" + mod, m.Code);
                return m;
            }
            case "user/setmodulephone": {
                String mod = modByDevCode(v(q, "devcode")), name = v(q, "name");
                if (mod == null) return msg(false, "设备代码不存在，请核对后重新输入");
                if (!vcodes.containsKey(phone + "|" + mod)) return msg(false, "请先获取验证码");
                if (name.isEmpty()) return msg(false, "用户名称不能为空");
                User u = null;
                for (User x : users) if (x.Phone.equals(phone) && x.GatheringModuleCode.equals(mod)) u = x;
                GatherModule gm = module(mod);
                if (u == null) {
                    u = new User();
                    u.Phone = phone;
                    u.GatheringModuleCode = mod;
                    u.UserLevel = 1;
                    users.add(u);
                    gm.BindCountNow++;
                }
                u.Name = name;
                u.DevCode = v(q, "devcode");
                u.BindTime = gm.BindTime = gm.ModifyDate = now();
                gm.BindName = name;
                gm.BindPhone = phone;
                return msg(true, "注册成功");
            }
            case "user/getisdebugbyphone":
                return debugPhones.contains(phone) ? msg(true, "调试权限") : msg(false, "无调试权限");
            case "user/getuserlevel": {
                BindUserTable b = new BindUserTable();
                b.GatheringModuleCode = v(q, "gatheringmodulecode");
                for (User u : users) if (u.Phone.equals(phone) && u.GatheringModuleCode.equalsIgnoreCase(b.GatheringModuleCode)) b.UserLevel = u.UserLevel;
                return b;
            }
            case "soundpoint/getpointcodebydevcode": {
                List<SoundPoint> l = new ArrayList<>();
                for (SoundPoint p : points) if (bound(phone, p.SoundPointCode.substring(0, 9))) l.add(p);
                return l;
            }
            case "soundpoint/getsoundpoints": {
                List<String> mods = new ArrayList<>();
                if (json != null && json.startsWith("["))
                    for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) mods.add(e.getAsString());
                else mods.add(v(q, "gatheringmodulecode", "moduleno"));
                List<SoundPoint> l = new ArrayList<>();
                for (SoundPoint p : points) if (mods.contains(p.SoundPointCode.substring(0, 9))) l.add(p);
                Collections.sort(l, (a, b) -> a.SoundPointCode.compareTo(b.SoundPointCode));
                return l;
            }
            case "soundpoint/soundpointstatechange": {
                SoundPoint p = point(v(q, "pointcode"));
                if (p == null) return msg(false, "测点不存在");
                int hv;
                try {
                    hv = Integer.parseInt(v(q, "healthvalue").trim());
                } catch (NumberFormatException e) {
                    return msg(false, "健康值必须为整数");
                }
                p.IsEnable = "1".equals(v(q, "enable")) ? "1" : "0";
                p.IsHealthShow = "1".equals(v(q, "ishealthshow")) ? "1" : "0";
                p.HealthValue = hv;
                touch(p, "debug");
                return msg(true, "配置成功");
            }
            case "soundpoint/soundpointunwarn": {
                SoundPoint p = null;
                for (SoundPoint x : points) if (x.SoundPointID.equals(v(q, "soundpointid"))) p = x;
                if (p == null) return msg(false, "测点不存在");
                p.SoundPointState = p.PointState = p.TempState = "0";
                touch(p, phone);
                return msg(true, "报警已解除");
            }
            case "soundpoint/soundpointubycode": {
                JsonObject o = json != null && json.startsWith("{") ? JsonParser.parseString(json).getAsJsonObject() : new JsonObject();
                SoundPoint p = o.has("SoundPointCode") ? point(o.get("SoundPointCode").getAsString()) : null;
                if (p == null) return msg(false, "测点不存在");
                JsonObject t = GSON.toJsonTree(p).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet())
                    if (!e.getValue().isJsonNull() && !e.getKey().matches("SoundPointCode|SoundPointID|IsHidden|PositionID|ModifyDate"))
                        t.add(e.getKey(), e.getValue());
                SoundPoint n = GSON.fromJson(t, SoundPoint.class);
                touch(n, phone);
                points.set(points.indexOf(p), n);
                return msg(true, "配置修改成功");
            }
            case "soundpoint/uploadiconbyid/ifile":
            case "soundpoint/uploadiconbyid":
            case "soundpoint/uploaddevimagebyid/ifile":
            case "soundpoint/uploaddevimagebyid": {
                SoundPoint p = null;
                for (SoundPoint x : points) if (x.SoundPointID.equals(v(q, "soundpointid"))) p = x;
                if (p == null) return msg(false, "测点不存在");
                if (part == null || part.data.length == 0) return msg(false, "没有收到图像文件");
                String c = p.SoundPointCode, name = new File(part.filename).getName();
                uploads.put(c.substring(0, 9) + "/" + c.substring(10, 11) + "/Icon/" + name, part.data);
                if (path.contains("icon")) p.SoundPointImgSrc = name;
                else p.SoundPointImgSrc2 = name;
                touch(p, phone);
                return msg(true, "图像上传成功");
            }
            case "soundpointpar/getpointparbypointcode": {
                for (SoundPointStatePar s : pointPars) if (s.SoundPointCode.equalsIgnoreCase(v(q, "pointcode"))) return s;
                return null;
            }
            case "soundpointpar/setpointareavalue": {
                SoundPoint p = point(v(q, "pointcode"));
                if (p == null) return msg(false, "测点不存在");
                SoundPointStatePar s = null;
                for (SoundPointStatePar x : pointPars) if (x.SoundPointCode.equals(p.SoundPointCode)) s = x;
                double[] a = new double[3];
                for (int i = 0; i < 3; i++) {
                    String t = v(q, "areavalue" + (i + 1)).trim();
                    try {
                        a[i] = t.isEmpty() ? (s == null ? 0 : i == 0 ? s.Area1 : i == 1 ? s.Area2 : s.Area3) : Double.parseDouble(t);
                    } catch (NumberFormatException e) {
                        return msg(false, "阈值" + (i + 1) + "格式不正确");
                    }
                }
                if (s == null) {
                    s = fill(new SoundPointStatePar());
                    s.SoundPointStateParID = UUID.randomUUID().toString();
                    s.SoundPointID = p.SoundPointID;
                    s.SoundPointCode = p.SoundPointCode;
                    s.IsEnable = "1";
                    s.CreateDate = now();
                    s.Creator = phone;
                    pointPars.add(s);
                }
                s.Area1 = a[0];
                s.Area2 = a[1];
                s.Area3 = a[2];
                s.ModifyDate = now();
                s.Modifier = phone;
                touch(p, phone);
                return msg(true, "阈值调整成功");
            }
            case "pointfollow/getmaincodebychildren": {
                for (PointFollowRelation f : follows) if (f.ChildrenSoundPointCode.equalsIgnoreCase(v(q, "childrencode"))) return f;
                return null;
            }
            case "pointfollow/savefollowrelation": {
                String main = v(q, "maincode"), child = v(q, "childrencode");
                if (main.length() != 11 || point(child) == null) return msg(false, "测点编号不正确");
                PointFollowRelation f = null;
                for (PointFollowRelation x : follows) if (x.ChildrenSoundPointCode.equals(child)) f = x;
                if (f == null) {
                    f = fill(new PointFollowRelation());
                    f.FollowRelationID = UUID.randomUUID().toString();
                    f.ChildrenSoundPointCode = child;
                    f.CreateDate = now();
                    f.Creator = phone;
                    follows.add(f);
                }
                f.MainSoundPointCode = main;
                f.ModifyDate = now();
                f.Modifier = phone;
                touch(point(child), phone);
                return msg(true, "跟随关系已保存");
            }
            case "modchangerecord/getrecordbypoint": {
                List<ModChangeRecord> l = new ArrayList<>();
                for (ModChangeRecord r : modChanges) if (r.SoundPointCode.equalsIgnoreCase(v(q, "soundpointcode"))) l.add(r);
                return l;
            }
            case "modchangerecord/pointmodelreset": {
                SoundPoint p = point(v(q, "soundpointcode"));
                if (p == null) return msg(false, "测点不存在");
                ModChangeRecord r = new ModChangeRecord();
                r.ModChangeRecordID = UUID.randomUUID().toString();
                r.SoundPointCode = p.SoundPointCode;
                r.ChangeType = "模型重置";
                r.ChangeTime = r.CreateDate = r.ModifyDate = now();
                r.LoadFlag = "0";
                r.Remark = "模型号" + p.ModelNo + "重置，重新训练";
                r.Creator = r.Modifier = phone;
                modChanges.add(r);
                p.ModelState = "0";
                touch(p, phone);
                return msg(true, "模型重置成功");
            }
            case "devinfo/getgatherbymodcode": {
                String c = v(q, "gatheringmodulecode");
                if (c.isEmpty() && json != null && json.startsWith("[")) c = JsonParser.parseString(json).getAsJsonArray().get(0).getAsString();
                return module(c);
            }
            case "devinfo/getdevlist":
                return new ArrayList<>();
            case "soundfiles/getsoundfilelistbydevcodeandtop": {
                List<Rec> l = recsOf(v(q, "soundpointcode"), v(q, "modelno"));
                int top = num(v(q, "top"), 30);
                return l.subList(0, Math.min(l.size(), top <= 0 ? 30 : top));
            }
            case "soundfiles/getsoundfilelistbynum": {
                List<Rec> l = recsOf(v(q, "soundpointcode"), v(q, "modelno"));
                int from = Math.min(l.size(), Math.max(0, num(v(q, "startindex"), 0)));
                return l.subList(from, Math.min(l.size(), from + Math.max(0, num(v(q, "count"), 30))));
            }
            case "soundfiles/getsoundfilelistbystarttime": {
                Matcher m = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})").matcher(v(q, "starttime"));
                List<Rec> l = new ArrayList<>();
                if (!m.find()) return l;
                String start = String.format("%s-%02d-%02d", m.group(1), Math.max(1, Integer.parseInt(m.group(2))), Integer.parseInt(m.group(3)));
                for (Rec r : recsOf(v(q, "soundpointcode"), v(q, "modelno"))) if (r.RecordTime.compareTo(start) >= 0) l.add(r);
                return l;
            }
            case "soundfiles/soundfileaddremark": {
                Rec r = rec(v(q, "soundfileid"));
                if (r == null) return msg(false, "文件不存在");
                if (v(q, "remark").trim().isEmpty()) return msg(false, "备注不能为空");
                r.ReMark = v(q, "remark");
                r.FllowFlag = "1";
                r.ModifyDate = now();
                r.Modifier = phone;
                return msg(true, "备注已保存");
            }
            case "soundfiles/soundfilefllow":
            case "soundfiles/soundfileunfllow": {
                Rec r = rec(v(q, "soundfileid"));
                if (r == null) return msg(false, "文件不存在");
                r.FllowFlag = path.endsWith("unfllow") ? "0" : "1";
                r.ModifyDate = now();
                return msg(true, "操作成功");
            }
            case "soundfiles/getfileareavalue":
            case "soundfiles/getfileareavaluebyrate": {
                Rec r = rec(v(q, "soundfileid"));
                if (r == null) return msg(false, "文件不存在");
                int sec = num(v(q, "starttime"), -1);
                short[] s = r.samples(true);
                if (!path.endsWith("byrate")) {
                    int pk = Wav.peak(s, sec);
                    return pk < 0 ? msg(false, "时间超出文件时长") : msg(true, String.valueOf(pk));
                }
                int f1 = num(v(q, "startrate"), -1), f2 = num(v(q, "endrate"), -1);
                if (f1 < 0 || f2 <= f1) return msg(false, "频率范围不正确");
                double e = Wav.band(s, sec, f1, f2);
                return e < 0 ? msg(false, "时间超出文件时长") : msg(true, String.format("%.2f", e));
            }
            case "soundnormalfile/getnormalfilelistbycode": {
                List<Norm> l = new ArrayList<>();
                for (Norm n : normalFiles) if (n.SoundPointCode.equalsIgnoreCase(v(q, "soundpointcode"))) l.add(n);
                return l;
            }
            case "soundnormalfile/normailfileenable": {
                Norm n = null;
                for (Norm x : normalFiles) if (x.SoundNormalFileID.equals(v(q, "soundnormalfileid"))) n = x;
                if (n == null) return msg(false, "文件不存在");
                normalFiles.remove(n);
                SoundPoint p = point(n.SoundPointCode);
                boolean bg = false, any = false;
                for (Norm x : normalFiles)
                    if (x.SoundPointCode.equals(n.SoundPointCode)) {
                        any = true;
                        bg |= "2".equals(x.SoundNormalFileType);
                    }
                if ("2".equals(n.SoundNormalFileType) && !bg) p.IsDeNoiseFileFlag = "0";
                if (!any) p.IsNormalFileFlag = "0";
                touch(p, phone);
                return msg(true, "2".equals(n.SoundNormalFileType) && !bg ? "已删除，降噪已取消" : "已删除");
            }
            case "soundnormalfile/setnormalfilebyfileid": {
                Rec r = rec(v(q, "soundfileid"));
                String type = v(q, "soundtype");
                if (r == null) return msg(false, "文件不存在");
                if (!type.matches("[134]")) return msg(false, "文件类型不正确");
                Norm n = norm(r.SoundFileName, r.SoundPointCode);
                if (n == null) n = addNorm(r, type, -1, -1);
                n.SoundNormalFileType = type;
                SoundPoint p = point(r.SoundPointCode);
                p.IsNormalFileFlag = "1";
                touch(p, phone);
                return msg(true, "设置成功");
            }
            case "soundnormalfile/setbackgrondfilebysoundfile": {
                Rec r = rec(v(q, "soundfileid"));
                if (r == null) return msg(false, "文件不存在");
                int a = num(v(q, "starttime"), -1), b = num(v(q, "endtime"), -1);
                if (a < 0 || b <= a || b > wavSeconds) return msg(false, "时间段不正确（0-" + (int) wavSeconds + "秒）");
                addNorm(r, "2", a, b);
                SoundPoint p = point(r.SoundPointCode);
                p.IsDeNoiseFileFlag = p.IsNormalFileFlag = "1";
                touch(p, phone);
                return msg(true, "背景音设置成功");
            }
            case "soundalarmrecord/alarmrecordinsert": {
                SoundAlarmRecord a = json != null && json.startsWith("{") ? GSON.fromJson(json, SoundAlarmRecord.class) : null;
                if (a == null || point(a.SoundPointCode) == null) return msg(false, "测点不存在");
                if (a.AlarmTime == null) a.AlarmTime = a.DiagnosticTime != null ? a.DiagnosticTime : now();
                if (a.IsSendMsg == null) a.IsSendMsg = "0";
                if (a.IsSoundAlarm == null) a.IsSoundAlarm = "0";
                if (a.IsTempAlarm == null) a.IsTempAlarm = "0";
                for (int i = 0; i < alarms.size(); i++) if (alarms.get(i).AlarmRecordID.equals(a.AlarmRecordID)) alarms.remove(i--);
                alarms.add(fill(a));
                return msg(true, "提交成功");
            }
            case "soundalarmrecord/alarmsendmail": {
                for (SoundAlarmRecord a : alarms)
                    if (a.AlarmRecordID.equals(v(q, "recordid"))) {
                        a.IsSendMsg = a.IsWarn = "1";
                        a.ModifyDate = now();
                        a.Modifier = phone;
                        return msg(true, "报警信息已推送");
                    }
                return msg(false, "报警记录不存在");
            }
            case "soundalarmrecord/getalarmrecordbypointcode": {
                List<SoundAlarmRecord> l = new ArrayList<>();
                for (SoundAlarmRecord a : alarms) if (a.SoundPointCode.equalsIgnoreCase(v(q, "soundpointcode"))) l.add(a);
                Collections.sort(l, (a, b) -> b.AlarmTime.compareTo(a.AlarmTime));
                return l;
            }
            case "pointtemprecord/gettemprecordbypointcode": {
                List<PointTempRecord> l = new ArrayList<>();
                for (PointTempRecord r : temps) if (r.SoundPointCode.equalsIgnoreCase(v(q, "soundpointcode"))) l.add(r);
                return l;
            }
            case "fileresulthistory/getpointhis": {
                List<FileResultHistory> l = new ArrayList<>();
                List<Rec> rs = recsOf(v(q, "soundpointcode"), v(q, "modelno"));
                for (int i = rs.size() - 1; i >= 0; i--)
                    for (FileResultHistory h : history) if (h.SoundFileID.equals(rs.get(i).SoundFileID)) l.add(h);
                int n = num(v(q, "count"), 1000);
                return l.subList(Math.max(0, l.size() - Math.max(0, n)), l.size());
            }
            case "lisencamera/getcameralist": {
                List<LiSenCamera> l = cameras.get(v(q, "soundpointcode"));
                return l == null ? new ArrayList<>() : l;
            }
            case "lisencamera/pointbindcamera": {
                SoundPoint p = point(v(q, "soundpointcode"));
                String no = v(q, "camerano");
                if (p == null) return msg(false, "测点不存在");
                if (no.length() != 9) return msg(false, "摄像头序列号应为9位");
                List<LiSenCamera> l = cameras.get(p.SoundPointCode);
                if (l == null) cameras.put(p.SoundPointCode, l = new ArrayList<>());
                for (LiSenCamera c : l) if (c.CameraNo.equals(no)) return msg(false, "该摄像头已绑定");
                LiSenCamera c = fill(new LiSenCamera());
                c.LiSenCameraID = UUID.randomUUID().toString();
                c.CameraNo = no;
                c.CameraName = "摄像头" + no;
                c.ViewAddress = "rtsp://" + System.getProperty("server.ip", "127.0.0.1") + "/" + no + "/1.live";
                c.Token = "local-" + no;
                c.CameraChannel = 1;
                c.CreateDate = c.ModifyDate = now();
                c.Creator = c.Modifier = phone;
                l.add(c);
                touch(p, phone);
                return msg(true, "绑定成功");
            }
            case "lisencase/getlisenallcase":
                return cases;
            case "feedback/addfeedback": {
                FeedBack f = json != null && json.startsWith("{") ? GSON.fromJson(json, FeedBack.class) : null;
                if (f == null || f.Content == null || f.Content.trim().isEmpty()) return msg(false, "反馈内容不能为空");
                feedbacks.add(f);
                return msg(true, "意见已提交");
            }
            case "userlog/userloginsert": {
                UserLog l = json != null && json.startsWith("{") ? GSON.fromJson(json, UserLog.class) : null;
                if (l == null) return msg(false, "日志格式不正确");
                userLogs.add(l);
                return msg(true, "日志已保存");
            }
            default:
                return NOT_FOUND;
        }
    }

    private static String v(Map<String, String> q, String... keys) {
        for (String k : keys) if (q.containsKey(k)) return q.get(k);
        return "";
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** 解析 a=1&b=2（键转小写，值按 UTF-8 解码，+ 为空格） */
    static void form(String s, Map<String, String> q) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), val = i < 0 ? "" : kv.substring(i + 1);
            q.put(dec(k).toLowerCase(Locale.ROOT), dec(val));
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** multipart/form-data：取第一个带 filename 的部分 */
    private static Part multipart(byte[] body, String ct) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!m.find()) return null;
        String all = new String(body, StandardCharsets.ISO_8859_1), sep = "--" + m.group(1);
        for (String sec : all.split(Pattern.quote(sep))) {
            int h = sec.indexOf("\r\n\r\n");
            if (h < 0) continue;
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(sec.substring(0, h));
            if (!fn.find()) continue;
            String data = sec.substring(h + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            Part p = new Part();
            p.filename = fn.group(1);
            p.data = data.getBytes(StandardCharsets.ISO_8859_1);
            return p;
        }
        return null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        return o.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        OutputStream o = ex.getResponseBody();
        o.write(b);
        o.close();
    }
}
