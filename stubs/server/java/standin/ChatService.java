// Stand-in server for the app's backends: the city chat (users, sessions, radar, rooms, messages, backup and restore).
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import static standin.StandinServer.obj;

/**
 * Чат города. Всё хранится в памяти, пока сервер работает. Личные сообщения видят двое, сообщения
 * комнаты (place - номер машины) - все в комнате, общие - все в радиусе от автора.
 * Коды подтверждения для переноса аккаунта "уходят в SMS": их можно прочитать GET /api/sms/<телефон>.
 */
final class ChatService {

    private static final long SESSION_SECONDS = 24 * 3600;
    private static final int CHAT_LIMIT = 50;

    private static final class User {
        long id, statusId;
        String uuid, name, avatarUuid, platform, pushIdent;
        double lat, lon;
    }

    private static final class Message {
        long id, period, userId;
        Long toUserId;
        String text, place;
        double lat, lon;
    }

    private static final class Transfer {
        String phone, pin, userUuid, backupUuid;
        boolean restore;
    }

    private static final class Backup {
        String phone, userUuid;
        byte[] bytes;
        boolean unlocked;
    }

    private final int radius;
    private final String background;
    private final JSONArray statuses = new JSONArray();
    private final Map<String, String> avatarBySex = new HashMap<>();
    private final Map<String, String> avatarPath = new HashMap<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> sessionUser = new HashMap<>();
    private final Map<String, Long> sessionStart = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    /** Прочитанное: пользователь -> собеседник -> последний прочитанный id. */
    private final Map<Long, Map<Long, Long>> read = new HashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final Map<String, Transfer> transfers = new HashMap<>();
    private final Map<String, Backup> backups = new LinkedHashMap<>();
    private final Map<String, List<String>> sms = new HashMap<>();
    private final Random random = new Random();
    private long nextUserId = 101, nextMessageId = 1;

    ChatService(JSONObject data) throws Exception {
        JSONObject chat = data.getJSONObject("chat");
        radius = chat.getInt("radius");
        background = StandinServer.image("images.example", "/chat/background.png", chat.getString("background"), 720, 1280);
        JSONArray avatars = chat.getJSONArray("avatars");
        for (int i = 0; i < avatars.length(); i++) {
            JSONObject a = avatars.getJSONObject(i);
            avatarBySex.put(a.getString("sex"), a.getString("uuid"));
            avatarPath.put(a.getString("uuid"),
                    StandinServer.image("images.example", "/avatars/" + a.getString("uuid") + ".png", a.getString("color"), 128, 128));
        }
        JSONArray jStatuses = chat.getJSONArray("statuses");
        for (int i = 0; i < jStatuses.length(); i++) {
            JSONObject s = jStatuses.getJSONObject(i);
            statuses.put(obj("id", s.getInt("id"), "name", s.getString("name"), "hidden", s.getInt("hidden"),
                    "image", StandinServer.image("images.example", "/statuses/" + s.getInt("id") + ".png", s.getString("color"), 64, 64)));
        }
        JSONArray seedUsers = chat.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject o = seedUsers.getJSONObject(i);
            User u = new User();
            u.id = i + 1;
            u.uuid = UUID.randomUUID().toString();
            u.name = o.getString("name");
            u.avatarUuid = avatarBySex.get(o.getString("sex"));
            u.lat = o.getDouble("lat");
            u.lon = o.getDouble("lon");
            u.statusId = o.optLong("status");
            users.put(u.id, u);
        }
        JSONArray seedMessages = chat.getJSONArray("messages");
        long now = StandinServer.now();
        for (int i = 0; i < seedMessages.length(); i++) {
            JSONObject o = seedMessages.getJSONObject(i);
            Message m = post(users.get(o.getLong("user")), o.getString("text"), o.has("place") ? o.getString("place") : null, null);
            m.period = now - o.getLong("minutesAgo") * 60;
        }
    }

    synchronized StandinServer.Reply handle(String path, byte[] body) throws Exception {
        if (!path.startsWith("/api/")) return null;
        String[] parts = path.substring(5).split("/");
        String method = parts[0];
        if (method.equals("backup") || method.equals("restore")) {
            if (parts.length < 2) return null;
            method += "/" + parts[1];
            parts = new String[]{method, parts.length > 2 ? parts[2] : ""};
        }
        String arg = parts.length > 1 ? parts[1] : "";
        if (method.equals("backup/step3")) return StandinServer.Reply.json(backupStep3(arg, body));
        JSONObject request = StandinServer.object(body);
        if (method.equals("restore/step2")) return restoreStep2(arg, request);
        JSONObject reply;
        switch (method) {
            case "getAvatar": reply = ok("man", avatar("man"), "woman", avatar("woman")); break;
            case "register": reply = register(request); break;
            case "login": reply = login(request); break;
            case "radar": reply = radar(arg, request); break;
            case "ping": reply = ping(arg, request, false); break;
            case "say": reply = ping(arg, request, true); break;
            case "report": reply = report(arg, request); break;
            case "setStatus": reply = setStatus(arg, request); break;
            case "backup/step1": reply = backupStep1(request); break;
            case "backup/step2": reply = backupStep2(arg, request); break;
            case "restore/step1": reply = restoreStep1(request); break;
            case "restore/step3": reply = restoreStep3(arg, request); break;
            case "sms": reply = obj("phone", arg, "messages", new JSONArray(sms.getOrDefault(arg, new ArrayList<>()))); break;
            default: return null;
        }
        return StandinServer.Reply.json(reply);
    }

    private static JSONObject ok(Object... pairs) {
        Object[] all = new Object[pairs.length + 2];
        all[0] = "result";
        all[1] = "ok";
        System.arraycopy(pairs, 0, all, 2, pairs.length);
        return obj(all);
    }

    private static JSONObject error(String text) {
        return obj("result", "error", "result_text", text);
    }

    private static JSONObject warning(String text) {
        return obj("result", "warning", "result_text", text);
    }

    private JSONObject avatar(String sex) {
        String uuid = avatarBySex.get(sex);
        return obj("avatar_uuid", uuid, "avatar_path", avatarPath.get(uuid));
    }

    private JSONObject settings(User user) {
        return obj("radius", radius, "background", background, "sounds_private", true, "sounds_public", false,
                "avatar_path", user == null ? null : avatarPath.get(user.avatarUuid));
    }

    private String newSession(User user) {
        String session = UUID.randomUUID().toString();
        sessionUser.put(session, user.id);
        sessionStart.put(session, StandinServer.now());
        return session;
    }

    /** Пользователь сессии или null, если сессии нет или она старше суток. */
    private User user(String session) {
        Long id = sessionUser.get(session);
        if (id == null || StandinServer.now() - sessionStart.get(session) > SESSION_SECONDS) return null;
        return users.get(id);
    }

    private static boolean located(JSONObject location) {
        return location != null && location.has("lat") && location.has("lon");
    }

    // ---------------------------------------------------------------- вход

    private JSONObject register(JSONObject request) throws Exception {
        String uuid = request.optString("uuid");
        JSONObject location = request.optJSONObject("location");
        if (uuid.isEmpty()) return error("Не указан идентификатор пользователя");
        for (User u : users.values())
            if (u.uuid.equals(uuid)) return error("Пользователь с таким идентификатором уже есть");
        if (!avatarPath.containsKey(request.optString("avatar_uuid"))) return error("Выберите аватар");
        if (!located(location)) return error("Не удалось определить местоположение");
        User u = new User();
        u.id = nextUserId++;
        u.uuid = uuid;
        u.avatarUuid = request.getString("avatar_uuid");
        u.name = ("woman".equals(request.optString("sex")) ? "Пассажирка " : "Пассажир ") + u.id;
        u.platform = request.optString("platform");
        u.pushIdent = request.optString("pushIdent");
        u.lat = location.getDouble("lat");
        u.lon = location.getDouble("lon");
        users.put(u.id, u);
        return ok("session_uuid", newSession(u), "user_id", u.id, "user_uuid", u.uuid,
                "settings", settings(u), "statuses", statuses);
    }

    private JSONObject login(JSONObject request) throws Exception {
        for (User u : users.values()) {
            if (!u.uuid.equals(request.optString("uuid"))) continue;
            JSONObject location = request.optJSONObject("location");
            if (located(location)) {
                u.lat = location.getDouble("lat");
                u.lon = location.getDouble("lon");
            }
            u.platform = request.optString("platform", u.platform);
            u.pushIdent = request.optString("pushIdent", u.pushIdent);
            return ok("session_uuid", newSession(u), "settings", settings(u), "statuses", statuses);
        }
        return error("Пользователь не найден, зарегистрируйтесь заново");
    }

    // ---------------------------------------------------------------- радар и сообщения

    private List<User> around(User me, double lat, double lon) {
        List<User> result = new ArrayList<>();
        for (User u : users.values())
            if (u != me && StandinServer.distance(lat, lon, u.lat, u.lon) <= radius) result.add(u);
        result.sort((a, b) -> Double.compare(StandinServer.distance(lat, lon, a.lat, a.lon), StandinServer.distance(lat, lon, b.lat, b.lon)));
        return result;
    }

    /** Радар доступен и без входа (сессия из нулей): точки людей в радиусе. */
    private JSONObject radar(String session, JSONObject request) {
        User me = user(session);
        double lat = request.optDouble("lat"), lon = request.optDouble("lon");
        if (me != null) {
            me.lat = lat;
            me.lon = lon;
        }
        JSONArray radar = new JSONArray();
        for (User u : around(me, lat, lon)) radar.put(obj("lat", u.lat, "lon", u.lon));
        return ok("settings", settings(me), "radar", radar);
    }

    private Message post(User author, String text, String place, Long toUserId) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.period = StandinServer.now();
        m.userId = author.id;
        m.text = text;
        m.place = place;
        m.toUserId = toUserId;
        m.lat = author.lat;
        m.lon = author.lon;
        messages.add(m);
        return m;
    }

    /**
     * ping и say: комната выбирается userId (личная переписка), иначе placeId, иначе общий чат.
     * Сообщения с period_date не раньше присланного period, новые первыми.
     */
    private JSONObject ping(String session, JSONObject request, boolean say) throws Exception {
        User me = user(session);
        if (me == null) return error("Сессия устарела, войдите в чат снова");
        me.lat = request.optDouble("lat", me.lat);
        me.lon = request.optDouble("lon", me.lon);
        Long peer = request.has("userId") && !request.isNull("userId") ? request.optLong("userId") : null;
        String place = peer == null && request.has("placeId") && !request.isNull("placeId") ? request.optString("placeId") : null;
        if (peer != null && !users.containsKey(peer)) return warning("Собеседник не найден");
        if (say) {
            String text = request.optString("text").trim();
            if (text.isEmpty()) return warning("Пустое сообщение");
            post(me, text, place, peer);
        }
        long since = request.optLong("period", 0);
        Map<Long, Long> myRead = read.computeIfAbsent(me.id, id -> new HashMap<>());
        JSONArray chat = new JSONArray();
        for (int i = messages.size() - 1; i >= 0 && chat.length() < CHAT_LIMIT; i--) {
            Message m = messages.get(i);
            boolean visible;
            if (peer != null)
                visible = m.toUserId != null && (m.userId == me.id && m.toUserId.equals(peer) || m.userId == peer && m.toUserId == me.id);
            else if (place != null)
                visible = place.equals(m.place);
            else
                visible = m.place == null && m.toUserId == null && StandinServer.distance(me.lat, me.lon, m.lat, m.lon) <= radius;
            if (!visible || m.period < since) continue;
            User author = users.get(m.userId);
            JSONObject item = obj("id", m.id, "period_date", m.period, "user_id", m.userId, "user_name", author.name,
                    "avatar_path", avatarPath.get(author.avatarUuid), "text", m.text, "type", "text", "place", m.place,
                    "private_id", m.toUserId == null ? null : (m.userId == me.id ? m.toUserId : m.userId),
                    "distance", Math.round(StandinServer.distance(me.lat, me.lon, m.lat, m.lon)));
            chat.put(item);
            if (peer != null && m.userId == peer) myRead.merge(peer, m.id, Math::max);
        }
        JSONObject privates = new JSONObject();
        for (Message m : messages)
            if (m.toUserId != null && m.toUserId == me.id && m.id > myRead.getOrDefault(m.userId, 0L))
                privates.put(String.valueOf(m.userId), privates.optInt(String.valueOf(m.userId)) + 1);
        JSONArray radar = new JSONArray();
        for (User u : around(me, me.lat, me.lon))
            radar.put(obj("user_id", u.id, "distance", Math.round(StandinServer.distance(me.lat, me.lon, u.lat, u.lon)),
                    "avatar_path", avatarPath.get(u.avatarUuid), "user_name", u.name, "status_id", u.statusId == 0 ? null : u.statusId));
        return ok("radar", radar, "chat", chat, "privates", privates);
    }

    private JSONObject report(String session, JSONObject request) {
        User me = user(session);
        if (me == null) return error("Сессия устарела, войдите в чат снова");
        long id = request.optLong("messageId");
        for (Message m : messages) {
            if (m.id != id) continue;
            reports.add(obj("messageId", id, "reason", request.optString("reason"), "reporter", me.id, "period", StandinServer.now()));
            return ok("reports", reports.size());
        }
        return warning("Сообщение не найдено");
    }

    private JSONObject setStatus(String session, JSONObject request) {
        User me = user(session);
        if (me == null) return error("Сессия устарела, войдите в чат снова");
        long id = request.optLong("statusId");
        for (int i = 0; i < statuses.length(); i++) {
            if (statuses.optJSONObject(i).optLong("id") != id) continue;
            me.statusId = id;
            return ok("settings", settings(me));
        }
        return warning("Нет такого статуса");
    }

    // ---------------------------------------------------------------- перенос аккаунта

    /** Новый запрос подтверждения: случайный PIN уходит "в SMS" на телефон. */
    private String transfer(String phone, String userUuid, String backupUuid, boolean restore) {
        Transfer t = new Transfer();
        t.phone = phone;
        t.pin = String.format("%04d", random.nextInt(10000));
        t.userUuid = userUuid;
        t.backupUuid = backupUuid;
        t.restore = restore;
        String id = UUID.randomUUID().toString();
        transfers.put(id, t);
        sms.computeIfAbsent(phone, p -> new ArrayList<>()).add("Код подтверждения: " + t.pin);
        return id;
    }

    private static boolean phone(String phone) {
        return phone.matches("7\\d{10}");
    }

    private JSONObject backupStep1(JSONObject request) {
        String phone = request.optString("phone");
        if (!phone(phone)) return error("Неверный номер телефона");
        for (User u : users.values())
            if (u.uuid.equals(request.optString("uuid")))
                return ok("request_uuid", transfer(phone, u.uuid, null, false));
        return error("Пользователь не найден");
    }

    private JSONObject backupStep2(String requestUuid, JSONObject request) {
        Transfer t = transfers.get(requestUuid);
        if (t == null || t.restore || !t.phone.equals(request.optString("phone"))) return error("Запрос не найден, начните заново");
        if (!t.pin.equals(request.optString("pin"))) return warning("Неверный код подтверждения");
        transfers.remove(requestUuid);
        Backup b = new Backup();
        b.phone = t.phone;
        b.userUuid = t.userUuid;
        String backupUuid = UUID.randomUUID().toString();
        backups.put(backupUuid, b);
        return ok("backup_uuid", backupUuid);
    }

    /** Файл копии - gzip JSON приложения; принимается, если он читается и это копия того же пользователя. */
    private JSONObject backupStep3(String backupUuid, byte[] body) {
        Backup b = backups.get(backupUuid);
        if (b == null || b.bytes != null) return error("Копия не найдена, начните заново");
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            JSONObject backup = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!b.userUuid.equals(backup.getJSONObject("base").optString("uuid")))
                return error("Копия принадлежит другому пользователю");
        } catch (Exception e) {
            return error("Файл копии повреждён");
        }
        b.bytes = body;
        return ok();
    }

    private JSONObject restoreStep1(JSONObject request) {
        String phone = request.optString("phone");
        if (!phone(phone)) return error("Неверный номер телефона");
        String latest = null;
        for (Map.Entry<String, Backup> e : backups.entrySet())
            if (e.getValue().phone.equals(phone) && e.getValue().bytes != null) latest = e.getKey();
        if (latest == null) return error("Для этого номера нет сохранённой копии");
        return ok("request_uuid", transfer(phone, null, latest, true), "backup_uuid", latest);
    }

    /** При верном коде - сам файл копии (application/octet-stream), иначе JSON с ошибкой. */
    private StandinServer.Reply restoreStep2(String requestUuid, JSONObject request) {
        Transfer t = transfers.get(requestUuid);
        JSONObject reply;
        if (t == null || !t.restore || !t.phone.equals(request.optString("phone"))) {
            reply = error("Запрос не найден, начните заново");
        } else if (!t.pin.equals(request.optString("pin"))) {
            reply = warning("Неверный код подтверждения");
        } else {
            transfers.remove(requestUuid);
            Backup b = backups.get(t.backupUuid);
            b.unlocked = true;
            return new StandinServer.Reply(200, "application/octet-stream", b.bytes);
        }
        return StandinServer.Reply.json(reply);
    }

    /** Завершение: старые сессии пользователя закрываются, аккаунт живёт на новом устройстве. */
    private JSONObject restoreStep3(String backupUuid, JSONObject request) {
        Backup b = backups.get(backupUuid);
        if (b == null || !b.unlocked) return error("Копия не найдена");
        if (!b.userUuid.equals(request.optString("uuid"))) return error("Копия принадлежит другому пользователю");
        for (Map.Entry<String, Long> e : new ArrayList<>(sessionUser.entrySet())) {
            User u = users.get(e.getValue());
            if (u != null && u.uuid.equals(b.userUuid)) {
                sessionUser.remove(e.getKey());
                sessionStart.remove(e.getKey());
            }
        }
        return ok();
    }
}
