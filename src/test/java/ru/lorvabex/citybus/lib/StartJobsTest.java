/*
 * Robolectric tests of first launch, city choice, data loading and its failure, recording and
 * upload of route views, push registration, the background image and the home screen. The tests
 * seed the default shared preferences through prefs before creating and launching an AppHost. They
 * read the city and statistics databases directly to check what the app stored. Network faults are
 * simulated by replacing the JVM-wide ProxySelector through proxy(), and every such test restores
 * the previous selector in a finally block so later tests connect normally.
 */
package ru.lorvabex.citybus.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Calendar;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.settings.FirstStartSettingsActivity;
import ru.lorvabex.citybus.lib.settings.LorvaBexSettingsHelper;

// Первый запуск, выбор города, загрузка данных, ошибка загрузки и главный экран.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartJobsTest {
    /**
     * The fields are re-created for each test instance, and prefs is the same default store the
     * app reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    // Диалог новости на главном экране перехватил бы «Назад»
    private static final String NEWS = "ru.lorvabex.krasbus.PROPERTY_GENERAL_SHOWNEWS";

    @Test
    public void firstRunLoadsChosenCityAndHomeChecksUpdatesOncePerDay() {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.top() instanceof FirstStartSettingsActivity);
        // Row 1 of the first-start menu opens the city list; the city is tapped, back() returns
        // with it shown, and done starts the load that untilHome() waits out.
        host.row("listViewMenu", 1);
        host.tap(AppHost.DEMO_CITY);
        host.back();
        assertTrue(host.texts().contains(AppHost.DEMO_CITY));
        host.menu("action_done");
        host.untilHome();
        String home = host.texts();
        assertTrue(host.top() instanceof MainActivity);
        // Новость города, пробки и число машин на линии (днём машин меньше 20 — вместо числа предупреждение)
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The expected text depends on the local hour: at 14 the no-position warning is expected,
        // and at 23 or at 5 the line with the count 4.
        String transport = hour >= 6 && hour <= 22 ? app.getString(R.string.text_no_position_data) : "Транспорт на линии:\n4";
        assertTrue(home, home.contains("#" + AppHost.DEMO_CITY) && home.contains("Пробки ") && home.contains(transport));
        assertEquals("demo", LorvaBexSettingsHelper.getInstance(app).getCityCode());
        // The city's data lives in a database file named after the city code, opened read-only
        // here apart from the app's helper.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("demo").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(3, LorvaBexDatabaseHelper.getRowsCount(db, "Routes"));
        db.close();
        // Проверка обновлений на главном экране запоминает день ответа
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR),
                prefs.getInt("ru.lorvabex.krasbus.PROPERTY_TEMP_LASTUPDATECHECK", 0));
    }

    @Test
    public void failedUpdateShowsErrorRotatesServerAndBlocksBackWhileRepeating() {
        // Город, которого нет на сервере: его методы отвечают 404
        prefs.edit().putString("ru.lorvabex.krasbus.PROPERTY_GENERAL_CITY_JSON", "{\"code\":\"nowhere\",\"name\":\"Нигде\"}")
                .putBoolean("ru.lorvabex.krasbus.PROPERTY_PRIVACY_BUGSENSE", false).commit();
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.top() instanceof UpdateActivity);
        assertTrue(host.texts().contains(app.getString(R.string.text_no_connection)));
        // The default server id is 0; one failed load leaves it at 1, and the repeat below moves
        // it to 2.
        assertEquals(1, prefs.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_SERVERID", 0));

        // Back is pressed immediately after repeat, while the retry is still running, and must be
        // refused with a toast; settle() lets both the toast and the second failure arrive.
        shadowOf(host.top()).clickMenuItem(R.id.action_repeat);
        host.top().onBackPressed();
        host.settle();
        assertTrue(host.texts().contains("[toast] Невозможно прервать операцию"));
        assertEquals(2, prefs.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_SERVERID", 0));
    }

    @Test
    public void oldCityIndexIsMigratedToTheChosenCity() throws Exception {
        // The city list is fetched from the server and stored under the old key with index 0. On
        // launch the app must turn this into the city code "demo" and remove the old key.
        String cities = ru.lorvabex.net.LorvaBexHttpLoader.loadString(new java.net.URL("http://transit-data.example/api/cities"));
        prefs.edit().putString("ru.lorvabex.krasbus.PROPERTY_INT_CITIES_JSON", cities)
                .putInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_CITY", 0).commit();
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.top() instanceof FirstStartSettingsActivity);
        assertTrue(host.texts().contains(AppHost.DEMO_CITY));
        assertEquals("demo", LorvaBexSettingsHelper.getInstance(app).getCityCode());
        assertFalse(prefs.contains("ru.lorvabex.krasbus.PROPERTY_GENERAL_CITY"));
    }

    @Test
    public void openedRouteIsRecordedOnlyWithReportsOn() throws Exception {
        AppHost host = new AppHost();
        host.installed();
        android.content.Intent route = new android.content.Intent(app, RouteItemActivity.class)
                .putExtra(RouteItemActivity.EXTRA_ROUTE_ID, 1L).putExtra(RouteItemActivity.EXTRA_DIRECTION, true);
        host.start(route);
        host.back();
        prefs.edit().putBoolean("ru.lorvabex.krasbus.PROPERTY_PRIVACY_BUGSENSE", true).commit();
        host.start(route);
        // Nothing else in the test waits for the recorded row, so the sleep gives the write time
        // to finish before the statistics database is read.
        Thread.sleep(500);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("statistics").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        android.database.Cursor rows = db.rawQuery("select city, type, data from transactions", null);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        // The three columns are joined with spaces: the city code, the record type and the route
        // id.
        assertEquals("demo route 1", rows.getString(0) + " " + rows.getString(1) + " " + rows.getString(2));
        rows.close();
        db.close();
    }

    @Test
    public void updateSendsRecordedRouteViewAndThenRemovesItUnlessThePostFails() throws Exception {
        AppHost host = new AppHost();
        host.installed();
        prefs.edit().putBoolean("ru.lorvabex.krasbus.PROPERTY_PRIVACY_BUGSENSE", true).commit();
        host.start(new android.content.Intent(app, RouteItemActivity.class)
                .putExtra(RouteItemActivity.EXTRA_ROUTE_ID, 1L).putExtra(RouteItemActivity.EXTRA_DIRECTION, true));
        host.back();
        // Сервер недоступен: всё идёт через прокси, который рвёт каждое соединение
        final java.net.ServerSocket dead = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true)
                try (java.net.Socket socket = dead.accept()) {
                } catch (java.io.IOException closed) {
                    return;
                }
        }).start();
        java.net.ProxySelector direct = java.net.ProxySelector.getDefault();
        // Every URI goes through the closing proxy, so the update's upload fails and the recorded
        // row must remain afterwards.
        java.net.ProxySelector.setDefault(proxy(dead.getLocalSocketAddress(), uri -> true));
        try {
            host.start(new android.content.Intent(app, UpdateActivity.class));
            Thread.sleep(500);
        } finally {
            java.net.ProxySelector.setDefault(direct);
            dead.close();
        }
        assertEquals(1, pendingStatistics());
        host.start(new android.content.Intent(app, UpdateActivity.class));
        // The second update runs over a direct connection and is polled for up to 100 × 100 ms, 10
        // seconds, until it has sent and deleted the row.
        for (int i = 0; i < 100 && pendingStatistics() > 0; i++)
            Thread.sleep(100);
        assertEquals(0, pendingStatistics());
    }

    // Ответ с заголовком Content-Encoding (здесь identity) читается в кодировке из Content-Type: список городов
    // (LorvaBexHttpLoader.loadString) и список фонов (задача LorvaBexHttpLoader).
    @Test
    public void repliesNamingAContentEncodingAreRead() throws Exception {
        // A relay on a free loopback port answers the proxied requests. An HTTP proxy request
        // carries the absolute URI, so getRequestURI().toURL() reaches the origin, and NO_PROXY
        // keeps that fetch from looping back through the relay.
        com.sun.net.httpserver.HttpServer relay = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        relay.createContext("/", exchange -> {
            java.net.URLConnection origin = exchange.getRequestURI().toURL().openConnection(java.net.Proxy.NO_PROXY);
            byte[] body = origin.getInputStream().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", origin.getContentType());
            exchange.getResponseHeaders().set("Content-Encoding", "identity");
            // The origin's Content-Type is copied and Content-Encoding is set; an empty body would
            // give length 0, which HttpServer treats as a chunked reply.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        relay.start();
        java.net.ProxySelector direct = java.net.ProxySelector.getDefault();
        // Only the city list and the backgrounds list pass through the relay, and all other
        // requests connect directly.
        java.net.ProxySelector.setDefault(proxy(relay.getAddress(),
                uri -> uri.getPath().endsWith("/cities") || uri.getPath().endsWith("/images.json")));
        try {
            AppHost host = new AppHost();
            host.launch();
            host.row("listViewMenu", 1);
            host.waitFor(AppHost.DEMO_CITY);
            host.start(new android.content.Intent(app, ru.lorvabex.citybus.lib.settings.BackgroundSettingsActivity.class));
            // Список фонов грузится и разбирается в фоне: на занятой машине дольше одного settle()
            host.waitFor("Утро");
        } finally {
            java.net.ProxySelector.setDefault(direct);
            relay.stop(0);
        }
    }

    /** The JVM's connections for which WHICH holds go through the proxy at ADDRESS, the others straight. */
    private static java.net.ProxySelector proxy(java.net.SocketAddress address, java.util.function.Predicate<java.net.URI> which) {
        // select() always returns a single choice per URI, and connectFailed ignores failures, so
        // each request takes the same route every time.
        return new java.net.ProxySelector() {
            @Override
            public java.util.List<java.net.Proxy> select(java.net.URI uri) {
                return java.util.Collections.singletonList(which.test(uri)
                        ? new java.net.Proxy(java.net.Proxy.Type.HTTP, address) : java.net.Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(java.net.URI uri, java.net.SocketAddress failed, java.io.IOException e) {
            }
        };
    }

    private long pendingStatistics() {
        // Each call opens and closes the statistics database, so the count reflects rows the app
        // has committed by then.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("statistics").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return android.database.DatabaseUtils.queryNumEntries(db, "transactions");
        } finally {
            db.close();
        }
    }

    @Test
    public void launchRegistersForPush() {
        new AppHost().launch();
        // One launch must store a non-empty push token and app version 1 in the default
        // preferences.
        assertFalse(prefs.getString("GCMPushToken", "").isEmpty());
        assertEquals(1, prefs.getInt("appVersion", 0));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void undecodableBackgroundIsDropped() throws Exception {
        File image = new File(app.getFilesDir(), "background.png");
        // Three bytes cannot decode as an image, and NATIVE graphics mode makes the decoding real,
        // so launch must delete the file named by the background preference.
        java.nio.file.Files.write(image.toPath(), new byte[] {1, 2, 3});
        prefs.edit().putString("ru.lorvabex.krasbus.PROPERTY_GENERAL_BACKGROUND", image.getPath()).commit();
        new AppHost().launch();
        assertFalse(image.exists());
    }

    @Test
    public void homeTabsQuickFavouritesRouteBadgesAndCardBalance() {
        // NEWS is set to false so that no news dialog covers the taps, and the OLDSTART flag is
        // set before installing.
        prefs.edit().putBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_OLDSTART", true).putBoolean(NEWS, false).commit();
        AppHost host = new AppHost();
        host.installed();
        SQLiteDatabase db = LorvaBexDatabaseHelper.getInstance(app).getWritableDatabase();
        // Seeds a saved point at stop 11, route 1 in both directions as 1 and -1, and a transport
        // card whose balance of 680 must come back from the server.
        ru.lorvabex.citybus.lib.data.LorvaBexMyPoint.insert(db, "Домой", 11);
        ru.lorvabex.citybus.lib.data.LorvaBexMyRoute.insert(db, 1, 1);
        ru.lorvabex.citybus.lib.data.LorvaBexMyRoute.insert(db, 1, -1);
        ru.lorvabex.citybus.lib.data.LorvaBexTransportCard.insert(db, "Моя", "300012345678");
        host.tap("imageViewFavorites");
        assertEquals(1, prefs.getInt("ru.lorvabex.krasbus.PROPERTY_INT_STARTPAGE", 0));
        String home = host.texts();
        assertTrue(home, home.contains("Моя: 680 руб.") && home.contains("Домой"));
        // Баланс - тем же кеглем, что строка пробок
        assertEquals(((android.widget.TextView) host.find("textViewTraffic")).getTextSize(),
                ((android.widget.TextView) host.find("Моя: 680 руб.")).getTextSize(), 0.01f);
        // Машины маршрута 1 в обоих направлениях - на двух значках
        android.widget.ListView menu = (android.widget.ListView) host.find("listViewMenu");
        int count = 0;
        // The loop sums the numbers in textViewStatistics beside every touchable route badge in
        // the visible menu rows; the sum is 2 because each direction badge shows one vehicle.
        for (int i = 0; i < menu.getChildCount(); i++)
            for (android.view.View badge : menu.getChildAt(i).getTouchables())
                if (badge.getId() == R.id.textViewRouteNumber)
                    count += Integer.parseInt(((android.widget.TextView) ((android.view.ViewGroup) badge.getParent())
                            .findViewById(R.id.textViewStatistics)).getText().toString());
        assertEquals(2, count);
        host.tap("Домой");
        assertTrue(host.top() instanceof MyPointViewActivity);
        host.back();
        host.tap("7");
        assertTrue(host.top() instanceof RouteItemActivity);
        // Tapping the first "7" badge opens the route with Direction true.
        assertTrue(host.top().getIntent().getBooleanExtra("Direction", false));
        host.back();
        host.tap("imageViewMenu");
        assertTrue(RoutesJobsTest.column(host, "listViewMenu", "textViewLabel").contains(app.getString(R.string.text_routes)));
    }

    @Test
    public void olderDataOffersUpdateOnNextResume() {
        prefs.edit().putBoolean(NEWS, false).commit();
        AppHost host = new AppHost();
        host.installed();
        // Lowering the stored data version and clearing the last-check day make home offer an
        // update; the routes screen is then opened and left twice before the prompt is checked.
        LorvaBexDatabaseHelper.getInstance(app).getWritableDatabase().execSQL("update DataVersion set version = version - 1");
        prefs.edit().remove("ru.lorvabex.krasbus.PROPERTY_TEMP_LASTUPDATECHECK").commit();
        host.tap("imageViewRoutes");
        host.back();
        host.tap("imageViewRoutes");
        host.back();
        assertTrue(host.texts().contains(app.getString(R.string.text_update_available)));
        host.tap("Да");
        host.untilHome();
        // «Да» открыл обновление, и оно вернуло версии сервера
        assertEquals(Integer.valueOf(1), LorvaBexDatabaseHelper.getDataVersions(LorvaBexDatabaseHelper.getInstance(app).getWritableDatabase()).get("ROUTES"));
    }

    @Test
    public void adBannerOpensItsLinkAndClosesForTheDay() {
        AppHost host = new AppHost();
        host.installed();
        android.content.Intent cards = new android.content.Intent(app, CardsListActivity.class);
        // Баннер показывается с вероятностью 1/2
        for (int i = 0; i < 12 && host.top().findViewById(R.id.frameLayoutAdvertising) == null; i++) {
            if (i > 0)
                host.back();
            host.start(cards);
        }
        host.tap("imageViewAdvertising");
        // host.outside records intents leaving the app, and the last one must be ACTION_VIEW for
        // the banner's link.
        assertEquals(android.content.Intent.ACTION_VIEW, host.outside.get(host.outside.size() - 1).getAction());
        host.tap("imageViewClose");
        // Closing the banner stores today's day of year, which keeps it hidden for the rest of the
        // day.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR),
                prefs.getInt("ru.lorvabex.krasbus.PROPERTY_TEMP_LASTADVERTISING", 0));
    }
}
