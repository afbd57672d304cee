/*
 * Robolectric tests that drive MapActivity through AppHost, each starting from
 * FindWayJobsTest.home() and then changing preferences or the phone's fix, tapping views by id
 * name or by text, and asserting on the joined screen text from texts(). Two static helpers serve
 * the tests. field reads a private field by reflection, which gives access to the activity's
 * marker maps. server posts straight to the city server to learn the vehicle states the app will
 * also load. The vehicle tests depend on live server state and real time, so they sleep past the
 * app's refresh before settling and reading markers.
 */
package ru.lorvabex.citybus.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.mapkit.LorvaBexMapMarker;

// Карта (J16) на обоих поставщиках карт.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class MapJobsTest {
    // Карта маршрута: подсказка маршрута и смена направления.
    @Test
    public void routeMapReverses() {
        AppHost host = FindWayJobsTest.home();
        host.start(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .addCategory(MapActivity.CATEGORY_ROUTE).putExtra(MapActivity.EXTRA_ROUTE_ID, 1L));
        // The route hint joins number, service hours and the first and last stop with newlines;
        // after the reverse tap only the order of the two terminal stops is checked.
        assertTrue(host.texts().contains("7\n06:00 - 22:49\nВокзал\nРынок\n"));
        host.tap("imageViewReverse");
        assertTrue(host.texts(), host.texts().contains("Рынок\nВокзал\n"));
    }

    // «Где я» на Яндекс-карте: адрес своего места, подсказка остановки, её заголовок открывает остановку.
    @Test
    public void whereAmIOnYandex() {
        AppHost host = FindWayJobsTest.home();
        // commit() writes synchronously, so the map-kit value of 1 is stored before any screen
        // opened by the following taps reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_MAPKIT", 1).commit();
        host.tap("imageViewLocation");
        host.setLocation(56.2035, 91.7);
        // settle() runs twice so that work posted while the first pass ran also completes before
        // the address text is checked.
        host.settle();
        host.settle();
        assertTrue(host.texts(), host.texts().contains("проспект Мира, 5"));
        // The tap lands near a stop, and its hint lists the stop name, its direction and the
        // numbers of the routes serving it.
        host.tapMap(56.204, 91.708);
        assertTrue(host.texts().contains("Кедровая улица\nв сторону Рынка\n7\n"));
        host.tap("relativeLayoutHeader");
        // Tapping the hint header leaves the map: the stop screen must be on top and show the same
        // name and direction.
        assertTrue(host.top() instanceof StationItemActivity);
        assertTrue(host.texts().contains("Кедровая улица\nв сторону Рынка\n"));
    }

    // «Где я» на карте Google: адрес своего места даёт геокодер телефона; касание в точке остановки открывает её.
    @Test
    public void whereAmIOnGoogleShowsAddressAndTappedStop() {
        AppHost host = FindWayJobsTest.home();
        host.tap("imageViewLocation");
        host.setLocation(56.2062, 91.714);
        host.settle();
        // The map-kit preference is left unset here, so the default provider is exercised and one
        // settle() is enough before the address is read.
        assertTrue(host.texts(), host.texts().contains("Кедровая улица, 12"));
        host.tapMap(56.204, 91.708);
        assertTrue(host.texts(), host.texts().contains("Кедровая улица\nв сторону Рынка\n"));
    }

    /**
     * getDeclaredField searches only the runtime class of owner and not its superclasses, so the
     * field must be declared on that exact class, or NoSuchFieldException is thrown.
     */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Ответ сервера города на метод напрямую (состояния машин). */
    static String server(String method, String body) throws Exception {
        // Writing to the output stream turns the request into a POST with the JSON body, and the
        // Scanner with the \A delimiter returns the whole reply as one token; an empty reply makes
        // next() throw NoSuchElementException.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL("http://transit-data.example/api/demo/" + method).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        return (new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    // «Где я» с транспортом рядом: подсказка машины, оповещение о подходе (успех и отказ сервера), звезда остановки.
    @Test
    public void whereAmIVehicleNotifyAndFavourite() throws Exception {
        AppHost host = FindWayJobsTest.home();
        // Nearby transport is switched on and movement simulation off, so markers sit at the
        // server's positions, and the refresh period is set to its smallest value so that the
        // sleep below outlasts one refresh.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("ru.lorvabex.krasbus.PROPERTY_WHEREI_TRANSPORTNEAR", true)
                .putBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_SIMULATE_MOVING", false)
                .putInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_REFRESHPERIOD", 1).commit();
        // The phone's fix is placed exactly on the first vehicle the server reports for route 2,
        // so that vehicle counts as near; the later checks assume this is vehicle 301.
        JSONObject bus = new JSONArray(server("getRoutesPosition", "{\"RouteId\":2}")).getJSONObject(0).getJSONObject("Position");
        host.tap("imageViewLocation");
        host.setLocation(bus.getDouble("Latitude"), bus.getDouble("Longitude"));
        Thread.sleep(1500);
        host.settle();
        // The map's keys are Long vehicle ids, so the lookup must use 301L; an int 301 would box
        // to Integer and never match.
        Map<?, ?> vehicles = (Map<?, ?>) field(host.top(), "m_TransportMarkers");
        assertTrue(vehicles.containsKey(301L));
        ((MapActivity) host.top()).onMarkerClick((LorvaBexMapMarker) vehicles.get(301L));
        assertTrue(host.texts(), host.texts().contains("301\nМодель: 71-911 «Сити Стар»\n"));
        host.tap("Оповестить о подходе");
        host.tap("Да");
        assertTrue(host.texts(), host.texts().contains("[toast] Оповещение включено"));
        // Replacing the selected id with 999, which the server does not know, sends the same
        // dialog path through the server's refusal and its failure toast.
        java.lang.reflect.Field id = MapActivity.class.getDeclaredField("m_SelectedTransportId");
        id.setAccessible(true);
        id.setLong(host.top(), 999L);
        host.tap("Оповестить о подходе");
        host.tap("Да");
        assertTrue(host.texts(), host.texts().contains("[toast] Не удалось включить оповещение"));
        // Звезда на подсказке остановки (любой из показанных рядом) добавляет её в избранное.
        ((MapActivity) host.top()).onMarkerClick((LorvaBexMapMarker) ((Map<?, ?>) field(host.top(), "m_StationMarkers")).values().iterator().next());
        host.tap("imageViewStationItemFavorites");
        assertTrue(host.texts(), host.texts().contains("добавлена в избранное"));
        // The expected count of 1 relies on the favourites table starting empty in each test.
        assertEquals(1, LorvaBexDatabaseHelper.getRowsCount(LorvaBexDatabaseHelper
                .getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase(), "MyPoints"));
    }

    // Имитация движения: маркер машины сдвигается между опросами сервера.
    @Test
    public void simulationMovesVehicles() throws Exception {
        AppHost host = FindWayJobsTest.home();
        JSONObject moving = null;
        // Бывают минуты, когда все машины стоят или вот-вот прибудут: тогда ждём идущую
        for (int wait = 0; moving == null && wait < 100; wait++) {
            if (wait > 0)
                Thread.sleep(1000);
            for (int route = 1; route <= 3; route++) {
                JSONArray states = new JSONArray(server("getRoutesPosition", "{\"RouteId\":" + route + "}"));
                for (int i = 0; i < states.length(); i++)
                    if (!states.getJSONObject(i).getJSONObject("Position").getBoolean("OnStation")
                            && states.getJSONObject(i).getDouble("time_to_next") > 0.5)
                        moving = states.getJSONObject(i);
            }
        }
        // The route map opens on that vehicle's route id and direction, so its marker is among
        // m_TransportMarkers.
        host.start(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).addCategory(MapActivity.CATEGORY_ROUTE)
                .putExtra(MapActivity.EXTRA_ROUTE_ID, moving.getJSONObject("Route").getLong("Id"))
                .putExtra(MapActivity.EXTRA_ROUTE_DIRECTION, moving.getInt("Direction")));
        host.settle();
        // The same marker object is read again after the wait, so the check passes only if the
        // activity moves the existing marker in place rather than replacing it.
        LorvaBexMapMarker marker = (LorvaBexMapMarker) ((Map<?, ?>) field(host.top(), "m_TransportMarkers"))
                .get(moving.getJSONObject("Transport").getLong("Id"));
        com.google.android.gms.maps.model.LatLng before = marker.getLocation();
        // Simulation is left at its default here, and 2500 ms gives the marker time to be shifted
        // between server polls.
        Thread.sleep(2500);
        host.settle();
        assertNotEquals(before, marker.getLocation());
    }
}
