// Stand-in server for the app's backends: traffic and weather, ad service, background images, VK news wall, Yandex geocoder.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.StandinServer.obj;

/** Внешние сервисы вокруг городского сервера; всё считается из данных демо-города и часов. */
final class Services {

    private static final Pattern POINT = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");

    private final JSONObject data, city;
    private final String code;
    /** Время старта: от него отсчитывается возраст новостей. */
    private final long started = StandinServer.now();
    private final AtomicInteger adShown = new AtomicInteger();

    Services(JSONObject data) throws Exception {
        this.data = data;
        city = data.getJSONObject("city");
        code = city.getString("code");
        JSONObject images = data.getJSONObject("weather").getJSONObject("images");
        for (String kind : new String[]{"snow", "cloud", "sun"})
            StandinServer.image("traffic.example", "/img/" + kind + ".png", images.getString(kind), 64, 64);
        JSONArray ads = data.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) adImages(ads.getJSONObject(i));
        JSONArray backgrounds = data.getJSONArray("backgrounds");
        for (int i = 0; i < backgrounds.length(); i++) background(backgrounds.getJSONObject(i));
    }

    // ---------------------------------------------------------------- пробки и погода

    /** Балл пробок - по часу суток города, погода - суточный ход температуры около средней. */
    StandinServer.Reply traffic(String cityCode) throws Exception {
        if (!cityCode.equals(code)) return null;
        OffsetDateTime local = StandinServer.local(StandinServer.now());
        int level = data.getJSONObject("traffic").getJSONArray("hours").getInt(local.getHour());
        String icon = level <= 3 ? "green" : level <= 6 ? "yellow" : "red";
        JSONObject weather = data.getJSONObject("weather");
        double hour = local.getHour() + local.getMinute() / 60.0;
        int temperature = (int) Math.round(weather.getDouble("mean") + weather.getDouble("amplitude") * Math.sin(2 * Math.PI * (hour - 9) / 24));
        String kind = temperature < 0 ? "snow" : hour >= 7 && hour < 20 ? "sun" : "cloud";
        return StandinServer.Reply.json(obj("traffic", obj("level", level, "icon", icon),
                "weather", obj("temperature", temperature, "image", "http://traffic.example/img/" + kind + ".png")));
    }

    // ---------------------------------------------------------------- реклама

    private JSONObject adImages(JSONObject ad) throws Exception {
        String hash = StandinServer.hash(ad.getString("url") + ad.getString("color"));
        String[] densities = {"mdpi", "hdpi", "xhdpi", "xxhdpi"};
        JSONObject result = obj("hash", hash, "url", ad.getString("url"), "background", ad.getJSONObject("background"));
        for (int i = 0; i < densities.length; i++) {
            int scale = new int[]{2, 3, 4, 6}[i];
            result.put("image_" + densities[i], StandinServer.image("ads.example", "/bus/img/" + hash + "-" + densities[i] + ".png",
                    ad.getString("color"), 160 * scale, 25 * scale));
        }
        return result;
    }

    /** Одно объявление по очереди для города, где реклама включена; иначе пустой ответ (рекламы нет). */
    StandinServer.Reply ad(Map<String, String> query) throws Exception {
        JSONArray ads = data.getJSONArray("ads");
        boolean enabled = city.getJSONArray("features").toString().contains("\"advertising\"");
        if (!code.equals(query.get("location")) || !enabled || ads.length() == 0)
            return new StandinServer.Reply(200, "text/plain; charset=utf-8", new byte[0]);
        return StandinServer.Reply.json(adImages(ads.getJSONObject(adShown.getAndIncrement() % ads.length())));
    }

    // ---------------------------------------------------------------- фоны

    private JSONObject background(JSONObject item) throws Exception {
        String hash = StandinServer.hash(item.getString("name") + item.getString("color"));
        return obj("name", item.getString("name"), "hash", hash,
                "small_image", StandinServer.image("backgrounds.example", "/small/" + hash + ".png", item.getString("color"), 180, 320),
                "full_image", StandinServer.image("backgrounds.example", "/full/" + hash + ".png", item.getString("color"), 720, 1280));
    }

    StandinServer.Reply backgrounds() throws Exception {
        JSONArray items = data.getJSONArray("backgrounds"), result = new JSONArray();
        for (int i = 0; i < items.length(); i++) result.put(background(items.getJSONObject(i)));
        return StandinServer.Reply.json(result);
    }

    // ---------------------------------------------------------------- новости (стена сообщества)

    private List<JSONObject> posts() throws Exception {
        JSONObject news = data.getJSONObject("news");
        JSONArray posts = news.getJSONArray("posts");
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < posts.length(); i++) {
            JSONObject p = posts.getJSONObject(i);
            result.add(obj("id", p.getInt("id"), "owner_id", news.getInt("owner"), "from_id", news.getInt("owner"),
                    "date", started - p.getInt("minutesAgo") * 60L, "post_type", "post", "text", p.getString("text")));
        }
        result.sort(Comparator.comparingLong((JSONObject p) -> p.optLong("date")).reversed());
        return result;
    }

    /** wall.get: записи владельца, новые первыми, с offset и count. */
    StandinServer.Reply wall(Map<String, String> query) throws Exception {
        // Only owner_id, offset and count are read here, and access_token and v are ignored. The
        // real VK API answers a wall.get call without access_token with an error object
        // (error_code 5) instead of posts. Any owner other than the demo one gets error 15 in this
        // stub, while real VK returns the posts of any open wall.
        String owner = String.valueOf(data.getJSONObject("news").getInt("owner"));
        if (!owner.equals(query.get("owner_id")))
            return StandinServer.Reply.json(obj("error", obj("error_code", 15, "error_msg", "Access denied: wall is disabled")));
        List<JSONObject> posts = posts();
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        // count has no upper limit in this stub, so one call can return every post. Real wall.get
        // returns at most 100 posts per call.
        int count = Integer.parseInt(query.getOrDefault("count", "20"));
        JSONArray items = new JSONArray();
        for (int i = offset; i < posts.size() && i < offset + count; i++) items.put(posts.get(i));
        return StandinServer.Reply.json(obj("response", obj("count", posts.size(), "items", items)));
    }

    /** Страница записи (?w=wall<owner>_<id>), куда ведёт кнопка «Подробнее». */
    StandinServer.Reply post(Map<String, String> query) throws Exception {
        for (JSONObject p : posts())
            if (("wall" + p.getInt("owner_id") + "_" + p.getInt("id")).equals(query.get("w")))
                return StandinServer.Reply.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                        + city.getString("name") + "</title></head><body><p>" + p.getString("text").replace("<", "&lt;") + "</p></body></html>");
        return null;
    }

    // ---------------------------------------------------------------- геокодер

    /** geocode=<долгота,широта> - ближайшие адреса; иначе - адреса, где есть все слова запроса. */
    StandinServer.Reply geocode(Map<String, String> query) throws Exception {
        // apikey, lang and format are ignored here, and the reply is always JSON. The real Yandex
        // geocoder 1.x rejects requests without an apikey and answers in XML unless format=json is
        // passed.
        String request = query.getOrDefault("geocode", "");
        int limit = Integer.parseInt(query.getOrDefault("results", "10"));
        JSONArray places = data.getJSONArray("places");
        List<JSONObject> found = new ArrayList<>();
        Matcher point = POINT.matcher(request);
        if (point.matches()) {
            final double lon = Double.parseDouble(point.group(1)), lat = Double.parseDouble(point.group(2));
            for (int i = 0; i < places.length(); i++) found.add(places.getJSONObject(i));
            found.sort(Comparator.comparingDouble((JSONObject p) ->
                    StandinServer.distance(lat, lon, p.optDouble("lat"), p.optDouble("lon"))));
        } else {
            String[] words = request.toLowerCase(Locale.ROOT).split("[\\s,]+");
            for (int i = 0; i < places.length(); i++) {
                String text = address(places.getJSONObject(i)).toLowerCase(Locale.ROOT);
                boolean all = request.trim().length() > 0;
                for (String w : words) all &= text.contains(w);
                if (all) found.add(places.getJSONObject(i));
            }
        }
        JSONArray members = new JSONArray();
        for (int i = 0; i < found.size() && i < limit; i++) members.put(obj("GeoObject", geoObject(found.get(i))));
        return StandinServer.Reply.json(obj("response", obj("GeoObjectCollection", obj(
                "metaDataProperty", obj("GeocoderResponseMetaData", obj("request", request,
                        "found", String.valueOf(found.size()), "results", String.valueOf(limit))),
                "featureMember", members))));
    }

    private String locality(JSONObject place) throws Exception {
        return place.optString("locality", city.getString("name"));
    }

    private static String name(JSONObject place) {
        if (place.has("name")) return place.optString("name");
        return place.optString("street") + (place.has("house") ? ", " + place.optString("house") : "");
    }

    private String address(JSONObject place) throws Exception {
        return "Россия, " + data.getString("region") + ", " + locality(place) + ", " + name(place);
    }

    private JSONObject geoObject(JSONObject place) throws Exception {
        JSONObject locality = obj("LocalityName", locality(place));
        String kind = "district", precision = "other";
        if (place.has("street")) {
            JSONObject street = obj("ThoroughfareName", place.getString("street"));
            kind = "street";
            precision = "street";
            if (place.has("house")) {
                street.put("Premise", obj("PremiseNumber", place.getString("house")));
                kind = "house";
                precision = "exact";
            }
            locality.put("Thoroughfare", street);
        } else {
            locality.put("DependentLocality", obj("DependentLocalityName", place.getString("name")));
        }
        String text = address(place);
        JSONObject country = obj("AddressLine", text, "CountryNameCode", "RU", "CountryName", "Россия",
                "AdministrativeArea", obj("AdministrativeAreaName", data.getString("region"),
                        "SubAdministrativeArea", obj("SubAdministrativeAreaName", data.getString("district"), "Locality", locality)));
        return obj("metaDataProperty", obj("GeocoderMetaData", obj("kind", kind, "text", text, "precision", precision,
                        "AddressDetails", obj("Country", country))),
                "name", name(place), "description", locality(place) + ", " + data.getString("region") + ", Россия",
                "Point", obj("pos", String.format(Locale.ROOT, "%.6f %.6f", place.getDouble("lon"), place.getDouble("lat"))));
    }
}
