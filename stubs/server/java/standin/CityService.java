// Stand-in server for the app's backends: the city transit API (list of cities, data update, live transport, cards, subscriptions).
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static standin.StandinServer.obj;

/**
 * Транспорт демо-города. Машины ходят по кругу "прямое направление - обратное" с постоянной
 * скоростью маршрута и стоянками на остановках; место машины - функция от часов и её фазы.
 * Прогнозы, счётчики, время в пути и расписание считаются из той же модели.
 */
final class CityService {

    private static final String[] TYPE_NAMES = {"", "Автобус", "Троллейбус", "Трамвай", "Электропоезд"};
    private static final String[] MONTHS = {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август",
            "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};

    static final class Stop {
        int id, group;
        String name, desc;
        double lat, lon;
    }

    /** Одно направление маршрута: остановки и времена от начала рейса (с), путь от первой остановки (м). */
    static final class Leg {
        int direction;
        Stop[] stops;
        double[] arrive, depart, path;
        double duration, length;
        /** Смещение начала направления в круге: время (с) и путь (м). */
        double cycleTime, cyclePath;
    }

    static final class Route {
        int id, type;
        String number, name;
        double speed, dwell;
        Leg[] legs;
        double cycle, cyclePath;
        JSONObject timetable;
    }

    static final class Vehicle {
        int id;
        Route route;
        String number, model;
        boolean lowFloor;
        double phase;
    }

    /** Положение машины в момент time. */
    static final class State {
        Vehicle vehicle;
        long time;
        double u, path;
        Leg leg;
        int k;
        boolean onStation;
        double lat, lon, azimuth, speed, toNext;
    }

    private final JSONObject city;
    private final String code;
    private final JSONObject versions;
    private final Map<Integer, JSONObject> groups = new LinkedHashMap<>();
    final Map<Integer, Stop> stops = new LinkedHashMap<>();
    private final Map<Integer, Route> routes = new LinkedHashMap<>();
    final List<Vehicle> vehicles = new ArrayList<>();
    private final Map<String, JSONObject> cards = new LinkedHashMap<>();
    private final long scheduleFrom;
    private final int fixSeconds, forecastMinutes;
    private final Set<String> statistics = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> subscriptions = new ConcurrentHashMap<>();

    CityService(JSONObject data) throws Exception {
        city = data.getJSONObject("city");
        code = city.getString("code");
        versions = data.getJSONObject("versions");
        scheduleFrom = StandinServer.parseDateTime(data.getString("scheduleFrom"));
        fixSeconds = data.getInt("fixSeconds");
        forecastMinutes = data.getInt("forecastMinutes");

        JSONArray jGroups = data.getJSONArray("groups");
        for (int i = 0; i < jGroups.length(); i++) groups.put(jGroups.getJSONObject(i).getInt("id"), jGroups.getJSONObject(i));
        JSONArray jStops = data.getJSONArray("stops");
        for (int i = 0; i < jStops.length(); i++) {
            JSONObject o = jStops.getJSONObject(i);
            Stop s = new Stop();
            s.id = o.getInt("id");
            s.group = o.getInt("group");
            s.name = groups.get(s.group).getString("name");
            s.desc = o.getString("desc");
            s.lat = o.getDouble("lat");
            s.lon = o.getDouble("lon");
            stops.put(s.id, s);
        }
        JSONArray jRoutes = data.getJSONArray("routes");
        for (int i = 0; i < jRoutes.length(); i++) {
            JSONObject o = jRoutes.getJSONObject(i);
            Route r = new Route();
            r.id = o.getInt("id");
            r.type = o.getInt("type");
            r.number = o.getString("number");
            r.name = o.getString("name");
            r.speed = o.getDouble("speed") / 3.6;
            r.dwell = o.getDouble("dwell");
            r.timetable = o.optJSONObject("timetable");
            r.legs = new Leg[]{leg(r, 1, o.getJSONArray("forward"), o.getDouble("layover")),
                    leg(r, -1, o.getJSONArray("backward"), o.getDouble("layover"))};
            Leg f = r.legs[0], b = r.legs[1];
            b.cycleTime = f.duration;
            b.cyclePath = f.length + hop(f, b);
            r.cycle = f.duration + b.duration;
            r.cyclePath = b.cyclePath + b.length + hop(b, f);
            routes.put(r.id, r);
        }
        JSONArray jVehicles = data.getJSONArray("vehicles");
        for (int i = 0; i < jVehicles.length(); i++) {
            JSONObject o = jVehicles.getJSONObject(i);
            Vehicle v = new Vehicle();
            v.id = o.getInt("id");
            v.route = routes.get(o.getInt("route"));
            v.number = o.getString("number");
            v.model = o.getString("model");
            v.lowFloor = o.getBoolean("lowFloor");
            v.phase = o.getDouble("phase");
            vehicles.add(v);
        }
        JSONArray jCards = data.getJSONArray("cards");
        for (int i = 0; i < jCards.length(); i++) cards.put(jCards.getJSONObject(i).getString("number"), jCards.getJSONObject(i));
    }

    private Leg leg(Route r, int direction, JSONArray ids, double layover) {
        Leg l = new Leg();
        int n = ids.length();
        l.direction = direction;
        l.stops = new Stop[n];
        l.arrive = new double[n];
        l.depart = new double[n];
        l.path = new double[n];
        for (int k = 0; k < n; k++) {
            l.stops[k] = stops.get(ids.optInt(k));
            if (k == 0) {
                l.depart[0] = layover;
            } else {
                double d = StandinServer.distance(l.stops[k - 1].lat, l.stops[k - 1].lon, l.stops[k].lat, l.stops[k].lon);
                l.path[k] = l.path[k - 1] + d;
                l.arrive[k] = l.depart[k - 1] + d / r.speed;
                l.depart[k] = l.arrive[k] + r.dwell;
            }
        }
        l.duration = l.depart[n - 1];
        l.length = l.path[n - 1];
        return l;
    }

    private static double hop(Leg from, Leg to) {
        Stop a = from.stops[from.stops.length - 1], b = to.stops[0];
        return StandinServer.distance(a.lat, a.lon, b.lat, b.lon);
    }

    // ---------------------------------------------------------------- модель движения

    State state(Vehicle v, long time) {
        Route r = v.route;
        State s = new State();
        s.vehicle = v;
        s.time = time;
        s.u = ((time + v.phase * r.cycle) % r.cycle + r.cycle) % r.cycle;
        s.leg = s.u < r.legs[1].cycleTime ? r.legs[0] : r.legs[1];
        double t = s.u - s.leg.cycleTime;
        Leg l = s.leg;
        int n = l.stops.length;
        int k = 0;
        while (k < n - 1 && t >= l.depart[k]) k++;
        // t < depart[k]: либо стоим на k (t >= arrive[k]), либо едем от k-1 к k
        if (t >= l.arrive[k]) {
            s.k = k;
            s.onStation = true;
            s.lat = l.stops[k].lat;
            s.lon = l.stops[k].lon;
            s.path = l.path[k];
            Stop a = l.stops[k == n - 1 ? k - 1 : k], b = l.stops[k == n - 1 ? k : k + 1];
            s.azimuth = StandinServer.bearing(a.lat, a.lon, b.lat, b.lon);
            s.toNext = k == n - 1 ? 0 : l.arrive[k + 1] - t;
        } else {
            s.k = k - 1;
            Stop a = l.stops[k - 1], b = l.stops[k];
            double f = (t - l.depart[k - 1]) / (l.arrive[k] - l.depart[k - 1]);
            s.lat = a.lat + (b.lat - a.lat) * f;
            s.lon = a.lon + (b.lon - a.lon) * f;
            s.path = l.path[k - 1] + (l.path[k] - l.path[k - 1]) * f;
            s.azimuth = StandinServer.bearing(a.lat, a.lon, b.lat, b.lon);
            s.speed = r.speed * 3.6;
            s.toNext = l.arrive[k] - t;
        }
        return s;
    }

    /** Время последней "отметки" машин: положения обновляются раз в fixSeconds. */
    private long fixTime() {
        long now = StandinServer.now();
        return now - Math.floorMod(now, fixSeconds);
    }

    private JSONObject routeJson(Route r) {
        return obj("Id", r.id, "Number", r.number, "TransportTypeId", r.type);
    }

    private JSONObject transportJson(Vehicle v) {
        return obj("Id", v.id, "Number", v.number, "Model", v.model, "LowFloor", v.lowFloor);
    }

    private JSONObject positionJson(State s) {
        long arrivedAt = Math.round(s.time - (s.u - s.leg.cycleTime) + s.leg.arrive[s.k]);
        return obj("Route", routeJson(s.vehicle.route), "Transport", transportJson(s.vehicle),
                "Position", obj("Latitude", StandinServer.round(s.lat, 6), "Longitude", StandinServer.round(s.lon, 6),
                        "Speed", StandinServer.round(s.speed, 1), "Azimuth", Math.round(s.azimuth), "OnStation", s.onStation),
                "LastPoint", obj("Id", s.leg.stops[s.k].id), "Direction", s.leg.direction,
                "Period", StandinServer.dateTime(s.time), "base_date", StandinServer.dateTime(StandinServer.now()),
                "LastPointTime", StandinServer.dateTime(arrivedAt), "is_simulated", false,
                "time_to_next", StandinServer.round(s.toNext / 60, 2));
    }

    /**
     * Ближайший приход машины на остановку stopId: {секунды, метры, число остановок, направление,
     * индекс в направлении} или null, если машина туда не придёт за горизонт прогноза.
     */
    private double[] arrival(State s, int stopId) {
        Route r = s.vehicle.route;
        if (s.onStation && s.leg.stops[s.k].id == stopId)
            return new double[]{0, 0, 0, s.leg.direction, s.k};
        int count = 0;
        for (int lap = 0; lap < 2; lap++) {
            for (Leg l : r.legs) {
                for (int k = 0; k < l.stops.length; k++) {
                    double at = lap * r.cycle + l.cycleTime + l.arrive[k];
                    if (at <= s.u) continue;
                    count++;
                    if (l.stops[k].id != stopId) continue;
                    double eta = at - s.u;
                    if (eta > forecastMinutes * 60) return null;
                    double meters = lap * r.cyclePath + l.cyclePath + l.path[k] - (s.leg.cyclePath + s.path);
                    return new double[]{eta, meters, count, l.direction, k};
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- запросы

    StandinServer.Reply handle(String path, byte[] body) throws Exception {
        if (path.equals("/api/cities")) return StandinServer.Reply.json(new JSONArray().put(city));
        if (path.equals("/api/put/statistics")) return StandinServer.Reply.json(putStatistics(StandinServer.array(body)));
        String prefix = "/api/" + code + "/";
        if (!path.startsWith(prefix)) return null;
        JSONObject request = StandinServer.object(body);
        Object reply;
        switch (path.substring(prefix.length())) {
            case "v2/getDataUpdate": reply = dataUpdate(request); break;
            case "v2/getStatistics": reply = statistics(request); break;
            case "v2/getRoutesStatistics": reply = routesStatistics(); break;
            case "v2/getCardBalance": reply = obj("TransportCards2", cardStates(request.optJSONArray("TransportCards"))); break;
            case "getNearestRoutes": reply = nearestRoutes(request); break;
            case "getRoutesPosition": reply = routesPosition(request); break;
            case "getRoutesInRadius": reply = routesInRadius(request); break;
            case "getTravelTime": reply = travelTime(request); break;
            case "setNotification": reply = setNotification(request); break;
            case "setTransportNotification": reply = setTransportNotification(request); break;
            default: return null;
        }
        return StandinServer.Reply.json(reply);
    }

    /** Статистика использования: учитываются только новые uuid. */
    private JSONObject putStatistics(JSONArray items) throws Exception {
        int added = 0;
        for (int i = 0; i < items.length(); i++)
            if (statistics.add(items.getJSONObject(i).getString("uuid"))) added++;
        return obj("result", "ok", "received", items.length(), "new", added, "total", statistics.size());
    }

    /**
     * Обновление данных. Таблица уходит, если её версия новее клиентской. Проверка (CheckOnly)
     * смотрит только таблицы, о которых спросил клиент; полная загрузка считает отсутствующие за 0.
     */
    private JSONObject dataUpdate(JSONObject request) throws Exception {
        JSONObject client = request.has("Versions") ? request.optJSONObject("Versions") : request.optJSONObject("versions");
        if (client == null) client = new JSONObject();
        boolean checkOnly = request.has("CheckOnly") ? request.optBoolean("CheckOnly") : request.optBoolean("checkOnly");
        JSONObject newer = new JSONObject();
        for (Iterator<String> it = versions.keys(); it.hasNext(); ) {
            String table = it.next();
            if (checkOnly && !client.has(table)) continue;
            if (client.optInt(table, 0) < versions.getInt(table)) newer.put(table, versions.getInt(table));
        }
        JSONObject reply = obj("Versions", newer);
        if (checkOnly) return reply;
        if (newer.has("STOPPOINTS")) {
            JSONArray jGroups = new JSONArray(), jStations = new JSONArray();
            for (JSONObject g : groups.values())
                jGroups.put(obj("Id", g.getInt("id"), "Name", g.getString("name"), "Hint", "", "IsSuburb", g.optBoolean("suburb")));
            for (Stop s : stops.values())
                jStations.put(obj("Id", s.id, "GroupId", s.group, "Name", s.name, "Description", s.desc,
                        "Latitude", s.lat, "Longitude", s.lon));
            reply.put("StationGroups", jGroups).put("Stations", jStations);
        }
        if (newer.has("ROUTES")) {
            JSONArray jRoutes = new JSONArray(), jPoints = new JSONArray();
            for (Route r : routes.values()) {
                jRoutes.put(obj("Id", r.id, "Name", r.name, "Number", r.number, "TransportTypeId", r.type));
                for (Leg l : r.legs)
                    for (int k = 0; k < l.stops.length; k++)
                        jPoints.put(obj("RouteId", r.id, "StationId", l.stops[k].id, "Direction", l.direction, "Order", k + 1));
            }
            reply.put("Routes", jRoutes).put("RoutePoints", jPoints);
        }
        if (newer.has("SCHEDULE")) reply.put("Schedule2", schedule());
        return reply;
    }

    /**
     * Расписание из параметров маршрута: рейсы от first до last через every минут из каждой
     * конечной, времена по остановкам - из модели движения. Время работы - на каждый день недели.
     */
    private JSONObject schedule() throws Exception {
        JSONArray rows = new JSONArray(), worktime = new JSONArray();
        for (Route r : routes.values()) {
            JSONObject tt = r.timetable;
            if (tt == null) continue;
            int first = LocalTime.parse(tt.getString("first")).toSecondOfDay();
            int last = LocalTime.parse(tt.getString("last")).toSecondOfDay();
            int every = tt.getInt("every") * 60, days = tt.getInt("days"), flight = tt.getInt("flight");
            long end = first;
            for (Leg l : r.legs) {
                int trip = 0;
                for (int start = first; start <= last; start += every, trip++) {
                    int scheduleId = r.id * 10000 + (l.direction == 1 ? 0 : 5000) + trip;
                    String flightNumber = String.valueOf(flight + 2 * trip + (l.direction == 1 ? 0 : 1));
                    for (int k = 0; k < l.stops.length; k++) {
                        long arrive = k == 0 ? start : Math.round(start + l.arrive[k] - l.depart[0]);
                        long depart = k == 0 || k == l.stops.length - 1 ? arrive : Math.round(start + l.depart[k] - l.depart[0]);
                        end = Math.max(end, depart);
                        rows.put(obj("RouteId", r.id, "StoppointId", l.stops[k].id, "Direction", l.direction,
                                "Order", k + 1, "Weekdays", days, "ArriveTime", arrive, "DepartureTime", depart,
                                "ScheduleId", scheduleId, "FlightNumber", flightNumber, "NextDay", false,
                                "DateFrom", scheduleFrom, "DateTo", JSONObject.NULL));
                    }
                }
            }
            // Weekdays: бит DAY_OF_WEEK-1 (вс = 1); Weekday времени работы - 2^DAY_OF_WEEK (вс = 2)
            for (int bit = 1; bit <= 64; bit <<= 1)
                if ((days & bit) != 0)
                    worktime.put(obj("RouteId", r.id, "Weekday", bit * 2, "WorkStart", first, "WorkEnd", end));
        }
        return obj("Schedule", rows, "Worktime", worktime);
    }

    private JSONArray routesStatistics() {
        long time = fixTime();
        Map<Integer, int[]> counts = new LinkedHashMap<>();
        for (Route r : routes.values()) counts.put(r.id, new int[2]);
        for (Vehicle v : vehicles) counts.get(v.route.id)[state(v, time).leg.direction == 1 ? 0 : 1]++;
        JSONArray result = new JSONArray();
        for (Route r : routes.values())
            result.put(obj("Id", r.id, "TransportTypeId", r.type, "Number", r.number,
                    "ForwardCount", counts.get(r.id)[0], "BackwardCount", counts.get(r.id)[1]));
        return result;
    }

    private JSONObject statistics(JSONObject request) throws Exception {
        return obj("Statistics", obj("TotalTransport", vehicles.size(), "TotalRoutes", routes.size()),
                "RoutesStatistics", routesStatistics(),
                "TransportCards2", cardStates(request.optJSONArray("TransportCards")));
    }

    // ---------------------------------------------------------------- карты

    private JSONArray cardStates(JSONArray numbers) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = 0; numbers != null && i < numbers.length(); i++) {
            JSONObject card = cards.get(numbers.optString(i).replaceAll("\\s", ""));
            if (card != null) result.put(cardState(card));
        }
        return result;
    }

    /** Баланс - пополнения минус поездки; поездки - списком, по месяцам - итоги. */
    private JSONObject cardState(JSONObject card) throws Exception {
        JSONArray ops = card.getJSONArray("operations");
        String currency = card.getString("currency");
        double balance = 0;
        JSONArray debet = new JSONArray();
        TreeMap<String, int[]> months = new TreeMap<>(Comparator.reverseOrder());
        for (int i = ops.length() - 1; i >= 0; i--) {
            JSONObject op = ops.getJSONObject(i);
            OffsetDateTime at = StandinServer.local(StandinServer.parseDateTime(op.getString("time")));
            String month = String.format("%04d-%02d", at.getYear(), at.getMonthValue());
            int[] totals = months.computeIfAbsent(month, m -> new int[2]);
            if (op.has("credit")) {
                balance += op.getDouble("credit");
                totals[1] += op.getInt("credit");
            } else {
                Route r = routes.get(op.getInt("route"));
                balance -= op.getDouble("fare");
                totals[0]++;
                debet.put(obj("Sender", TYPE_NAMES[r.type] + " " + r.number,
                        "StampString", String.format("%02d.%02d %02d:%02d", at.getDayOfMonth(), at.getMonthValue(), at.getHour(), at.getMinute()),
                        "TotalDescription", String.format(java.util.Locale.ROOT, "-%s %s", amount(op.getDouble("fare")), currency)));
            }
        }
        JSONArray credit = new JSONArray();
        for (Map.Entry<String, int[]> m : months.entrySet())
            credit.put(obj("StampString", MONTHS[Integer.parseInt(m.getKey().substring(5)) - 1] + " " + m.getKey().substring(0, 4),
                    "TotalTrips", m.getValue()[0], "Total", m.getValue()[1]));
        return obj("Number", card.getString("number"),
                "Accounts", new JSONArray().put(obj("Name", card.getString("account"), "Type", "money",
                        "Balance", StandinServer.round(balance, 2), "Currency", currency)),
                "Debet", debet, "Credit", credit);
    }

    private static String amount(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    // ---------------------------------------------------------------- живой транспорт

    /**
     * Прогноз на остановке: машины, которые придут на неё за горизонт прогноза. С end_point_group_id -
     * только те, что потом доедут до этой группы остановок (way_time - минуты в пути до неё).
     */
    private JSONArray nearestRoutes(JSONObject request) throws Exception {
        int pointId = request.optInt("PointId");
        boolean toGroup = request.has("end_point_group_id") && !request.isNull("end_point_group_id");
        int group = request.optInt("end_point_group_id");
        long time = fixTime();
        List<JSONObject> found = new ArrayList<>();
        for (Vehicle v : vehicles) {
            State s = state(v, time);
            double[] a = arrival(s, pointId);
            if (a == null) continue;
            JSONObject item = obj("Route", routeJson(v.route), "Transport", transportJson(v), "Direction", (int) a[3],
                    "EstimateTime", StandinServer.round(a[0] / 60, 1), "EstimateDistance", Math.round(a[1]),
                    "EstimateCount", (int) a[2]);
            if (toGroup) {
                Leg l = v.route.legs[a[3] == 1 ? 0 : 1];
                int from = (int) a[4], to = from + 1;
                while (to < l.stops.length && l.stops[to].group != group) to++;
                if (to == l.stops.length) continue;
                item.put("way_time", StandinServer.round((l.arrive[to] - l.arrive[from]) / 60, 1));
            }
            found.add(item);
        }
        found.sort(Comparator.comparingDouble(o -> o.optDouble("EstimateTime")));
        return new JSONArray(found);
    }

    private JSONArray routesPosition(JSONObject request) {
        int routeId = request.optInt("RouteId");
        Object dir = request.opt("Direction");
        int direction = dir instanceof Boolean ? ((Boolean) dir ? 1 : -1) : request.optInt("Direction", 0);
        long time = fixTime();
        JSONArray result = new JSONArray();
        for (Vehicle v : vehicles) {
            if (v.route.id != routeId) continue;
            State s = state(v, time);
            if (direction == 0 || s.leg.direction == direction) result.put(positionJson(s));
        }
        return result;
    }

    private JSONArray routesInRadius(JSONObject request) {
        double lat = request.optDouble("Lat"), lon = request.optDouble("Lon"), radius = request.optDouble("Radius", 500);
        long time = fixTime();
        JSONArray result = new JSONArray();
        for (Vehicle v : vehicles) {
            State s = state(v, time);
            if (StandinServer.distance(lat, lon, s.lat, s.lon) <= radius) result.put(positionJson(s));
        }
        return result;
    }

    /** Время в пути по маршруту между двумя остановками одного направления, мин. */
    private JSONObject travelTime(JSONObject request) throws Exception {
        JSONArray travels = request.optJSONArray("Travels");
        JSONObject result = new JSONObject();
        for (int i = 0; travels != null && i < travels.length(); i++) {
            JSONObject t = travels.getJSONObject(i);
            Route r = routes.get(t.optInt("route_id"));
            if (r == null) continue;
            Leg l = r.legs[t.optInt("direction", 1) == 1 ? 0 : 1];
            int from = -1, to = -1;
            for (int k = 0; k < l.stops.length; k++) {
                if (l.stops[k].id == t.optInt("start_point_id") && from < 0) from = k;
                if (l.stops[k].id == t.optInt("finish_point_id") && from >= 0) to = k;
            }
            if (from < 0 || to <= from || result.has(String.valueOf(r.id))) continue;
            result.put(String.valueOf(r.id), obj("travel_time", StandinServer.round((l.arrive[to] - l.depart[from]) / 60, 1)));
        }
        return obj("Travels", result);
    }

    private JSONObject setNotification(JSONObject request) {
        if (!stops.containsKey(request.optInt("PointId")))
            return obj("UUID", JSONObject.NULL, "Message", "Остановка не найдена");
        return obj("UUID", subscribe(request), "Message", JSONObject.NULL);
    }

    private JSONObject setTransportNotification(JSONObject request) {
        String id = request.optString("TransportId");
        for (Vehicle v : vehicles)
            if (String.valueOf(v.id).equals(id))
                return obj("UUID", subscribe(request), "Message", JSONObject.NULL);
        return obj("UUID", JSONObject.NULL, "Message", "Транспорт не найден");
    }

    private String subscribe(JSONObject request) {
        String uuid = UUID.randomUUID().toString();
        subscriptions.put(uuid, obj("request", request, "created", StandinServer.now()));
        return uuid;
    }
}
