// Stand-in server for the app's backends: city transit API, city chat, traffic and weather, ads, backgrounds, news, geocoder, images.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Один процесс на портах 80 и 443 адреса loopback; хост запроса (заголовок Host) выбирает сервис.
 * Имена хостов указывают сюда через stubs/hosts (-Djdk.net.hosts.file).
 */
public final class StandinServer {

    /** Хосты, на которые выписывается сертификат HTTPS. */
    static final String[] HOSTS = {"transit-data.example", "reserve.transit-data.example", "test.transit-data.example",
            "chat.example", "traffic.example", "ads.example", "backgrounds.example", "images.example",
            "api.vk.com", "vk.com", "geocode-maps.yandex.ru", "localhost"};

    /** Флаг в свойствах JVM: сервер уже запущен (или найден) этой JVM, из любого загрузчика классов. */
    private static final String STARTED = "standin.server.started";
    private static final String STORE_PASSWORD = "standin";
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    static JSONObject data;
    static ZoneOffset zone;
    static CityService city;
    static ChatService chat;
    static Services services;

    /** Картинки-заглушки: "хост/путь" -> {цвет RGB, ширина, высота}. */
    private static final Map<String, int[]> IMAGES = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> PNG_CACHE = new ConcurrentHashMap<>();

    private StandinServer() {
    }

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println("Stand-in server: http://<host>:80 and https://<host>:443 for " + String.join(" ", HOSTS)
                + "; certificate " + new File(System.getProperty("java.io.tmpdir"), "standin-server.pem"));
        new CountDownLatch(1).await();
    }

    /**
     * Запускает сервер один раз на JVM. Если порт 80 уже занят (сервер поднят другим загрузчиком
     * классов или другим процессом), только доверяет его сертификату.
     */
    public static synchronized void ensureStarted() {
        if (System.getProperty(STARTED) != null) return;
        File storeFile = new File(System.getProperty("java.io.tmpdir"), "standin-server.p12");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            HttpServer http;
            try {
                http = HttpServer.create(new InetSocketAddress(loopback, 80), 64);
            } catch (BindException busy) {
                waitForPort(loopback, 443);
                trust(readStore(storeFile).getCertificate("standin"));
                System.setProperty(STARTED, "shared");
                return;
            }
            File tmp = new File(storeFile.getParentFile(), "standin-server-" + ProcessHandle.current().pid() + ".p12");
            Process keytool = keytool(tmp);
            load();
            KeyStore store = finishStore(keytool, tmp, storeFile);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, STORE_PASSWORD.toCharArray());
            SSLContext serverContext = SSLContext.getInstance("TLS");
            serverContext.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(serverContext));

            for (HttpServer server : new HttpServer[]{http, https}) {
                server.createContext("/", StandinServer::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "standin-http");
                    t.setDaemon(true);
                    return t;
                }));
                // Поток диспетчера наследует "daemon" от запускающего: JVM тестов не ждёт сервер
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
            }
            trust(store.getCertificate("standin"));
            System.setProperty(STARTED, "own");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    private static void load() throws Exception {
        File file = new File(System.getProperty("standin.data", "stubs/server/demo-city.json"));
        if (!file.isFile()) {
            // Запуск не из корня проекта: ищем файл вверх от каталога классов
            try {
                File dir = new File(StandinServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                for (; dir != null && !file.isFile(); dir = dir.getParentFile())
                    file = new File(dir, "stubs/server/demo-city.json");
            } catch (Exception ignored) {
            }
        }
        data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        zone = ZoneOffset.of(data.getString("timezone"));
        city = new CityService(data);
        chat = new ChatService(data);
        services = new Services(data);
    }

    // ---------------------------------------------------------------- TLS

    /** Самоподписанный сертификат на все хосты; keytool работает, пока читаются данные. */
    private static Process keytool(File tmp) throws IOException {
        tmp.delete();
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : HOSTS) san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-J-XX:TieredStopAtLevel=1", "-J-XX:+UseSerialGC", // быстрый старт keytool
                "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30",
                "-dname", "CN=standin", "-ext", san.toString(), "-keystore", tmp.getPath(), "-storetype", "PKCS12",
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
    }

    private static KeyStore finishStore(Process keytool, File tmp, File storeFile) throws Exception {
        String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool: " + out);
        Files.move(tmp.toPath(), storeFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        KeyStore store = readStore(storeFile);
        // PEM рядом - для curl --cacert и других клиентов вне JVM
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(store.getCertificate("standin").getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        Files.write(new File(storeFile.getParentFile(), "standin-server.pem").toPath(), pem.getBytes(StandardCharsets.US_ASCII));
        return store;
    }

    private static KeyStore readStore(File storeFile) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(storeFile)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        return store;
    }

    /** Эта JVM доверяет сертификату сервера (и только ему: все хосты приложения - здесь). */
    private static void trust(Certificate certificate) throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private static void waitForPort(InetAddress address, int port) throws Exception {
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket(address, port)) {
                return;
            } catch (IOException e) {
                if (i >= 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    /** Ответ: код, тип содержимого, тело. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object value) {
            return new Reply(200, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String type, String text) {
            return new Reply(status, type, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void handle(HttpExchange exchange) {
        Reply reply;
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT);
            if (host.indexOf(':') > 0) host = host.substring(0, host.indexOf(':'));
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply = route(host, path, query, body);
            if (reply == null) reply = Reply.text(404, "text/plain; charset=utf-8", "Not found: " + host + path);
        } catch (Exception e) {
            // Тело не JSON - ошибка клиента (400), остальное - сбой сервера (500)
            if (!(e instanceof org.json.JSONException)) e.printStackTrace();
            reply = Reply.json(obj("Message", String.valueOf(e)));
            reply = new Reply(e instanceof org.json.JSONException ? 400 : 500, reply.type, reply.body);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) exchange.getResponseBody().write(reply.body);
        } catch (IOException e) {
            // клиент ушёл
        } finally {
            exchange.close();
        }
    }

    private static Reply route(String host, String path, Map<String, String> query, byte[] body) throws Exception {
        switch (host) {
            case "transit-data.example":
            case "reserve.transit-data.example":
            case "test.transit-data.example":
                return city.handle(path, body);
            case "chat.example":
                return chat.handle(path, body);
            case "api.vk.com":
                // Any other api.vk.com method falls through to the plain-text 404 reply in this
                // stub. Real VK answers an unknown method with status 200 and a JSON error object
                // (error_code 3).
                return path.equals("/method/wall.get") ? services.wall(query) : null;
            case "vk.com":
                return services.post(query);
            case "geocode-maps.yandex.ru":
                return path.equals("/1.x/") || path.equals("/1.x") ? services.geocode(query) : null;
            case "traffic.example":
                if (path.startsWith("/info/")) return services.traffic(path.substring(6));
                break;
            case "ads.example":
                if (path.equals("/bus/ad.php")) return services.ad(query);
                break;
            case "backgrounds.example":
                if (path.equals("/images.json")) return services.backgrounds();
                break;
            default:
                break;
        }
        byte[] png = png(host + path);
        return png == null ? null : new Reply(200, "image/png", png);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    /** Тело POST как JSON-объект, какой бы ни был Content-Type; пустое тело - пустой объект. */
    static JSONObject object(byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    static JSONArray array(byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONArray() : new JSONArray(text);
    }

    // ---------------------------------------------------------------- время

    /** Настоящие часы (Instant, а не System.currentTimeMillis, который подменяет Robolectric). */
    static long nowMillis() {
        return Instant.now().toEpochMilli();
    }

    static long now() {
        return nowMillis() / 1000;
    }

    static String dateTime(long epochSeconds) {
        return OffsetDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds), zone).format(DATE_TIME);
    }

    static long parseDateTime(String text) {
        return OffsetDateTime.parse(text, DATE_TIME).toEpochSecond();
    }

    static OffsetDateTime local(long epochSeconds) {
        return OffsetDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds), zone);
    }

    // ---------------------------------------------------------------- гео

    /** Расстояние по сфере, м. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Начальный азимут, градусы 0..360. */
    static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    static double round(double value, int digits) {
        double scale = Math.pow(10, digits);
        return Math.round(value * scale) / scale;
    }

    // ---------------------------------------------------------------- картинки

    /** Регистрирует картинку-заглушку (сплошной цвет "#RRGGBB") и возвращает её адрес. */
    static String image(String host, String path, String color, int width, int height) {
        IMAGES.put(host + path, new int[]{Integer.parseInt(color.substring(1), 16), width, height});
        return "http://" + host + path;
    }

    private static byte[] png(String key) throws IOException {
        int[] spec = IMAGES.get(key);
        if (spec == null) return null;
        byte[] cached = PNG_CACHE.get(key);
        if (cached != null) return cached;
        int w = spec[1], h = spec[2];
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + 3 * w];
            for (int x = 0; x < w; x++) {
                row[1 + 3 * x] = (byte) (spec[0] >> 16);
                row[2 + 3 * x] = (byte) (spec[0] >> 8);
                row[3 + 3 * x] = (byte) spec[0];
            }
            for (int y = 0; y < h; y++) z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] header = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
        putInt(header, 0, w);
        putInt(header, 4, h);
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        byte[] png = out.toByteArray();
        PNG_CACHE.put(key, png);
        return png;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        byte[] length = new byte[4];
        putInt(length, 0, content.length);
        out.write(length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(content);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(content);
        byte[] sum = new byte[4];
        putInt(sum, 0, (int) crc.getValue());
        out.write(sum);
    }

    private static void putInt(byte[] target, int offset, int value) {
        target[offset] = (byte) (value >>> 24);
        target[offset + 1] = (byte) (value >>> 16);
        target[offset + 2] = (byte) (value >>> 8);
        target[offset + 3] = (byte) value;
    }

    /** Короткий стабильный хеш строки (имена файлов картинок). */
    static String hash(String text) {
        return String.format("%08x", text.hashCode());
    }

    /** JSON-объект из пар ключ-значение (null пропускается, JSONObject.NULL - явный null). */
    static JSONObject obj(Object... pairs) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return result;
    }
}
