/*
 * Stand-in for the game's server (not rebuilt; a plain stand-in so that the app's code runs).
 * One file on the JDK alone: java stubs/server/tsumego/standin/GameServer.java [port]
 * Listens on 127.0.0.1 (default port 18080) and keeps its state in memory per instance.
 * /api answers the app's commands as CRLF "key=value" lines ending in END; /font/<name>,
 * /thumb/<code>.png, /banner/<i>.png, /tips/<i>.png, /contact and /home serve the rest.
 */
package tsumego.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GameServer {
    /** The server's current app version; check_version answers 1 to an older client. */
    public volatile String serverVersion = "1.0";
    /** Time source (ms) for the daily login bonus, premium time, coin expiry and calculations. */
    public volatile LongSupplier clock = System::currentTimeMillis;
    /** The number of the banner whose image is not found (404), or -1 for none. */
    public volatile int missingBanner = -1;
    /** The parameters of every /api request, in the order they came. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    static final long MIN = 60_000L, DAY = 1440 * MIN;
    static final int ROWS = 10, COLS = 8, N = ROWS * COLS;
    static final List<String> FONTS = List.of("NotoSansCJKjp-Regular.zip", "NotoSans-Regular.zip",
            "NotoSansCJKkr-Regular.zip", "NotoSansCJKsc-Regular.zip", "NotoSansCJKtc-Regular.zip");
    static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    static final int[] RANK_EXP = {0, 20, 50, 100, 180, 300, 450, 650, 900};
    static final String[] RANK = {"15kyu", "12kyu", "10kyu", "8kyu", "6kyu", "4kyu", "2kyu", "1kyu", "1dan"};
    // Shapes drawn for black to move in the top-left corner (X = side to move, O = the other),
    // rows split by '/'; then the correct line as "row,col" moves, first player first.
    static final String[][] SHAPES = {
        {"OO/XX", "0,2"},                        // capture two stones
        {"...XO/XXXXO/OOOOO", "0,1"},            // live: straight three
        {"..XO/.XXO/XXOO/OOO", "0,0"},           // live: bent three in the corner
        {"OO/.X", "0,2 1,0 2,0"},                // atari towards the corner
        {"...OX/OOOOX/XXXXX", "0,1 0,2 0,0"},    // kill: straight three
        {"..OX/.OOX/OOXX/XXX", "0,0 0,1 1,0"},   // kill: bent three in the corner
    };
    static final String[][] TIPS = {
        {"Two eyes", "A group with two separate eyes can never be captured."},
        {"Vital point", "The middle of three empty points in a row is the vital point."},
        {"Atari", "A group with one liberty left is in atari: connect or run."},
        {"The edge", "Push stones towards the edge of the board to take their liberties."},
        {"Bent three", "In a bent three, the point at the bend decides life or death."},
        {"Outside first", "Reduce the eye space from the outside before you play inside."},
    };

    static class Question {
        String code; int level, turn, limit; int[] board; String line; boolean trial;
    }
    static class Pkg {
        String id, title; int level, num, price; List<Question> qs = new ArrayList<>();
    }
    static class Item {
        int type, a, b; String id, name, pkg;
        Item(int type, String id, String name, int a, int b) {
            this.type = type; this.id = id; this.name = name; this.a = a; this.b = b;
        }
        public String toString() { return type + "," + id + "," + name + "," + a + "," + b; }
    }
    static class Lot { String date; boolean paid; int left; long expires; }
    static class Panda {
        String id; int[] board; int mover, targetColor, win; List<Integer> target = new ArrayList<>();
        List<Integer> area = new ArrayList<>(); long start; int polls;
    }
    static class User {
        String key, name, termkey, pushToken, frozenKey; boolean frozen, freePremium;
        long created, premiumUntil, bonusDay = Long.MIN_VALUE; int tickets, exp, tries, solves, used, tips;
        Set<String> owned = new HashSet<>(); Map<String, Integer> best = new HashMap<>();
        List<Lot> lots = new ArrayList<>(); List<String> bought = new ArrayList<>(), uses = new ArrayList<>();
        Panda job;
    }

    private final int requestedPort;
    private HttpServer http;
    private ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> frozenKeys = new HashMap<>();
    private final Set<String> usedKeys = new HashSet<>(), receipts = new HashSet<>();
    private final Map<String, Question> questions = new TreeMap<>();
    private final Map<String, Pkg> packages = new LinkedHashMap<>();
    private final List<Item> shop = new ArrayList<>();
    private final Map<String, Panda> pandas = new HashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private int pandaSeq;

    public GameServer(int port) {
        requestedPort = port;
        questions.put("Q000001", question("Q000001", 1, 0, 0, true));
        questions.put("Q000002", question("Q000002", 2, 3, 0, true));
        questions.put("Q000003", question("Q000003", 3, 4, 0, true));
        shop.add(new Item(1, "pandacoin_100", "100 coins", 100, 120));
        shop.add(new Item(1, "pandacoin_500", "500 coins", 500, 480));
        shop.add(new Item(1, "pandacoin_1200", "1200 coins", 1200, 960));
        shop.add(new Item(21, "premium_30", "premium 30 days", 30, 300));
        shop.add(new Item(31, "shop_daily_ticket", "1 ticket to 10 coins", 10, 1));
        for (int level = 1; level <= 4; level++) {
            for (int p = 1; p <= 2; p++) {
                Pkg k = new Pkg();
                k.id = String.format("P%02d%02d", level, p);
                k.level = level; k.num = p; k.title = "Level " + level + " Set " + p;
                k.price = level <= 2 && p == 1 ? 0 : 50 * (level + p - 1);
                for (int n = 1; n <= 3; n++) {
                    String code = String.format("Q%02d%02d%02d", level, p, n);
                    Question q = question(code, level, (level == 1 ? 0 : 3) + (level + p + n) % 3,
                            (4 * p + n) % 8, false);
                    questions.put(code, q);
                    k.qs.add(q);
                }
                packages.put(k.id, k);
                if (k.price > 0) {
                    Item it = new Item(10 + level, "pack_" + k.id, k.title, k.qs.size(), k.price);
                    it.pkg = k.id;
                    shop.add(it);
                }
            }
        }
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "game-server-standin");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    /** The port actually bound (useful when constructed with port 0). */
    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        s.start();
        System.out.println("Game server stand-in on http://127.0.0.1:" + s.port() + "/api");
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null ? "127.0.0.1:" + port() : host);
            if (path.equals("/api")) {
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                if ("POST".equals(ex.getRequestMethod())) {
                    q.putAll(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
                }
                send(ex, 200, "text/plain; charset=UTF-8", api(q, base).getBytes(UTF_8));
            } else if (path.startsWith("/font/") && FONTS.contains(path.substring(6))) {
                send(ex, 200, "application/zip", files.computeIfAbsent(path, k -> fontZip(path.substring(6))));
            } else if (path.startsWith("/thumb/") && path.endsWith(".png")
                    && questions.containsKey(path.substring(7, path.length() - 4))) {
                send(ex, 200, "image/png", files.computeIfAbsent(path,
                        k -> thumb(questions.get(path.substring(7, path.length() - 4)).board)));
            } else if (path.matches("/(banner|tips)/\\d\\.png") && !path.equals("/banner/" + missingBanner + ".png")) {
                send(ex, 200, "image/png", files.computeIfAbsent(path, k -> picture(path)));
            } else if (path.equals("/contact") || path.equals("/home")) {
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                String body = path.equals("/home") ? "<h1>Tsumego</h1><p>Home page of the game (stand-in).</p>"
                        : "<h1>Contact</h1><p>User: " + html(q.getOrDefault("username", "")) + " ("
                        + html(q.getOrDefault("userkey", "")) + ")</p><p>Write to the support team.</p>";
                send(ex, 200, "text/html; charset=UTF-8",
                        ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (kv.isEmpty()) continue;
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String reply(String cmd, int code, Object... kv) {
        StringBuilder s = new StringBuilder("cmd=").append(cmd.replaceAll("[\r\n]", ""))
                .append("\r\nretcode=").append(code).append("\r\n");
        if (code != 0) s.append("errcode=E").append(code).append("\r\n");
        for (int i = 0; i + 1 < kv.length; i += 2) s.append(kv[i]).append('=').append(kv[i + 1]).append("\r\n");
        return s.append("END\r\n").toString();
    }

    // ---- commands ----

    synchronized String api(Map<String, String> q, String base) {
        String cmd = q.getOrDefault("cmd", "");
        requests.add(q);
        try {
            switch (cmd) {
                case "check_version": return checkVersion(cmd, q);
                case "register": return register(cmd, q);
                case "restore": return restore(cmd, q);
                case "check_banner": return reply(cmd, 0, "banner_num", 2,
                        "banner_url_0", base + "/home", "banner_img_0", base + "/banner/0.png",
                        "banner_url_1", base + "/contact", "banner_img_1", base + "/banner/1.png");
                default: break;
            }
            User u = users.get(q.getOrDefault("userkey", ""));
            if (u == null) return reply(cmd, -11);
            if (cmd.equals("freeze_account")) return freeze(cmd, u);
            if (u.frozen) return reply(cmd, -4);
            switch (cmd) {
                case "login": {
                    u.termkey = q.getOrDefault("termkey", u.termkey);
                    int bonus = bonus(u);
                    return reply(cmd, 0, "userkey", u.key, "username", u.name, "coin", coins(u),
                            "login_ticket", u.tickets, "premium_info", premium(u), "rank", rank(u),
                            "login_bonus", bonus, "free_premium", u.freePremium ? 1 : 0);
                }
                case "check_bonus": {
                    int bonus = bonus(u);
                    return reply(cmd, 0, "coin", coins(u), "login_bonus", bonus, "login_ticket", u.tickets,
                            "premium_info", premium(u));
                }
                case "assign_push_token": {
                    String token = q.getOrDefault("push_token", "");
                    if (token.isEmpty()) return reply(cmd, 1);
                    u.pushToken = token;
                    return reply(cmd, 0);
                }
                case "check_proc": return reply(cmd, 0);
                case "check_status": return reply(cmd, 0, "username", u.name, "coin", coins(u),
                        "login_ticket", u.tickets, "rank", rank(u), "premium_info", premium(u),
                        "answer_status", u.tries + "," + u.solves, "expire", expire(u));
                case "purchase_history": return history(cmd, u);
                case "package_list": return packageList(cmd, u, q);
                case "package_detail": return packageDetail(cmd, u, q);
                case "shop_list": {
                    List<Object> kv = new ArrayList<>(List.of("shop_item_num", shop.size()));
                    for (int i = 0; i < shop.size(); i++) kv.addAll(List.of("shop_item_" + i, shop.get(i)));
                    return reply(cmd, 0, kv.toArray());
                }
                case "purchase_done": return purchase(cmd, u, q.getOrDefault("item_id", ""));
                case "purchase_pandacoin": return pandacoin(cmd, u, q.getOrDefault("uniquekey", ""));
                case "purchase_free_premium": {
                    if (u.freePremium) return reply(cmd, 21);
                    u.freePremium = true;
                    u.premiumUntil = Math.max(now(), u.premiumUntil) + 7 * DAY;
                    return reply(cmd, 0, "premium_info", premium(u));
                }
                case "get_question": case "get_answer": case "post_answer": return play(cmd, u, q);
                case "post_movelist": return q.getOrDefault("question_id", "").startsWith("PT")
                        ? pandaMove(cmd, u, q) : play(cmd, u, q);
                case "get_tips": return tips(cmd, u, q, base);
                case "arrange_board": case "calc_question": return pandaSetup(cmd, u, q);
                case "check_calc_question": return pandaCheck(cmd, u);
                case "abort_calc_question": {
                    if (u.job == null) return reply(cmd, 2);
                    u.job = null;
                    return reply(cmd, 0, "result", 52);
                }
                default: return reply(cmd, -1);
            }
        } catch (RuntimeException e) {
            return reply(cmd, -1);
        }
    }

    private String checkVersion(String cmd, Map<String, String> q) {
        String[] a = q.getOrDefault("version", "").split("\\."), b = serverVersion.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? num(a[i]) : 0, y = i < b.length ? num(b[i]) : 0;
            if (x != y) {
                return x > y ? reply(cmd, 0) : reply(cmd, 1, "message",
                        "Version " + serverVersion + " is available.<BR>Please update the app.");
            }
        }
        return reply(cmd, 0);
    }

    private static int num(String s) {
        return s.matches("\\d{1,9}") ? Integer.parseInt(s) : 0;
    }

    private String register(String cmd, Map<String, String> q) {
        String name = q.getOrDefault("username", "").trim();
        if (name.isEmpty() || name.length() > 20 || !name.matches("[^,=<>&\"\\p{Cntrl}]+")) return reply(cmd, 1);
        for (User o : users.values()) if (o.name.equalsIgnoreCase(name)) return reply(cmd, 2);
        User u = new User();
        u.key = newKey("U", 16);
        u.name = name;
        u.termkey = q.get("termkey");
        u.created = now();
        credit(u, 200, false, 1);
        users.put(u.key, u);
        return reply(cmd, 0, "userkey", u.key, "username", u.name);
    }

    private String freeze(String cmd, User u) {
        if (u.frozen) return reply(cmd, 1);
        String key;
        do {
            key = "";
            for (int i = 0; i < 8; i++) key += "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32));
        } while (frozenKeys.containsKey(key) || usedKeys.contains(key));
        u.frozen = true;
        u.frozenKey = key;
        frozenKeys.put(key, u);
        return reply(cmd, 0, "frozen_key", key);
    }

    private String restore(String cmd, Map<String, String> q) {
        String key = q.getOrDefault("frozen_key", "").trim().toUpperCase(Locale.ROOT);
        if (usedKeys.contains(key)) return reply(cmd, 3);
        User u = frozenKeys.remove(key);
        if (u == null) return reply(cmd, 2);
        usedKeys.add(key);
        users.remove(u.key);
        u.key = newKey("U", 16);
        u.termkey = q.get("termkey");
        u.frozen = false;
        u.frozenKey = null;
        users.put(u.key, u);
        return reply(cmd, 0, "userkey", u.key);
    }

    private String newKey(String prefix, int len) {
        String k;
        do {
            StringBuilder s = new StringBuilder(prefix);
            for (int i = 0; i < len; i++) s.append(Character.forDigit(random.nextInt(16), 16));
            k = s.toString();
        } while (users.containsKey(k));
        return k;
    }

    // ---- account values ----

    long now() {
        return clock.getAsLong();
    }

    private String date(long ms) {
        return DateTimeFormatter.ofPattern("yyyy/MM/dd").format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));
    }

    /** First login or check_bonus of a day: one login ticket (login_bonus) and 10 bonus coins. */
    private int bonus(User u) {
        long day = LocalDate.ofInstant(Instant.ofEpochMilli(now()), ZoneId.systemDefault()).toEpochDay();
        if (u.bonusDay == day) return 0;
        u.bonusDay = day;
        u.tickets++;
        credit(u, 10, false, 3);
        return 1;
    }

    /** Left time as "days,hours,minutes" (minutes rounded up). */
    private static String dhm(long ms) {
        long m = (ms + MIN - 1) / MIN;
        return m / 1440 + "," + m % 1440 / 60 + "," + m % 60;
    }

    private String premium(User u) {
        return u.premiumUntil > now() ? dhm(u.premiumUntil - now()) : "-1,0,0";
    }

    private boolean isPremium(User u) {
        return u.premiumUntil > now();
    }

    private static String rank(User u) {
        int i = 0;
        while (i + 1 < RANK_EXP.length && u.exp >= RANK_EXP[i + 1]) i++;
        return RANK[i] + "," + u.exp + "," + (i + 1 < RANK_EXP.length ? RANK_EXP[i + 1] - u.exp : 0);
    }

    /** Coins held; free coins expire 30 days after they were given, paid coins never. */
    private int coins(User u) {
        for (Lot l : u.lots) if (l.left > 0 && l.expires <= now()) u.uses.add(date(l.expires) + ",31," + l.left);
        u.lots.removeIf(l -> l.left <= 0 || l.expires <= now());
        u.lots.sort(Comparator.comparingLong(l -> l.expires));
        return u.lots.stream().mapToInt(l -> l.left).sum();
    }

    // History types: purchase 0 coin pack, 1 gift on registering, 2 coins for a ticket, 3 daily
    // bonus coins; use 11-14 package of that level, 21 premium, 22 premium extended, 31 expired.
    private void credit(User u, int coins, boolean paid, int type) {
        Lot l = new Lot();
        l.date = date(now());
        l.paid = paid;
        l.left = coins;
        l.expires = paid ? Long.MAX_VALUE : now() + 30 * DAY;
        u.lots.add(l);
        u.bought.add(l.date + "," + type + "," + coins);
    }

    private boolean spend(User u, int coins, int type) {
        if (coins(u) < coins) return false;
        int rest = coins;
        for (Lot l : u.lots) {
            int take = Math.min(rest, l.left);
            l.left -= take;
            rest -= take;
        }
        u.used += coins;
        u.uses.add(date(now()) + "," + type + "," + coins);
        return true;
    }

    private String expire(User u) {
        coins(u);
        for (Lot l : u.lots) {
            if (!l.paid) return l.date + "," + l.left + "," + (l.expires - now() + DAY - 1) / DAY;
        }
        return "-,0,0";
    }

    private String history(String cmd, User u) {
        int paid = 0, free = 0;
        coins(u);
        List<Object> kv = new ArrayList<>(), exp = new ArrayList<>();
        for (Lot l : u.lots) {
            if (l.paid) {
                paid += l.left;
            } else {
                free += l.left;
                exp.addAll(List.of("expire_" + exp.size() / 2, date(l.expires) + "," + l.left + ","
                        + (l.expires - now() + DAY - 1) / DAY));
            }
        }
        kv.addAll(List.of("coin_info", paid + "," + free + "," + u.used + "," + free, "purchase_num", u.bought.size()));
        for (int i = 0; i < u.bought.size(); i++) kv.addAll(List.of("purchase_" + i, u.bought.get(i)));
        kv.addAll(List.of("use_num", u.uses.size()));
        for (int i = 0; i < u.uses.size(); i++) kv.addAll(List.of("use_" + i, u.uses.get(i)));
        kv.addAll(List.of("expire_num", exp.size() / 2));
        kv.addAll(exp);
        return reply(cmd, 0, kv.toArray());
    }

    // ---- packages and shop ----

    private static boolean owns(User u, Pkg k) {
        return k.price == 0 || u.owned.contains(k.id);
    }

    private String packageList(String cmd, User u, Map<String, String> q) {
        int type = Integer.parseInt(q.getOrDefault("package_type", ""));
        if (type % 10 < 1 || type % 10 > 4 || type > 14) return reply(cmd, 1);
        List<Object> kv = new ArrayList<>();
        for (Pkg k : packages.values()) {
            if (k.level != type % 10) continue;
            String head = k.id + "," + k.title + "," + k.price + "," + k.qs.size() + ",";
            long left = u.created + (k.num == 1 ? 30 : 7) * DAY - now();
            if (owns(u, k)) kv.addAll(List.of("package_" + kv.size() / 2, head + "1,0,0,0"));
            else if (type < 10 && left > 0) kv.addAll(List.of("package_" + kv.size() / 2, head + "0," + dhm(left)));
        }
        kv.addAll(0, List.of("package_num", kv.size() / 2));
        return reply(cmd, 0, kv.toArray());
    }

    private String packageDetail(String cmd, User u, Map<String, String> q) {
        Pkg k = packages.get(q.getOrDefault("package_id", ""));
        if (k == null) return reply(cmd, 2);
        List<Object> kv = new ArrayList<>(List.of("package_coin", k.price, "question_num", k.qs.size(),
                "package_version", 1, "package_bought", owns(u, k) || isPremium(u) ? 1 : 0));
        for (int i = 0; i < k.qs.size(); i++) {
            kv.addAll(List.of("question_" + i, k.qs.get(i).code + "," + k.qs.get(i).limit + ","
                    + (u.best.containsKey(k.qs.get(i).code) ? 1 : 0)));
        }
        return reply(cmd, 0, kv.toArray());
    }

    private String purchase(String cmd, User u, String id) {
        Item it = shop.stream().filter(i -> i.id.equalsIgnoreCase(id)).findFirst().orElse(null);
        if (it == null || it.type == 1) return reply(cmd, 2);
        if (it.type == 21) {
            if (!spend(u, it.b, isPremium(u) ? 22 : 21)) return reply(cmd, 11);
            u.premiumUntil = Math.max(now(), u.premiumUntil) + it.a * DAY;
        } else if (it.type == 31) {
            if (u.tickets < it.b) return reply(cmd, 12);
            u.tickets -= it.b;
            credit(u, it.a, false, 2);
        } else {
            Pkg k = packages.get(it.pkg);
            if (owns(u, k)) return reply(cmd, 21);
            if (!spend(u, k.price, it.type)) return reply(cmd, 11);
            u.owned.add(k.id);
        }
        return reply(cmd, 0, "login_ticket", u.tickets, "coin", coins(u), "premium_info", premium(u),
                "premuim_info", premium(u));
    }

    private String pandacoin(String cmd, User u, String key) {
        if (key.isEmpty() || key.contains("\r") || key.contains("\n")) return reply(cmd, 2);
        if (receipts.contains(key)) return reply(cmd, 1, "coin", coins(u), "uniquekey", key);
        Matcher m = Pattern.compile("\"productId\"\\s*:\\s*\"([^\"]*)\"").matcher(key);
        Item it = null;
        if (m.find()) {
            for (Item i : shop) if (i.type == 1 && i.id.equalsIgnoreCase(m.group(1))) it = i;
        }
        if (it == null) return reply(cmd, 2, "uniquekey", key);
        receipts.add(key);
        credit(u, it.a, true, 0);
        return reply(cmd, 0, "coin", coins(u), "uniquekey", key);
    }

    // ---- questions ----

    private Question question(String code, int level, int shape, int t, boolean trial) {
        Question q = new Question();
        q.code = code;
        q.level = level;
        q.trial = trial;
        q.turn = (t & 4) != 0 ? 2 : 1;
        q.board = new int[N];
        String[] rows = SHAPES[shape][0].split("/");
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                char ch = rows[r].charAt(c);
                if (ch != '.') q.board[tr(r, c, t)] = ch == 'X' ? q.turn : 3 - q.turn;
            }
        }
        String[] moves = SHAPES[shape][1].split(" ");
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < moves.length; i++) {
            String[] rc = moves[i].split(",");
            line.append(mv(tr(Integer.parseInt(rc[0]), Integer.parseInt(rc[1]), t), i % 2 == 0 ? q.turn : 3 - q.turn));
        }
        q.line = line.toString();
        q.limit = 30 + 15 * (moves.length - 1);
        return q;
    }

    /** Transform t: bit 0 mirrors the columns, bit 1 the rows (bit 2, colours, is applied by the caller). */
    private static int tr(int r, int c, int t) {
        return ((t & 2) != 0 ? ROWS - 1 - r : r) * COLS + ((t & 1) != 0 ? COLS - 1 - c : c);
    }

    private boolean canPlay(User u, Question q) {
        return q.trial || isPremium(u) || owns(u, packages.get(q.code.substring(0, 5).replace('Q', 'P')));
    }

    /** Moves of movelist matched along the line, line length + 1 past its end, -1 off the line. */
    private static int follow(String movelist, String line) {
        String m = movelist.toLowerCase(Locale.ROOT), l = line.toLowerCase(Locale.ROOT);
        if (m.length() % 2 != 0) return -1;
        if (l.startsWith(m)) return m.length() / 2;
        return m.startsWith(l) ? l.length() / 2 + 1 : -1;
    }

    private String play(String cmd, User u, Map<String, String> p) {
        Question q = questions.get(p.getOrDefault("question_id", ""));
        if (q == null) return reply(cmd, 2);
        if (!canPlay(u, q)) return reply(cmd, 3);
        if (cmd.equals("get_question")) {
            return reply(cmd, 0, "question_id", q.code, "turn", q.turn,
                    "best_time", q.trial ? -2 : u.best.getOrDefault(q.code, -1), "time_limit", q.limit,
                    "board", encode(q.board, 2));
        }
        if (cmd.equals("get_answer")) return reply(cmd, 0, "movelist", q.line);
        String ml = p.getOrDefault("movelist", "");
        int k = follow(ml, q.line), len = q.line.length() / 2;
        if (cmd.equals("post_movelist")) {
            if (k < 0) return reply(cmd, 0, "result", 11);
            if (k >= len) return reply(cmd, 0, "result", 1);
            return reply(cmd, 0, "result", 0, "movelist", ml + q.line.substring(2 * k, 2 * k + 2));
        }
        if (k > 0 && k < len && k % 2 == 1) {
            return reply(cmd, 0, "result", 0, "movelist", ml + q.line.substring(2 * k, 2 * k + 2));
        }
        u.tries++;
        if (k != len) return reply(cmd, 0, "result", 11);
        u.solves++;
        int time = num(p.getOrDefault("time", "0")), gain = 0;
        if (!q.trial) {
            if (!u.best.containsKey(q.code)) gain = time <= q.limit ? 10 * q.level : 5 * q.level;
            u.best.merge(q.code, time, Math::min);
        }
        u.exp += gain;
        return reply(cmd, 0, "result", time <= q.limit ? 1 : 2, "rank", gain + "," + rank(u));
    }

    // ---- Panda Teacher ----

    private String tips(String cmd, User u, Map<String, String> q, String base) {
        int count = Math.max(1, Math.min(10, num(q.getOrDefault("count", "4"))));
        List<Object> kv = new ArrayList<>(List.of("count", count));
        for (int i = 0; i < count; i++) {
            int t = u.tips++ % TIPS.length, layout = i % 3;
            kv.addAll(List.of("layout_" + i, layout, "tips_title_" + i, TIPS[t][0], "tips_text_" + i, TIPS[t][1]));
            if (layout > 0) kv.addAll(List.of("tips_image_" + i, base + "/tips/" + t + ".png"));
        }
        return reply(cmd, 0, kv.toArray());
    }

    /** arrange_board and calc_question: checks the three boards, then answers or starts a job. */
    private String pandaSetup(String cmd, User u, Map<String, String> q) {
        if (!isPremium(u)) return reply(cmd, 1);
        int[] t = decode(q.get("board_target"), 2), in = decode(q.get("board_inner"), 2),
                out = decode(q.get("board_outer"), 2);
        if (t == null || in == null || out == null) return reply(cmd, 99);
        Panda panda = new Panda();
        panda.board = new int[N];
        int top = ROWS, left = COLS, bottom = -1, right = -1;
        for (int p = 0; p < N; p++) {
            // The app sends the target stones among the inner stones too.
            if ((t[p] | in[p]) != 0 && out[p] != 0 || t[p] != 0 && in[p] != 0 && t[p] != in[p]) return reply(cmd, 13);
            panda.board[p] = t[p] | in[p] | out[p];
            if (t[p] != 0) {
                if (panda.targetColor != 0 && panda.targetColor != t[p]) return reply(cmd, 12);
                panda.targetColor = t[p];
                panda.target.add(p);
            }
            if (t[p] != 0 || in[p] != 0) {
                top = Math.min(top, p / COLS); bottom = Math.max(bottom, p / COLS);
                left = Math.min(left, p % COLS); right = Math.max(right, p % COLS);
            }
        }
        if (panda.target.isEmpty()) return reply(cmd, 11);
        for (int p = 0; p < N; p++) if (panda.board[p] != 0 && libs(panda.board, group(panda.board, p)).isEmpty()) return reply(cmd, 53);
        int[] area = new int[N];
        for (int r = Math.max(0, top - 1); r <= Math.min(ROWS - 1, bottom + 1); r++) {
            for (int c = Math.max(0, left - 1); c <= Math.min(COLS - 1, right + 1); c++) {
                area[r * COLS + c] = 1;
                panda.area.add(r * COLS + c);
            }
        }
        if (cmd.equals("arrange_board")) {
            // Closes the area with a wall of outer stones of the other colour on the empty points around it.
            for (int r = Math.max(0, top - 2); r <= Math.min(ROWS - 1, bottom + 2); r++) {
                for (int c = Math.max(0, left - 2); c <= Math.min(COLS - 1, right + 2); c++) {
                    if (area[r * COLS + c] == 0 && panda.board[r * COLS + c] == 0) out[r * COLS + c] = 3 - panda.targetColor;
                }
            }
            return reply(cmd, 0, "board_outer", encode(out, 2), "board_area", encode(area, 1));
        }
        panda.mover = "2".equals(q.get("turn")) ? 2 : 1;
        panda.win = best(panda.board, panda.mover, panda);
        panda.start = now();
        u.job = panda;
        return reply(cmd, 0, "result", 0);
    }

    /** Running for 1.5 s or until the second check, then solved (2 = lives, 4 = killed) or 51. */
    private String pandaCheck(String cmd, User u) {
        Panda panda = u.job;
        if (panda == null) return reply(cmd, 2);
        if (++panda.polls < 2 && now() - panda.start < 1500) return reply(cmd, 0, "result", 0);
        if (panda.win < 0) return reply(cmd, 0, "result", 51);
        if (panda.id == null) {
            panda.id = "PT" + String.format("%06d", ++pandaSeq);
            pandas.put(panda.id, panda);
        }
        return reply(cmd, 0, "result", panda.mover == panda.targetColor ? 2 : 4, "winpos", mv(panda.win, panda.mover), "question_id", panda.id);
    }

    /** Replays the moves on the entered board and answers for the other side until the line ends. */
    private String pandaMove(String cmd, User u, Map<String, String> q) {
        Panda panda = pandas.get(q.get("question_id"));
        if (panda == null) return reply(cmd, 1);
        if (!isPremium(u)) return reply(cmd, 3);
        String ml = q.getOrDefault("movelist", "");
        if (ml.isEmpty() || ml.length() % 2 != 0) return reply(cmd, 12);
        int[] b = panda.board;
        int last = 0;
        for (int i = 0; i < ml.length(); i += 2) {
            int p = at(ml.substring(i, i + 2));
            if (p < 0) return reply(cmd, 12);
            last = Character.isUpperCase(ml.charAt(i)) ? 1 : 2;
            int[] n = play(b, p, last);
            if (n != null) b = n;
        }
        if (targetLibs(b, panda) < 0) return reply(cmd, 0, "result", 1);
        if (ml.length() >= 60) return reply(cmd, 0, "result", 4);
        int r = best(b, 3 - last, panda);
        if (r < 0) return reply(cmd, 0, "result", 3);
        return reply(cmd, 0, "result", 0, "movelist", ml + mv(r, 3 - last));
    }

    /** Best point in the area: the attacker takes the most liberties of the target, the defender keeps the most. */
    private static int best(int[] b, int color, Panda panda) {
        int best = -1, score = Integer.MIN_VALUE;
        for (int p : panda.area) {
            int[] n = play(b, p, color);
            if (n == null) continue;
            int l = targetLibs(n, panda);
            int s = (color == panda.targetColor ? l * 100 : l < 0 ? 10000 : -l * 100) + Math.min(99, libs(n, group(n, p)).size());
            if (s > score) {
                score = s;
                best = p;
            }
        }
        return best;
    }

    // ---- board ----

    private static int[] adj(int p) {
        int r = p / COLS, c = p % COLS;
        List<Integer> a = new ArrayList<>(4);
        if (r > 0) a.add(p - COLS);
        if (r < ROWS - 1) a.add(p + COLS);
        if (c > 0) a.add(p - 1);
        if (c < COLS - 1) a.add(p + 1);
        return a.stream().mapToInt(Integer::intValue).toArray();
    }

    private static Set<Integer> group(int[] b, int p) {
        Set<Integer> g = new HashSet<>(List.of(p));
        Deque<Integer> todo = new ArrayDeque<>(g);
        while (!todo.isEmpty()) {
            for (int n : adj(todo.pop())) if (b[n] == b[p] && g.add(n)) todo.push(n);
        }
        return g;
    }

    private static Set<Integer> libs(int[] b, Set<Integer> g) {
        Set<Integer> l = new HashSet<>();
        for (int p : g) for (int n : adj(p)) if (b[n] == 0) l.add(n);
        return l;
    }

    /** The board after color plays p (captures done), or null if p is taken or the move is suicide. */
    static int[] play(int[] b, int p, int color) {
        if (p < 0 || p >= N || b[p] != 0) return null;
        int[] n = b.clone();
        n[p] = color;
        for (int a : adj(p)) {
            if (n[a] == 3 - color) {
                Set<Integer> g = group(n, a);
                if (libs(n, g).isEmpty()) for (int s : g) n[s] = 0;
            }
        }
        return libs(n, group(n, p)).isEmpty() ? null : n;
    }

    /** Liberties of the groups holding the target stones still on the board, -1 when all are captured. */
    private static int targetLibs(int[] b, Panda panda) {
        Set<Integer> stones = new HashSet<>();
        for (int p : panda.target) if (b[p] == panda.targetColor) stones.addAll(group(b, p));
        return stones.isEmpty() ? -1 : libs(b, stones).size();
    }

    static String mv(int p, int color) {
        String s = "" + (char) ('H' - p % COLS) + (char) ('A' + p / COLS);
        return color == 2 ? s.toLowerCase(Locale.ROOT) : s;
    }

    static int at(String m) {
        int c = 'H' - Character.toUpperCase(m.charAt(0)), r = Character.toUpperCase(m.charAt(1)) - 'A';
        return c < 0 || c >= COLS || r < 0 || r >= ROWS ? -1 : r * COLS + c;
    }

    /** Planes of 80 bits (black, then white) as hex with each pair of digits swapped; 1 = black, 2 = white. */
    static String encode(int[] b, int planes) {
        char[] h = new char[planes * 20];
        for (int i = 0; i < h.length; i++) {
            int d = 0;
            for (int k = 0; k < 4; k++) d = d * 2 + (b[(i * 4 + k) % N] == (i * 4 + k) / N + 1 ? 1 : 0);
            h[i ^ 1] = Character.toUpperCase(Character.forDigit(d, 16));
        }
        return new String(h);
    }

    static int[] decode(String hex, int planes) {
        if (hex == null || hex.length() != planes * 20) return null;
        int[] b = new int[N];
        for (int i = 0; i < hex.length(); i++) {
            int d = Character.digit(hex.charAt(i ^ 1), 16);
            if (d < 0) return null;
            for (int k = 0; k < 4; k++) if ((d >> (3 - k) & 1) == 1) b[(i * 4 + k) % N] = (i * 4 + k) / N + 1;
        }
        return b;
    }

    // ---- files ----

    private static byte[] fontZip(String name) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
                zip.putNextEntry(new java.util.zip.ZipEntry(name.replace(".zip", ".ttf")));
                zip.write(Files.readAllBytes(Paths.get(FONT_FILE)));
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The question's board: 12 px points on a wooden square, black and white stones. */
    private static byte[] thumb(int[] board) {
        BufferedImage img = new BufferedImage(COLS * 12, ROWS * 12, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(222, 184, 115));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(new Color(90, 60, 20));
        for (int r = 0; r < ROWS; r++) g.drawLine(6, r * 12 + 6, COLS * 12 - 6, r * 12 + 6);
        for (int c = 0; c < COLS; c++) g.drawLine(c * 12 + 6, 6, c * 12 + 6, ROWS * 12 - 6);
        for (int p = 0; p < N; p++) {
            if (board[p] == 0) continue;
            g.setColor(board[p] == 1 ? Color.BLACK : Color.WHITE);
            g.fillOval(p % COLS * 12 + 1, p / COLS * 12 + 1, 10, 10);
        }
        g.dispose();
        return png(img);
    }

    /** Placeholder banner (blue / green bar) or tip picture (orange card) with one white circle. */
    private static byte[] picture(String path) {
        boolean banner = path.startsWith("/banner/");
        int i = path.charAt(path.length() - 5) - '0';
        BufferedImage img = new BufferedImage(banner ? 640 : 240, banner ? 120 : 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(banner ? (i % 2 == 0 ? new Color(40, 90, 200) : new Color(40, 150, 70)) : new Color(240, 150, 40));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.WHITE);
        g.fillOval(img.getWidth() / 2 - 40 + (banner ? 0 : i * 5), img.getHeight() / 2 - 40, 80, 80);
        g.dispose();
        return png(img);
    }
}
