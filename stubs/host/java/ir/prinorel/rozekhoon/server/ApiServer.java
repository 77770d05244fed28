/*
 * Stand-in for the app's API server, used by the tests and the start command. It is NOT the real
 * service: it answers the requests the app's screens send (told apart by the form field "req")
 * from seed.json and from what earlier requests stored in memory.
 */
package ir.prinorel.rozekhoon.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    /** One user account; premium is the last day the account's premium runs (null: never had). */
    private static class Account {
        String name, email, password, referCode;
        LocalDate premiumUntil;
        int referrals, claimed;
        List<String[]> history = new ArrayList<>(); // {title, from, to}
    }

    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final HttpServer server;
    private final String base;
    private final JSONObject seed;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, Account> accountsByToken = new HashMap<>();
    private final Map<String, Account> accountsByCode = new HashMap<>();
    private final Map<String, String> introducerByDevice = new HashMap<>();
    private final Set<String> confirmedPurchases = new HashSet<>();
    private final Map<String, String> nextReplies = new HashMap<>();

    private ApiServer(int port) throws IOException {
        seed = loadSeed();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/api", this::handle);
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer api = new ApiServer(port);
        api.server.start();
        return api;
    }

    public void stop() {
        server.stop(0);
    }

    /** The market stand-in: marks a purchase token as paid. */
    public synchronized void marketConfirms(String purchaseToken) {
        confirmedPurchases.add(purchaseToken);
    }

    /** Publishes a new database: lastversion reports a lastdbver one higher. */
    public synchronized void publishNewDatabase() throws JSONException {
        JSONObject v = seed.getJSONObject("version");
        v.put("lastdbver", v.getInt("lastdbver") + 1);
    }

    /** Test-only: the next request of this kind gets this reply instead of the computed one. */
    public synchronized void answerNext(String req, String reply) {
        nextReplies.put(req, reply);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        ApiServer api = start(port);
        System.out.println("API stand-in listening on " + api.base + "/api");
    }

    private static JSONObject loadSeed() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/ir/prinorel/rozekhoon/server/seed.json")) {
            if (in == null) throw new IOException("seed.json not found on the class path");
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("seed.json is not valid JSON", e);
        }
    }

    // ---- HTTP plumbing ----

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String next = nextReplies.remove(form.getOrDefault("req", ""));
            reply = next != null ? next : answer(form).toString();
        } catch (Exception e) {
            reply = "{\"res\":\"خطایی در سرور رخ داد.\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private JSONObject answer(Map<String, String> f) throws JSONException {
        String req = f.getOrDefault("req", "");
        switch (req) {
            case "lastversion": return lastVersion(f.getOrDefault("token", ""), f.getOrDefault("devicedate", ""));
            case "getdb": return getDb();
            case "getcatcontents": return catContents(f.getOrDefault("catid", ""));
            case "getmadahi": return madahi(f.getOrDefault("id", ""), f.getOrDefault("token", ""), false);
            case "getmadahifile": return madahi(f.getOrDefault("id", ""), f.getOrDefault("token", ""), true);
            case "getpremiumlist": return premiumList();
            case "marketpayreq": return marketPayReq(f.getOrDefault("token", ""));
            case "marketpayinquire": return marketPayInquire(f.getOrDefault("buytoken", ""), f.getOrDefault("sku", ""), f.getOrDefault("token", ""));
            case "introducedata": return introduceData(f.getOrDefault("token", ""), f.getOrDefault("deviceid", ""));
            case "saveintroduce": return saveIntroduce(f.getOrDefault("deviceid", ""), f.getOrDefault("code", "").trim());
            case "giveintroduceprem": return giveIntroducePrem(f.getOrDefault("token", ""));
            case "getuserpremiums": return userPremiums(f.getOrDefault("token", ""));
            case "login": return login(f.getOrDefault("email", "").trim(), f.getOrDefault("password", ""));
            case "register": return register(f.getOrDefault("name", "").trim(), f.getOrDefault("email", "").trim(), f.getOrDefault("password", ""));
            case "geteffects": return effects();
            default: return res("درخواست نامعتبر است.");
        }
    }

    private static JSONObject res(String value) throws JSONException {
        return new JSONObject().put("res", value);
    }

    // ---- seed helpers ----

    private JSONArray cats() throws JSONException { return seed.getJSONArray("categories"); }

    private JSONArray items() throws JSONException { return seed.getJSONArray("items"); }

    private JSONObject findById(JSONArray rows, String id) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            if (String.valueOf(rows.getJSONObject(i).getInt("id")).equals(id)) return rows.getJSONObject(i);
        }
        return null;
    }

    private JSONObject findPackage(String sku) throws JSONException {
        JSONArray packages = seed.getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
            if (packages.getJSONObject(i).getString("sku").equals(sku)) return packages.getJSONObject(i);
        }
        return null;
    }

    /** [1,4] becomes ",1,4,"; an empty list becomes "". */
    private static String commaWrapped(JSONArray ids) throws JSONException {
        if (ids.length() == 0) return "";
        StringBuilder sb = new StringBuilder(",");
        for (int i = 0; i < ids.length(); i++) sb.append(ids.get(i)).append(',');
        return sb.toString();
    }

    private static boolean contains(JSONArray ids, String id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) if (String.valueOf(ids.get(i)).equals(id)) return true;
        return false;
    }

    /** A getdb table's first two rows: the column definitions, then the column names. */
    private static JSONArray table(String... definitions) {
        JSONArray names = new JSONArray();
        for (String d : definitions) names.put(d.substring(0, d.indexOf(' ')));
        return new JSONArray().put(new JSONArray(Arrays.asList(definitions))).put(names);
    }

    private static JSONArray row(Object... values) {
        JSONArray row = new JSONArray();
        for (Object v : values) row.put(String.valueOf(v));
        return row;
    }

    // ---- account helpers ----

    private Account account(String token) {
        return token.isEmpty() ? null : accountsByToken.get(token);
    }

    private static boolean premiumRuns(Account a, LocalDate day) {
        return a != null && a.premiumUntil != null && !a.premiumUntil.isBefore(day);
    }

    private String randomString(String chars, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private String newToken(Account a) {
        String token = randomString("0123456789abcdef", 32);
        accountsByToken.put(token, a);
        return token;
    }

    /** Adds days to the account's premium, from today when none runs; returns whether one ran. */
    private boolean addPremium(Account a, int days, String title) {
        LocalDate today = LocalDate.now();
        boolean running = premiumRuns(a, today);
        LocalDate from = running ? a.premiumUntil : today;
        a.premiumUntil = from.plusDays(days);
        a.history.add(new String[]{title, from.toString(), a.premiumUntil.toString()});
        return running;
    }

    // ---- requests ----

    private JSONObject lastVersion(String token, String deviceDate) throws JSONException {
        JSONObject v = seed.getJSONObject("version");
        JSONObject catVersions = new JSONObject();
        for (int i = 0; i < cats().length(); i++) {
            JSONObject c = cats().getJSONObject(i);
            catVersions.put(String.valueOf(c.getInt("id")), c.getInt("version"));
        }
        LocalDate day;
        try {
            day = LocalDate.parse(deviceDate);
        } catch (Exception e) {
            day = LocalDate.now();
        }
        Account a = account(token);
        boolean active = a != null && a.premiumUntil != null && a.premiumUntil.isAfter(day);
        JSONObject out = res("ok")
                .put("lastcatsversion", catVersions)
                .put("lastdbver", v.getInt("lastdbver"))
                .put("maindatalastver", v.getInt("maindatalastver"))
                .put("appdllink", v.getString("appdllink"))
                .put("lastversioncode", v.getInt("lastversioncode"))
                .put("forceversioncode", v.getInt("forceversioncode"))
                .put("lastversiondesc", v.getString("lastversiondesc"))
                .put("lasteffectver", v.getInt("lasteffectver"))
                .put("premium", active ? "active" : "deleted");
        if (!token.isEmpty() && a == null) out.put("login", "invalid");
        return out;
    }

    private JSONObject getDb() throws JSONException {
        JSONArray catsTable = table("id INTEGER PRIMARY KEY", "title TEXT", "parent TEXT", "hassub TEXT", "ordering INTEGER",
                "imgurl TEXT", "description TEXT", "hasdata INTEGER", "currentversion INTEGER", "lastversion INTEGER");
        for (int i = 0; i < cats().length(); i++) {
            JSONObject c = cats().getJSONObject(i);
            catsTable.put(row(c.getInt("id"), c.getString("title"), commaWrapped(c.getJSONArray("parent")),
                    c.getBoolean("hassub") ? "1" : "", c.getInt("ordering"), "", c.getString("description"), "", "", "0"));
        }
        JSONArray datasTable = table("id INTEGER PRIMARY KEY", "title TEXT", "singer TEXT", "hasfile TEXT", "length TEXT",
                "isfree TEXT", "cat TEXT", "text TEXT", "currentversion INTEGER", "lastversion INTEGER");
        JSONArray sectionsTable = table("id INTEGER PRIMARY KEY", "type TEXT", "title TEXT", "cats TEXT", "imgurl TEXT",
                "link TEXT", "ordering INTEGER");
        JSONArray sections = seed.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject s = sections.getJSONObject(i);
            boolean banner = s.getString("type").equals("2");
            sectionsTable.put(row(s.getInt("id"), s.getString("type"), s.getString("title"), commaWrapped(s.getJSONArray("cats")),
                    banner ? base + s.getString("imgurl") : "", banner ? s.getString("link") : "", s.getInt("ordering")));
        }
        JSONObject data = new JSONObject().put("cats", catsTable).put("datas", datasTable).put("sections", sectionsTable);
        return new JSONObject().put("data", data);
    }

    private JSONObject catContents(String catId) throws JSONException {
        JSONObject cat = findById(cats(), catId);
        if (cat == null) return res("این دسته پیدا نشد.");
        JSONArray data = new JSONArray().put(row("id", "title", "singer", "hasfile", "length", "isfree", "cat", "lastversion"));
        for (int i = 0; i < items().length(); i++) {
            JSONObject it = items().getJSONObject(i);
            if (!contains(it.getJSONArray("cats"), catId)) continue;
            data.put(row(it.getInt("id"), it.getString("title"), it.getString("singer"), it.getBoolean("hasfile") ? "1" : "",
                    it.getString("length"), it.getBoolean("isfree") ? "1" : "", commaWrapped(it.getJSONArray("cats")), it.getInt("version")));
        }
        return new JSONObject().put("version", cat.getInt("version")).put("data", data);
    }

    /** getmadahi (text) and getmadahifile (audio address) share the access rule. */
    private JSONObject madahi(String id, String token, boolean wantFile) throws JSONException {
        JSONObject it = findById(items(), id);
        if (it == null) return res("این متن پیدا نشد.");
        Account a = account(token);
        boolean premium = premiumRuns(a, LocalDate.now());
        if (!it.getBoolean("isfree") && !premium) return res("برای دسترسی به این مورد اشتراک ویژه لازم است.");
        if (wantFile && !it.getBoolean("hasfile")) return res("این مورد فایل صوتی ندارد.");
        JSONObject out = res("ok").put("premium", premium ? "active" : "deleted");
        if (!token.isEmpty() && a == null) out.put("login", "invalid");
        if (wantFile) return out.put("audioUrl", base + "/audio/" + it.getInt("id") + ".mp3");
        return out.put("text", it.getString("text")).put("version", it.getInt("version"));
    }

    private JSONObject premiumList() throws JSONException {
        JSONArray data = new JSONArray();
        JSONArray packages = seed.getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
            JSONObject p = packages.getJSONObject(i);
            data.put(row(p.getString("sku"), p.getString("title"), p.getString("price")));
        }
        return new JSONObject().put("data", data);
    }

    private JSONObject marketPayReq(String token) throws JSONException {
        if (account(token) == null) return res("noaccount");
        return res("uservalid").put("rsa", seed.getString("rsa"));
    }

    private JSONObject marketPayInquire(String buyToken, String sku, String token) throws JSONException {
        Account a = account(token);
        JSONObject pack = findPackage(sku);
        if (a == null || pack == null || !confirmedPurchases.contains(buyToken)) {
            return new JSONObject().put("status", "notpayed");
        }
        confirmedPurchases.remove(buyToken);
        addPremium(a, pack.getInt("days"), pack.getString("title"));
        String finish = a.premiumUntil.toString();
        return new JSONObject().put("status", "ispayed")
                .put("message", "«" + pack.getString("title") + "» فعال شد و تا " + finish + " اعتبار دارد.")
                .put("finishdate", finish);
    }

    private JSONObject introduceData(String token, String deviceId) throws JSONException {
        Account a = account(token);
        JSONObject out = res("ok").put("desc", seed.getString("referralDesc"))
                .put("refercode", a == null ? "" : a.referCode)
                .put("refercount", (a == null ? 0 : a.referrals - a.claimed) + " عدد");
        String introducer = introducerByDevice.get(deviceId);
        if (!deviceId.isEmpty() && introducer != null) out.put("introducedby", "معرف شما: <b>" + introducer + "</b>");
        return out;
    }

    private JSONObject saveIntroduce(String deviceId, String code) throws JSONException {
        Account owner = accountsByCode.get(code.toUpperCase());
        if (owner == null) return res("کد معرف پیدا نشد.");
        if (deviceId.isEmpty()) return res("شناسه دستگاه نامعتبر است.");
        if (introducerByDevice.containsKey(deviceId)) return res("برای این دستگاه قبلا معرف ثبت شده است.");
        introducerByDevice.put(deviceId, owner.referCode);
        owner.referrals++;
        return res("saved");
    }

    private JSONObject giveIntroducePrem(String token) throws JSONException {
        Account a = account(token);
        if (a == null) return res("ابتدا وارد حساب کاربری خود شوید.");
        int unclaimed = a.referrals - a.claimed;
        if (unclaimed <= 0) return res("معرفی تازه‌ای برای دریافت اشتراک ندارید.");
        a.claimed = a.referrals;
        boolean extended = addPremium(a, unclaimed * seed.getInt("referralDays"), "هدیه معرفی " + unclaimed + " دوست");
        return res(extended ? "premextended" : "preminserted").put("finishdate", a.premiumUntil.toString());
    }

    private JSONObject userPremiums(String token) throws JSONException {
        Account a = account(token);
        if (a == null || a.history.isEmpty()) return res("nothing");
        StringBuilder html = new StringBuilder();
        for (String[] h : a.history) {
            html.append("<b>").append(h[0]).append("</b><br>از ").append(h[1]).append(" تا ").append(h[2]).append("<br><br>");
        }
        return res("has").put("buyeddata", html.toString());
    }

    private JSONObject signedIn(Account a) throws JSONException {
        JSONObject out = res("ok").put("name", a.name).put("email", a.email).put("token", newToken(a));
        boolean premium = premiumRuns(a, LocalDate.now());
        out.put("premium", premium ? "active" : "deleted");
        if (premium) out.put("finishdate", a.premiumUntil.toString());
        return out;
    }

    private JSONObject login(String email, String password) throws JSONException {
        Account a = accountsByEmail.get(email.toLowerCase());
        if (a == null) return res("حسابی با این ایمیل پیدا نشد.");
        if (!a.password.equals(password)) return res("رمز عبور اشتباه است.");
        return signedIn(a);
    }

    private JSONObject register(String name, String email, String password) throws JSONException {
        if (email.isEmpty() || password.isEmpty()) return res("ایمیل و رمز عبور را وارد کنید.");
        if (accountsByEmail.containsKey(email.toLowerCase())) return res("این ایمیل قبلا ثبت شده است.");
        Account a = new Account();
        a.name = name;
        a.email = email;
        a.password = password;
        do {
            a.referCode = randomString(CODE_CHARS, 6);
        } while (accountsByCode.containsKey(a.referCode));
        accountsByEmail.put(email.toLowerCase(), a);
        accountsByCode.put(a.referCode, a);
        return signedIn(a);
    }

    private JSONObject effects() throws JSONException {
        JSONArray data = new JSONArray();
        JSONArray effects = seed.getJSONArray("effects");
        for (int i = 0; i < effects.length(); i++) {
            JSONObject e = effects.getJSONObject(i);
            data.put(row(e.getInt("id"), e.getString("title"), base + e.getString("file")));
        }
        return res("ok").put("data", data);
    }
}
