// Stand-in for the app's conference backend (the real one can't be had): serves every call of
// notes/api.md on 127.0.0.1 from conference-data.json and from what the app sends.
package server;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Paths (S = server root, C = S/api/1/slug, U = S/api/1/user, UC = U/slug); the handlers route on
 * the path suffix, so the user calls are taken under U, UC or C alike:
 * S/api/1/group/conference-group.json, S/config/android.json (and C/config/android.json),
 * C/init.json, C/v/list.json, C/agenda-item-rate.json, C/agenda-item-question.json,
 * C/feedback.json, C/survey-answers.json, S/oauth/v2/token, U/register.json, U/resend.json,
 * U/activate/code, U/user.json, UC/user.json, UC/chat/v/rooms.json, UC/chat/room/page/messages.json,
 * UC/chat/message.json, S/api/1/push.json, S/files/... (materials, images, uploads).
 *
 * <p>Data file: "group" {id, name, config, conferences[]}; each conference has its slug, config
 * (laid over the group's), the objects conference (with address), privacy_policy, terms_of_use,
 * and the lists under the keys the app reads (agenda_items, speakers, article_items, ...,
 * surveys, chat_rooms); "users" (plain passwords, hashed at start; "conferences": {slug:
 * {public, version}} makes a participant); "client" {id, secret} when the app's strings have
 * none. Every list entry has id, status ("d" = tombstone) and version.
 */
public class ConferenceServer {
    public static final int TOKEN_LIFETIME = 3600;
    public static final int MAX_MESSAGE_LENGTH = 500;
    public static final int MIN_PASSWORD_LENGTH = 8;

    /** The list name in C/v/name.json and the key of its array (in the answer and in the data file). */
    private static final Map<String, String> LISTS = new LinkedHashMap<>();
    static {
        LISTS.put("agenda-categories", "agenda_categories");
        LISTS.put("agenda-items", "agenda_items");
        LISTS.put("contact-persons", "contact_persons");
        LISTS.put("speakers", "speakers");
        LISTS.put("speaker-categories", "speaker_categories");
        LISTS.put("articles", "article_items");
        LISTS.put("article-categories", "article_categories");
        LISTS.put("photos", "photo_items");
        LISTS.put("notifications", "notification_items");
        LISTS.put("partner-types", "partner_types");
        LISTS.put("partners", "partners");
        LISTS.put("hotels", "hotels");
        LISTS.put("rooms", "rooms");
        LISTS.put("materials", "material_items");
        LISTS.put("surveys", "surveys");
    }
    private static final String[] PROFILE_FIELDS = {"nick", "contactEmail", "firstName", "lastName", "title", "bio",
            "socialFacebook", "socialTwitter", "socialGoogle", "socialLinkedin", "socialYouTube", "socialInstagram"};

    private final HttpServer http;
    private final ExecutorService executor;
    private final File dataDir;
    private final Map<String, Object> group;
    private final Map<String, Map<String, Object>> conferences = new LinkedHashMap<>();
    private final Set<String> groupIds = new LinkedHashSet<>();
    private final Set<String> languages = new LinkedHashSet<>(); // every language of the configs
    private final String clientId;
    private final String clientSecret;
    private final Map<String, List<Map<String, Object>>> stores = new LinkedHashMap<>();
    private final Map<String, int[]> accessTokens = new HashMap<>(); // token -> {user id, expiry in s}
    private final Map<String, Integer> refreshTokens = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int seq; // ids and versions of what is made at run time; above everything in the data file
    private final String baseUrl;

    @SuppressWarnings("unchecked")
    private ConferenceServer(int port, File dataFile) throws IOException {
        dataDir = dataFile.getAbsoluteFile().getParentFile();
        Map<String, Object> data = (Map<String, Object>) Json.parse(
                new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        seq = maxNumber(data);
        group = map(data.get("group"));
        for (Object o : list(group.get("conferences"))) {
            Map<String, Object> conf = map(o);
            conferences.put(str(conf.get("slug")), conf);
            Map<String, Object> config = config(conf);
            languages.add(str(config.get("default_language")));
            for (Object l : list(config.get("languages"))) languages.add(str(l));
        }
        for (String kind : new String[]{"users", "ratings", "questions", "feedback", "survey_answers", "devices",
                "chat_rooms", "chat_messages", "mails"}) {
            stores.put(kind, new ArrayList<>());
        }
        for (Object o : list(data.get("users"))) {
            Map<String, Object> u = new LinkedHashMap<>(map(o));
            setPassword(u, str(u.remove("password")));
            if (!u.containsKey("enabled")) u.put("enabled", true);
            if (!u.containsKey("conferences")) u.put("conferences", new LinkedHashMap<String, Object>());
            stores.get("users").add(u);
        }
        for (Map<String, Object> conf : conferences.values()) {
            for (Object o : list(conf.get("chat_rooms"))) {
                Map<String, Object> room = new LinkedHashMap<>(map(o));
                room.put("slug", conf.get("slug"));
                room.putIfAbsent("createdBy", 0);
                room.putIfAbsent("interlocutor", 0);
                room.putIfAbsent("lastMessageDate_ts", 0);
                stores.get("chat_rooms").add(room);
            }
        }

        // The OAuth client and the group id are the app's own resources; the data file's are the fallback.
        File values = new File(System.getProperty("conferenceServer.res",
                new File(dataDir, "../../src/main/res/values").getPath()));
        Map<String, Object> client = map(data.get("client"));
        clientId = resString(values, "clientIdProd", str(client.get("id")));
        clientSecret = resString(values, "clientSecretProd", str(client.get("secret")));
        groupIds.add(str(group.get("id")));
        String appGroup = resString(values, "group_id", "");
        if (!appGroup.isEmpty()) groupIds.add(appGroup);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "conference-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", ex -> {
            Http r = new Http(ex);
            try {
                synchronized (ConferenceServer.this) {
                    requests.add(r.method + " " + ex.getRequestURI());
                    route(r);
                }
            } catch (IllegalArgumentException | ClassCastException | IndexOutOfBoundsException e) {
                r.json(400, error("bad_request", String.valueOf(e.getMessage())));
            } catch (Exception e) {
                e.printStackTrace();
                r.json(500, error("server_error", e.toString()));
            }
        });
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts the server on 127.0.0.1 (port 0 = any free port) with the given data file. */
    public static ConferenceServer start(int port, File dataFile) {
        try {
            return new ConferenceServer(port, dataFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** What the server stored: users, ratings, questions, feedback, survey_answers, devices, chat_rooms, chat_messages, mails. */
    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> stored(String kind) {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> m : stores.get(kind)) copy.add((Map<String, Object>) Json.parse(Json.write(m)));
        return copy;
    }

    /** Every request received, as "METHOD /path?query". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Makes every access token issued so far expired (answered with 401), so the refresh path runs. */
    public synchronized void expireTokens() {
        for (int[] t : accessTokens.values()) t[1] = 0;
    }

    /**
     * Adds or replaces (by id) an entry of a conference's list (data-file key, e.g. "speakers") with
     * a new version, so only a sync from an older version gets it. Returns that version.
     */
    public synchronized int putEntry(String slug, String key, Map<String, Object> entry) {
        List<Object> entries = list(conferences.get(slug).computeIfAbsent(key, k -> new ArrayList<Object>()));
        Map<String, Object> e = new LinkedHashMap<>(entry);
        e.putIfAbsent("status", "a");
        e.put("version", ++seq);
        entries.removeIf(o -> Json.toInt(map(o).get("id"), -1) == Json.toInt(e.get("id"), -2));
        entries.add(e);
        return seq;
    }

    /** Turns an entry into a tombstone (status "d") with a new version. Returns that version. */
    public synchronized int deleteEntry(String slug, String key, int id) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("id", id);
        e.put("status", "d");
        return putEntry(slug, key, e);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/conference-data.json");
        ConferenceServer server = start(port, data);
        System.out.println(server.baseUrl());
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                server.stop();
                return;
            }
        }
    }

    // ---------------------------------------------------------------- routing

    private void route(Http r) throws IOException {
        String p = r.path;
        if (p.startsWith("/files/")) {
            file(r, URLDecoder.decode(p.substring(7), StandardCharsets.UTF_8));
            return;
        }
        if (p.endsWith("/oauth/v2/token")) {
            token(r);
            return;
        }
        List<String> seg = new ArrayList<>();
        for (String s : p.split("/")) if (!s.isEmpty()) seg.add(s);
        int api = -1;
        for (int i = 0; i + 1 < seg.size(); i++) {
            if (seg.get(i).equals("api") && seg.get(i + 1).equals("1")) { api = i + 2; break; }
        }
        List<String> rest = api < 0 ? seg : seg.subList(api, seg.size());
        if (rest.size() == 2 && rest.get(1).equals("conference-group.json") && !conferences.containsKey(rest.get(0))) {
            conferenceGroup(r, rest.get(0));
            return;
        }
        if (!rest.isEmpty() && rest.get(rest.size() - 1).equals("push.json")) {
            push(r);
            return;
        }
        if (!rest.isEmpty() && rest.get(0).equals("user")) rest = rest.subList(1, rest.size());
        Map<String, Object> conf = null;
        if (!rest.isEmpty() && conferences.containsKey(rest.get(0))) {
            conf = conferences.get(rest.get(0));
            rest = rest.subList(1, rest.size());
        }
        String name = String.join("/", rest);
        switch (name) {
            case "config/android.json":
                if (expect(r, "GET")) config(r, conf);
                return;
            case "register.json":
                if (expect(r, "POST")) register(r);
                return;
            case "resend.json":
                if (expect(r, "POST")) resend(r);
                return;
            case "user.json":
                userJson(r, conf);
                return;
            default:
        }
        if (rest.size() == 2 && rest.get(0).equals("activate")) {
            if (expect(r, "GET")) activate(r, rest.get(1));
            return;
        }
        if (conf == null) {
            r.json(404, error("not_found", "No such conference or path: " + p));
            return;
        }
        if (rest.size() >= 2 && rest.get(0).equals("chat")) {
            chat(r, conf, rest.subList(1, rest.size()));
            return;
        }
        switch (name) {
            case "init.json":
                if (expect(r, "GET")) init(r, conf);
                return;
            case "agenda-item-rate.json":
                if (expect(r, "POST")) rate(r, conf);
                return;
            case "agenda-item-question.json":
                if (expect(r, "POST")) question(r, conf);
                return;
            case "feedback.json":
                if (expect(r, "POST")) feedback(r, conf);
                return;
            case "survey-answers.json":
                if (expect(r, "POST")) surveyAnswers(r, conf);
                return;
            default:
        }
        if (rest.size() == 2 && rest.get(0).matches("-?\\d+") && rest.get(1).endsWith(".json")) {
            if (expect(r, "GET")) versioned(r, conf, Integer.parseInt(rest.get(0)), rest.get(1).replace(".json", ""));
            return;
        }
        r.json(404, error("not_found", "No such path: " + p));
    }

    private boolean expect(Http r, String method) throws IOException {
        if (r.method.equals(method) || (method.equals("GET") && r.method.equals("HEAD"))) return true;
        r.json(405, error("method_not_allowed", r.method + " is not served here"));
        return false;
    }

    // ---------------------------------------------------------------- content

    private void conferenceGroup(Http r, String groupId) throws IOException {
        if (!expect(r, "GET")) return;
        if (!groupIds.contains(groupId)) {
            r.json(404, error("not_found", "Unknown conference group"));
            return;
        }
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> conf : conferences.values()) {
            String lang = lang(r, conf);
            Map<String, Object> c = map(out(conf.get("conference"), lang, defaultLanguage(conf)));
            list.add(obj("name", c.get("name"), "slug", conf.get("slug"), "startDate", c.get("startDate"),
                    "endDate", c.get("endDate")));
        }
        r.json(200, obj("conference_group", obj("id", groupId, "name", group.get("name"), "conferences", list)));
    }

    /** The group's config, with a conference's own config laid over it when the path names one. */
    private Map<String, Object> config(Map<String, Object> conf) {
        Map<String, Object> config = new LinkedHashMap<>(map(group.get("config")));
        if (conf != null) config.putAll(map(conf.get("config")));
        return config;
    }

    private void config(Http r, Map<String, Object> conf) throws IOException {
        r.json(200, obj("config", out(config(conf), "", "")));
    }

    private String defaultLanguage(Map<String, Object> conf) {
        return str(config(conf).get("default_language"));
    }

    /** The asked language if the conference offers it, else its default (the app may send "null"). */
    private String lang(Http r, Map<String, Object> conf) {
        String lang = r.query.getOrDefault("lang", "");
        Map<String, Object> config = config(conf);
        return list(config.get("languages")).contains(lang) || lang.equals(config.get("default_language"))
                ? lang : str(config.get("default_language"));
    }

    private void init(Http r, Map<String, Object> conf) throws IOException {
        String lang = lang(r, conf), def = defaultLanguage(conf);
        Map<String, Object> answer = obj("conference", out(conf.get("conference"), lang, def));
        for (String key : new String[]{"agenda_categories", "agenda_items", "speakers", "speaker_categories", "rooms"}) {
            answer.put(key, entries(conf, key, -1, lang, def));
        }
        r.json(200, answer);
    }

    private void versioned(Http r, Map<String, Object> conf, int version, String name) throws IOException {
        String lang = lang(r, conf), def = defaultLanguage(conf);
        switch (name) {
            case "conference": // a single object: always answered whole
                r.json(200, obj("conference", out(conf.get("conference"), lang, def)));
                return;
            case "privacy-policy":
                r.json(200, obj("privacy_policy", out(conf.get("privacy_policy"), lang, def)));
                return;
            case "terms-of-use": // the app reads the terms from the key "privacy_policy"
                r.json(200, obj("privacy_policy", out(conf.get("terms_of_use"), lang, def)));
                return;
            case "participants":
                r.json(200, obj("users", participants(conf, version)));
                return;
            default:
        }
        String key = LISTS.get(name);
        if (key == null) {
            r.json(404, error("not_found", "No such list: " + name));
            return;
        }
        r.json(200, obj(key, entries(conf, key, version, lang, def)));
    }

    /** The entries of a list newer than the given version (tombstones included). */
    private List<Object> entries(Map<String, Object> conf, String key, int version, String lang, String def) {
        List<Object> result = new ArrayList<>();
        for (Object o : list(conf.get(key))) {
            Map<String, Object> e = map(out(o, lang, def));
            if (Json.toInt(e.get("version"), 0) <= version) continue;
            result.add(e);
        }
        return result;
    }

    /** Participants: the accounts that set their visibility in this conference. */
    private List<Object> participants(Map<String, Object> conf, int version) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> u : stores.get("users")) {
            Map<String, Object> c = map(map(u.get("conferences")).get(conf.get("slug")));
            if (c.isEmpty() || Json.toInt(c.get("version"), 0) <= version) continue;
            Map<String, Object> p = obj("id", u.get("id"), "nick", u.get("nick"), "firstName", u.get("firstName"),
                    "lastName", u.get("lastName"), "title", u.get("title"), "bio", u.get("bio"), "status", "a",
                    "photo", u.get("photo"), "socialFacebook", u.get("socialFacebook"),
                    "socialTwitter", u.get("socialTwitter"), "socialGoogle", u.get("socialGoogle"),
                    "socialLinkedin", u.get("socialLinkedin"), "contactEmail", u.get("contactEmail"),
                    "socialYouTube", u.get("socialYouTube"), "socialInstagram", u.get("socialInstagram"));
            p.put("is_public", Boolean.TRUE.equals(c.get("public")));
            p.put("version", c.get("version"));
            result.add(out(p, "", ""));
        }
        return result;
    }

    // ---------------------------------------------------------------- anonymous actions

    private Map<String, Object> agendaItem(Map<String, Object> conf, Object id) {
        for (Object o : list(conf.get("agenda_items"))) {
            Map<String, Object> e = map(o);
            if (Json.toInt(e.get("id"), -1) == Json.toInt(id, -2) && !"d".equals(e.get("status"))) return e;
        }
        return null;
    }

    private Map<String, Object> record(Http r, Map<String, Object> conf, Map<String, Object> body) {
        Map<String, Object> rec = new LinkedHashMap<>(body);
        rec.put("id", ++seq);
        rec.put("slug", conf.get("slug"));
        rec.put("lang", lang(r, conf));
        rec.put("created_ts", now());
        return rec;
    }

    private void rate(Http r, Map<String, Object> conf) throws IOException {
        Map<String, Object> body = r.json();
        Map<String, Object> item = agendaItem(conf, body.get("agenda_item_id"));
        int rate = Json.toInt(body.get("rate"), 0);
        if (item == null) {
            r.json(404, error("not_found", "No such agenda item"));
        } else if (!Boolean.TRUE.equals(item.get("ratable"))) {
            r.json(400, error("not_ratable", "This agenda item can't be rated"));
        } else if (rate < 1 || rate > 5) {
            r.json(400, error("invalid_rate", "The rate must be from one to five"));
        } else {
            Map<String, Object> rec = record(r, conf, body);
            stores.get("ratings").add(rec);
            r.json(200, obj("id", rec.get("id")));
        }
    }

    private void question(Http r, Map<String, Object> conf) throws IOException {
        Map<String, Object> body = r.json();
        Map<String, Object> item = agendaItem(conf, body.get("agenda_item_id"));
        if (item == null) {
            r.json(404, error("not_found", "No such agenda item"));
        } else if (!Boolean.TRUE.equals(item.get("askable"))) {
            r.json(400, error("not_askable", "Questions are not taken for this agenda item"));
        } else if (str(body.get("question")).trim().isEmpty()) {
            r.json(400, error("question_required", "The question is empty"));
        } else {
            Map<String, Object> rec = record(r, conf, body);
            stores.get("questions").add(rec);
            r.json(200, obj("id", rec.get("id")));
        }
    }

    private void feedback(Http r, Map<String, Object> conf) throws IOException {
        Map<String, Object> body = r.json();
        if (str(body.get("comment")).trim().isEmpty()) {
            r.json(400, error("comment_required", "The comment is empty"));
            return;
        }
        Map<String, Object> rec = record(r, conf, body);
        stores.get("feedback").add(rec);
        r.json(200, obj("id", rec.get("id")));
    }

    private void surveyAnswers(Http r, Map<String, Object> conf) throws IOException {
        Map<String, Object> body = r.json();
        Map<String, Object> survey = null;
        for (Object o : list(conf.get("surveys"))) {
            if (Json.toInt(map(o).get("id"), -1) == Json.toInt(body.get("survey_id"), -2)) survey = map(o);
        }
        long now = now();
        if (survey == null || "d".equals(survey.get("status")) || !Boolean.TRUE.equals(survey.get("published"))) {
            r.json(404, error("not_found", "No such survey"));
            return;
        }
        int start = Json.toInt(survey.get("start_ts"), 0), end = Json.toInt(survey.get("end_ts"), 0);
        if (now < start || (end != 0 && now > end)) {
            r.json(400, error("survey_closed", "The survey is not open"));
            return;
        }
        Object given = body.get("answers");
        List<Object> answers = list(given instanceof String ? Json.parse((String) given) : given);
        Map<Integer, Object> byQuestion = new HashMap<>();
        for (Object o : answers) byQuestion.put(Json.toInt(map(o).get("id"), -1), map(o).get("a"));
        for (Object q : list(survey.get("questions"))) {
            Map<String, Object> question = map(q);
            int qid = Json.toInt(question.get("id"), -1);
            Object a = byQuestion.remove(qid);
            Set<Integer> ids = new LinkedHashSet<>();
            for (Object ans : list(question.get("answers"))) ids.add(Json.toInt(map(ans).get("id"), -1));
            boolean ok;
            switch (Json.toInt(question.get("type"), 0)) {
                case 1:
                    ok = a instanceof String && !((String) a).trim().isEmpty();
                    break;
                case 2:
                    ok = a != null && !(a instanceof List) && ids.contains(Json.toInt(a, -1));
                    break;
                default:
                    ok = a instanceof List && !((List<?>) a).isEmpty();
                    if (ok) for (Object id : (List<?>) a) ok &= ids.contains(Json.toInt(id, -1));
            }
            if (!ok) {
                r.json(400, obj("error", "invalid_answer", "question_id", qid));
                return;
            }
        }
        if (!byQuestion.isEmpty()) {
            r.json(400, obj("error", "unknown_question", "question_id", byQuestion.keySet().iterator().next()));
            return;
        }
        Map<String, Object> user = tokenUser(r);
        Map<String, Object> rec = record(r, conf, body);
        rec.put("answers", answers);
        rec.put("user_id", user == null ? 0 : user.get("id"));
        stores.get("survey_answers").add(rec);
        r.json(200, obj("id", rec.get("id")));
    }

    // ---------------------------------------------------------------- OAuth and accounts

    private void token(Http r) throws IOException {
        Map<String, String> p = new HashMap<>(r.query);
        if (r.method.equals("POST")) {
            for (Map.Entry<String, Object> e : r.form().entrySet()) p.put(e.getKey(), str(e.getValue()));
        }
        if (!clientId.equals(p.get("client_id")) || !clientSecret.equals(p.get("client_secret"))) {
            r.json(400, error("invalid_client", "The client credentials are invalid"));
            return;
        }
        Map<String, Object> user;
        String grant = str(p.get("grant_type"));
        if (grant.equals("password")) {
            user = findUser(str(p.get("username")));
            if (user == null || !user.get("password_hash").equals(hash(str(user.get("salt")), str(p.get("password"))))) {
                r.json(400, error("invalid_grant", "Invalid username and password combination"));
                return;
            }
            if (!Boolean.TRUE.equals(user.get("enabled"))) {
                r.json(400, error("invalid_grant", "User account is disabled."));
                return;
            }
        } else if (grant.equals("refresh_token")) {
            Integer id = refreshTokens.remove(str(p.get("refresh_token")));
            user = id == null ? null : userById(id);
            if (user == null) {
                r.json(400, error("invalid_grant", "Invalid refresh token"));
                return;
            }
        } else {
            r.json(400, error("unsupported_grant_type", "Invalid grant_type parameter or parameter missing"));
            return;
        }
        int id = Json.toInt(user.get("id"), 0);
        String access = randomToken(), refresh = randomToken();
        accessTokens.put(access, new int[]{id, (int) now() + TOKEN_LIFETIME});
        refreshTokens.put(refresh, id);
        r.json(200, obj("access_token", access, "expires_in", TOKEN_LIFETIME, "token_type", "bearer",
                "refresh_token", refresh));
    }

    /** The user of a valid access_token, or null (no token, unknown or expired). */
    private Map<String, Object> tokenUser(Http r) {
        int[] t = accessTokens.get(r.query.get("access_token"));
        return t == null || t[1] <= now() ? null : userById(t[0]);
    }

    /** The token's user; otherwise answers 401 (missing, unknown or expired token) or 403 (disabled account). */
    private Map<String, Object> authorize(Http r) throws IOException {
        String token = r.query.get("access_token");
        int[] t = token == null ? null : accessTokens.get(token);
        if (t == null) {
            r.json(401, error("invalid_grant", "The access token provided is invalid."));
            return null;
        }
        if (t[1] <= now()) {
            r.json(401, error("invalid_grant", "The access token provided has expired."));
            return null;
        }
        Map<String, Object> user = userById(t[0]);
        if (user == null || !Boolean.TRUE.equals(user.get("enabled"))) {
            r.json(403, error("access_denied", "The account is not active"));
            return null;
        }
        return user;
    }

    private void register(Http r) throws IOException {
        Map<String, Object> f = r.form();
        String email = str(f.get("email")).trim(), nick = str(f.get("nick")).trim();
        String password = str(f.get("plainPassword"));
        Map<String, Object> errors = new LinkedHashMap<>();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.put("email", "950");
        else if (findUser(email) != null) errors.put("email", "953");
        errors.putAll(nickErrors(nick, null));
        if (password.length() < MIN_PASSWORD_LENGTH) errors.put("plainPassword", "951");
        if (!errors.isEmpty()) {
            r.json(400, obj("errors", errors));
            return;
        }
        Map<String, Object> u = obj("id", ++seq, "email", email, "nick", nick);
        for (String field : PROFILE_FIELDS) u.putIfAbsent(field, "");
        u.put("photo", "");
        setPassword(u, password);
        u.put("enabled", false);
        u.put("conferences", new LinkedHashMap<String, Object>());
        if (f.get("photo") instanceof Http.FilePart) setPhoto(u, (Http.FilePart) f.get("photo"));
        stores.get("users").add(u);
        sendActivation(u);
        r.json(200, obj("user", obj("id", u.get("id"), "email", email, "nick", nick)));
    }

    /** Accounts are activated by the link of the "activation" mail (stored under "mails"). */
    private void sendActivation(Map<String, Object> u) {
        String code = randomToken();
        u.put("activation_code", code);
        stores.get("mails").add(obj("id", ++seq, "email", u.get("email"), "kind", "activation",
                "link", baseUrl + "/api/1/user/activate/" + code, "created_ts", now()));
    }

    private void activate(Http r, String code) throws IOException {
        for (Map<String, Object> u : stores.get("users")) {
            if (code.equals(u.get("activation_code"))) {
                u.remove("activation_code");
                u.put("enabled", true);
                r.json(200, obj("activated", true, "email", u.get("email")));
                return;
            }
        }
        r.json(404, error("not_found", "Unknown activation code"));
    }

    private void resend(Http r) throws IOException {
        Map<String, Object> u = findUser(str(r.json().get("email")).trim());
        if (u == null || !str(u.get("email")).contains("@")) {
            r.json(400, obj("errors", obj("email", "950")));
        } else if (Boolean.TRUE.equals(u.get("enabled"))) {
            r.json(400, error("already_active", "The account is already active"));
        } else {
            sendActivation(u);
            r.json(200, obj("email", u.get("email")));
        }
    }

    private Map<String, Object> nickErrors(String nick, Map<String, Object> self) {
        Map<String, Object> errors = new LinkedHashMap<>();
        if (nick.isEmpty() || nick.matches(".*\\s.*")) errors.put("nick", "950");
        else {
            for (Map<String, Object> u : stores.get("users")) {
                if (u != self && nick.equalsIgnoreCase(str(u.get("nick")))) errors.put("nick", "953");
            }
        }
        return errors;
    }

    /** GET: the user (+ "registered" = public in the conference of the path); POST: JSON visibility or nick/password, multipart profile. */
    private void userJson(Http r, Map<String, Object> conf) throws IOException {
        if (!r.method.equals("GET") && !r.method.equals("POST")) {
            expect(r, "GET");
            return;
        }
        Map<String, Object> u = authorize(r);
        if (u == null) return;
        if (r.method.equals("POST")) {
            boolean multipart = r.contentType().startsWith("multipart/");
            Map<String, Object> f = multipart ? r.form() : r.json();
            if (f.containsKey("isPublic")) {
                if (conf == null) {
                    r.json(400, error("conference_required", "The visibility is set per conference"));
                    return;
                }
                Map<String, Object> c = map(map(u.get("conferences")).computeIfAbsent(str(conf.get("slug")),
                        k -> new LinkedHashMap<String, Object>()));
                c.put("public", Boolean.TRUE.equals(f.get("isPublic")) || "true".equals(f.get("isPublic")));
                c.put("version", ++seq);
            }
            Map<String, Object> errors = f.containsKey("nick") ? nickErrors(str(f.get("nick")).trim(), u)
                    : new LinkedHashMap<>();
            String newPassword = str(f.get("new"));
            if (!newPassword.isEmpty() && newPassword.length() < MIN_PASSWORD_LENGTH) errors.put("new", "951");
            if (!errors.isEmpty()) {
                r.json(400, obj("errors", errors));
                return;
            }
            if (!newPassword.isEmpty() && !u.get("password_hash").equals(hash(str(u.get("salt")), str(f.get("current"))))) {
                r.json(400, error("invalid_password", "The current password is wrong"));
                return;
            }
            if (!newPassword.isEmpty()) setPassword(u, newPassword);
            boolean changed = false;
            for (String field : PROFILE_FIELDS) {
                if (f.get(field) instanceof String) {
                    u.put(field, ((String) f.get(field)).trim());
                    changed = true;
                }
            }
            if (f.get("photo") instanceof Http.FilePart) {
                setPhoto(u, (Http.FilePart) f.get("photo"));
                changed = true;
            } else if ("-1".equals(f.get("photo"))) {
                u.put("photo", "");
                changed = true;
            }
            if (changed) { // participants show the profile: send it again
                for (Object c : map(u.get("conferences")).values()) map(c).put("version", ++seq);
            }
        }
        Map<String, Object> answer = obj("user", out(obj("id", u.get("id"), "nick", u.get("nick"), "email", u.get("email"),
                "contactEmail", u.get("contactEmail"), "socialFacebook", u.get("socialFacebook"),
                "socialGoogle", u.get("socialGoogle"), "socialLinkedin", u.get("socialLinkedin"),
                "socialTwitter", u.get("socialTwitter"), "socialYouTube", u.get("socialYouTube"),
                "socialInstagram", u.get("socialInstagram"), "firstName", u.get("firstName"),
                "lastName", u.get("lastName"), "title", u.get("title"), "bio", u.get("bio"),
                "photo", u.get("photo")), "", ""));
        if (conf != null) answer.put("registered", isPublic(u, conf));
        r.json(200, answer);
    }

    private void setPhoto(Map<String, Object> u, Http.FilePart part) {
        String name = "user-" + u.get("id") + "-" + (++seq) + ".jpg";
        uploads.put(name, part.data);
        u.put("photo", "{base}/files/uploads/" + name);
    }

    private boolean isPublic(Map<String, Object> u, Map<String, Object> conf) {
        return Boolean.TRUE.equals(map(map(u.get("conferences")).get(conf.get("slug"))).get("public"));
    }

    // ---------------------------------------------------------------- chat and push

    private void chat(Http r, Map<String, Object> conf, List<String> rest) throws IOException {
        boolean rooms = rest.size() == 2 && rest.get(0).matches("-?\\d+") && rest.get(1).equals("rooms.json");
        boolean messages = rest.size() == 3 && rest.get(0).matches("-?\\d+") && rest.get(2).equals("messages.json");
        boolean send = rest.size() == 1 && rest.get(0).equals("message.json");
        if (!rooms && !messages && !send) {
            r.json(404, error("not_found", "No such chat path"));
            return;
        }
        if (!expect(r, rooms ? "GET" : "POST")) return;
        Map<String, Object> u = authorize(r);
        if (u == null) return;
        int uid = Json.toInt(u.get("id"), 0);
        if (rooms) {
            int version = Integer.parseInt(rest.get(0));
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> room : stores.get("chat_rooms")) {
                if (!conf.get("slug").equals(room.get("slug")) || !canRead(room, uid)
                        || Json.toInt(room.get("version"), 0) <= version) continue;
                Map<String, Object> e = obj("id", room.get("id"), "name", room.get("name"), "type", room.get("type"),
                        "position", room.get("position"), "messageCount", messages(room).size(),
                        "createdBy", room.get("createdBy"), "interlocutor", room.get("interlocutor"),
                        "lastMessageDate_ts", room.get("lastMessageDate_ts"), "version", room.get("version"));
                if (Json.toInt(room.get("type"), 0) == 0) { // a private room is named after the other member
                    Map<String, Object> other = userById(Json.toInt(room.get(
                            Json.toInt(room.get("createdBy"), 0) == uid ? "interlocutor" : "createdBy"), 0));
                    e.put("name", other == null ? "" : other.get("nick"));
                }
                list.add(out(e, lang(r, conf), defaultLanguage(conf)));
            }
            r.json(200, obj("rooms", list));
            return;
        }
        Map<String, Object> body = r.json();
        if (messages) {
            Map<String, Object> room = room(conf, Integer.parseInt(rest.get(0)));
            if (room == null) {
                r.json(404, error("not_found", "No such room"));
            } else if (!canRead(room, uid)) {
                r.json(403, error("forbidden", "Not a member of this room"));
            } else {
                int from = Json.toInt(body.get("from"), 0);
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> m : messages(room)) {
                    if (Json.toInt(m.get("createdAt_ts"), 0) >= from) list.add(message(m));
                }
                r.json(200, obj("messages", list));
            }
            return;
        }
        String text = str(body.get("message"));
        String decoded = text;
        try {
            decoded = URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
        }
        if (text.isEmpty()) {
            r.json(400, error("message_required", "The message is empty"));
            return;
        }
        if (decoded.length() > MAX_MESSAGE_LENGTH) {
            r.json(400, obj("error", obj("code", 952, "message", "Message is too long")));
            return;
        }
        if (!isPublic(u, conf)) {
            r.json(403, obj("error", obj("code", 1008, "message", "Sender is private")));
            return;
        }
        Map<String, Object> room;
        if (body.containsKey("room_id")) {
            room = room(conf, Json.toInt(body.get("room_id"), -1));
            if (room == null) {
                r.json(404, error("not_found", "No such room"));
                return;
            }
            if (!canRead(room, uid)) {
                r.json(403, error("forbidden", "Not a member of this room"));
                return;
            }
        } else if (body.containsKey("user_id")) {
            int to = Json.toInt(body.get("user_id"), -1);
            room = null;
            for (Map<String, Object> rm : stores.get("chat_rooms")) {
                if (conf.get("slug").equals(rm.get("slug")) && Json.toInt(rm.get("type"), 0) == 0 && canRead(rm, uid)
                        && canRead(rm, to)) room = rm;
            }
            if (room == null) {
                if (userById(to) == null || to == uid) {
                    r.json(404, error("not_found", "No such receiver"));
                    return;
                }
                if (!isPublic(userById(to), conf)) { // no room is made for a private receiver
                    r.json(403, obj("error", obj("code", 1008, "message", "Receiver is private")));
                    return;
                }
                room = obj("id", ++seq, "name", "", "type", 0, "position", 0, "createdBy", uid, "interlocutor", to,
                        "lastMessageDate_ts", 0, "version", seq);
                room.put("slug", conf.get("slug"));
                stores.get("chat_rooms").add(room);
            }
        } else {
            r.json(400, error("room_required", "Give room_id or user_id"));
            return;
        }
        if (Json.toInt(room.get("type"), 0) == 0) {
            int other = Json.toInt(room.get(Json.toInt(room.get("createdBy"), 0) == uid ? "interlocutor" : "createdBy"), 0);
            Map<String, Object> receiver = userById(other);
            if (receiver == null || !isPublic(receiver, conf)) {
                r.json(403, obj("error", obj("code", 1008, "message", "Receiver is private")));
                return;
            }
        }
        Map<String, Object> m = obj("id", ++seq, "room_id", room.get("id"), "message", text, "createdBy", uid,
                "createdAt_ts", (int) now(), "slug", conf.get("slug"));
        stores.get("chat_messages").add(m);
        room.put("version", ++seq);
        room.put("lastMessageDate_ts", m.get("createdAt_ts"));
        r.json(200, message(m));
    }

    private Map<String, Object> room(Map<String, Object> conf, int id) {
        for (Map<String, Object> room : stores.get("chat_rooms")) {
            if (conf.get("slug").equals(room.get("slug")) && Json.toInt(room.get("id"), -1) == id) return room;
        }
        return null;
    }

    /** General rooms (type other than 0) are open to every user; a private one to its two members. */
    private static boolean canRead(Map<String, Object> room, int uid) {
        return Json.toInt(room.get("type"), 0) != 0 || Json.toInt(room.get("createdBy"), 0) == uid
                || Json.toInt(room.get("interlocutor"), 0) == uid;
    }

    private List<Map<String, Object>> messages(Map<String, Object> room) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> m : stores.get("chat_messages")) {
            if (room.get("slug").equals(m.get("slug")) && Json.toInt(m.get("room_id"), -1) == Json.toInt(room.get("id"), -2)) {
                list.add(m);
            }
        }
        return list;
    }

    private static Map<String, Object> message(Map<String, Object> m) {
        return obj("id", m.get("id"), "message", m.get("message"), "room_id", m.get("room_id"),
                "createdBy", m.get("createdBy"), "createdAt_ts", m.get("createdAt_ts"));
    }

    private void push(Http r) throws IOException {
        if (!expect(r, "POST")) return;
        Map<String, Object> u = authorize(r);
        if (u == null) return;
        Map<String, Object> body = r.json();
        String token = str(body.get("device_token")), newToken = str(body.get("new_device_token"));
        if (token.isEmpty()) {
            r.json(400, error("device_token_required", "device_token is missing"));
            return;
        }
        Map<String, Object> device = null;
        for (Map<String, Object> d : stores.get("devices")) {
            if (token.equals(d.get("device_token")) || (!newToken.isEmpty() && newToken.equals(d.get("device_token")))) device = d;
        }
        if (device == null) {
            device = obj("id", ++seq);
            stores.get("devices").add(device);
        }
        device.put("device_token", newToken.isEmpty() ? token : newToken);
        device.put("user_id", u.get("id"));
        device.put("group_id", str(body.get("group_id")));
        device.put("device_type", str(body.get("device_type")));
        device.put("app_version", str(body.get("app_version")));
        device.put("updated_ts", now());
        r.json(200, obj("id", device.get("id"), "device_token", device.get("device_token")));
    }

    // ---------------------------------------------------------------- files

    private void file(Http r, String rel) throws IOException {
        if (!expect(r, "GET")) return;
        if (rel.contains("..")) {
            r.json(404, error("not_found", "No such file"));
            return;
        }
        String type = contentType(rel);
        if (rel.startsWith("uploads/") && uploads.containsKey(rel.substring(8))) {
            r.send(200, type, uploads.get(rel.substring(8)));
            return;
        }
        File f = new File(dataDir, "files/" + rel);
        if (f.isFile()) {
            r.send(200, type, Files.readAllBytes(f.toPath()));
        } else if (rel.startsWith("img/") && rel.endsWith(".png")) {
            r.send(200, type, image(rel));
        } else {
            r.json(404, error("not_found", "No such file"));
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "pdf": return "application/pdf";
            case "txt": return "text/plain; charset=utf-8";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "json": return "application/json; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    /** Images under files/img/ that have no file: a 96 px picture whose colours come from the name. */
    private static byte[] image(String name) throws IOException {
        int h = name.hashCode();
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((h & 0xff) / 255f, 0.45f, 0.85f));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.getHSBColor(((h >> 8) & 0xff) / 255f, 0.6f, 0.55f));
        g.fillOval(24, 14, 48, 48);
        g.fillRect(14, 70, 68, 26);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    /**
     * A copy for an answer: an object whose keys are all languages of the configs is a translation and gives
     * the asked (else the default, else the first) language; "{base}" in strings becomes the base URL;
     * JSON null becomes "" (the app stores a null string as "null").
     */
    private Object out(Object v, String lang, String def) {
        if (v instanceof Map) {
            Map<String, Object> m = map(v);
            if (!m.isEmpty() && languages.containsAll(m.keySet())) {
                return out(m.containsKey(lang) ? m.get(lang) : m.containsKey(def) ? m.get(def)
                        : m.values().iterator().next(), lang, def);
            }
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : m.entrySet()) copy.put(e.getKey(), out(e.getValue(), lang, def));
            return copy;
        }
        if (v instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object o : (List<?>) v) copy.add(out(o, lang, def));
            return copy;
        }
        if (v instanceof String) return ((String) v).replace("{base}", baseUrl);
        return v == null ? "" : v;
    }

    private Map<String, Object> findUser(String login) {
        for (Map<String, Object> u : stores.get("users")) {
            if (login.equalsIgnoreCase(str(u.get("email"))) || login.equalsIgnoreCase(str(u.get("nick")))) return u;
        }
        return null;
    }

    private Map<String, Object> userById(int id) {
        for (Map<String, Object> u : stores.get("users")) if (Json.toInt(u.get("id"), -1) == id) return u;
        return null;
    }

    private void setPassword(Map<String, Object> u, String password) {
        String salt = randomToken().substring(0, 16);
        u.put("salt", salt);
        u.put("password_hash", hash(salt, password));
    }

    private static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomToken() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A string resource of the app (values/*.xml), or def when there is none. */
    private static String resString(File valuesDir, String name, String def) {
        File[] files = valuesDir.listFiles((d, n) -> n.endsWith(".xml"));
        if (files == null) return def;
        Arrays.sort(files);
        Pattern p = Pattern.compile("<string\\s+name=\"" + name + "\"[^>]*>([^<]*)</string>");
        for (File f : files) {
            try {
                Matcher m = p.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                if (m.find() && !m.group(1).trim().isEmpty()) return m.group(1).trim();
            } catch (IOException ignored) {
            }
        }
        return def;
    }

    private static int maxNumber(Object v) {
        int max = 0;
        if (v instanceof Map) {
            for (Map.Entry<String, Object> e : map(v).entrySet()) {
                if ((e.getKey().equals("id") || e.getKey().equals("version")) && e.getValue() instanceof Integer) {
                    max = Math.max(max, (Integer) e.getValue());
                }
                max = Math.max(max, maxNumber(e.getValue()));
            }
        } else if (v instanceof List) {
            for (Object o : (List<?>) v) max = Math.max(max, maxNumber(o));
        }
        return max;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> error(String code, String description) {
        return obj("error", code, "error_description", description);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    private static String str(Object o) {
        return o == null ? "" : o instanceof String ? (String) o : String.valueOf(o);
    }
}
