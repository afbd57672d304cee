/*
 * Covers route finding: suburban trips between two stations, and the city planner on the map with
 * point search, way paging and the destination pin. Most tests start from home(), which is a fresh
 * AppHost after installed(), and steer the UI by visible texts, view ids and map coordinates. Some
 * tests first insert schedule rows or store a preference. Several compare what the screen holds
 * with replies fetched through MapJobsTest.server, so the expected values follow the server's data
 * rather than fixed numbers.
 */
package ru.lorvabex.citybus.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.lorvabex.citybus.lib.data.LorvaBexSchedule;
import ru.lorvabex.citybus.lib.helpers.LorvaBexIntentHelper;

// Поиск пути: пригородные поездки (J17, J19, J20) и городской планировщик (J18).
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class FindWayJobsTest {
    /**
     * Shared setup: a new AppHost already past installation, sitting on the home screen.
     */
    static AppHost home() {
        AppHost host = new AppHost();
        host.installed();
        return host;
    }

    @Test
    public void suburbanTripFromHome() {
        AppHost host = home();
        host.tap("imageViewFindWay");
        host.tap("Пригородные поезда");
        host.menu("action_done");
        // Pressing done with no stations chosen only shows a toast and does not search.
        assertTrue(host.texts().contains("[toast] Выберите станции отправления и прибытия"));
        host.tap("textViewFrom");
        // Пикер пригородных станций видит признак IsSuburb, записанный обновлением.
        assertFalse(host.texts().contains("Рынок"));
        // The same station is picked for both ends to trigger the "stations coincide" toast.
        host.tap("Сосновка");
        host.tap("textViewTo");
        host.tap("Сосновка");
        host.menu("action_done");
        assertTrue(host.texts().contains("[toast] Станции отправления и прибытия совпадают"));
        host.tap("textViewTo");
        host.tap("Дачная");
        host.menu("action_done");
        // The result header lists departure then arrival, and the trip row shows its route name
        // and number 6401.
        assertTrue(host.texts().contains("Сосновка\nДачная\n"));
        assertTrue(host.texts().contains("Вокзал - Дачная\n6401\n"));
        ((SuburbWayListActivity) host.top()).actionReverse(null);
        host.settle();
        assertTrue(host.texts().contains("Дачная\nСосновка\n"));
        assertTrue(host.texts().contains("Дачная - Вокзал\n6402\n"));
    }

    // Рейс, прибывающий на следующие сутки: признак NextDay доходит до базы, длительность в секундах.
    @Test
    public void nextDayTripDuration() throws Exception {
        // home() is used only for installation; its host is dropped, and a new one opens the list
        // directly once the rows exist.
        home();
        android.database.sqlite.SQLiteDatabase db = ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper
                .getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Two stops of one invented schedule 999 are inserted in order, with only the second
        // marked NextDay.
        for (int stop : new int[] {51, 61}) {
            LorvaBexSchedule row = new LorvaBexSchedule();
            row.RouteId = 1; row.Direction = 1; row.Weekdays = 127; row.ScheduleId = 999; row.FlightNumber = "6499";
            row.StoppointId = stop; row.Order = stop == 51 ? 1 : 2; row.NextDay = stop == 61; row.DateFrom = 0d;
            // 85800 s is 23:50 and 1200 s is 00:20; with NextDay the trip lasts 86400 − 85800 +
            // 1200 = 1800 s, which is the expected 00:30.
            row.ArriveTime = row.DepartureTime = stop == 51 ? 85800L : 1200L;
            android.content.ContentValues values = row.getContentValues();
            // "_id" is removed so that insert assigns a fresh row id instead of using the one from
            // getContentValues.
            values.remove("_id");
            db.insert("Schedule", null, values);
        }
        AppHost host = new AppHost();
        // Opens the suburban list straight from LorvaBexIntentHelper with ids 5 and 6, the current
        // date and a one-element list holding 1, skipping the station pickers.
        host.start(LorvaBexIntentHelper.startSuburbWayListActivity(RuntimeEnvironment.getApplication(), 5L, 6L,
                new java.util.Date(), new java.util.ArrayList<>(java.util.Arrays.asList(1))));
        assertTrue(host.texts(), host.texts().contains("6499\n23:50\n – \n00:20\n00:30\n"));
    }

    @Test
    public void cityTripFromHome() {
        AppHost host = home();
        host.tap("imageViewFindWay");
        host.tap("Городской транспорт");
        host.menu("action_done");
        assertTrue(host.texts().contains("[toast] Не выбрана начальная точка"));
        // The faked location, once settled, must fill "Откуда" with the address for that spot.
        host.setLocation(56.2001, 91.6951);
        host.settle();
        assertTrue(host.texts(), host.texts().contains("Откуда\nпроспект Мира, 5\n"));
        host.menu("action_done");
        assertTrue(host.texts().contains("[toast] Не выбрана конечная точка"));
        // A map tap followed by "Сюда" sets the destination; the result must offer route 7 between
        // the two stops, and tapping it opens RouteItemActivity.
        host.tapMap(56.204, 91.708);
        host.tap("Сюда");
        host.menu("action_done");
        assertTrue(host.texts().contains("Центральная площадь — Кедровая улица\n7\n"));
        host.tap("7");
        assertTrue(host.top() instanceof RouteItemActivity);
    }

    // Поиск точек: ничего, одна остановка (сразу «Откуда/Куда»), несколько (адреса стенда Places и остановка).
    @Test
    public void searchFromAndTo() throws Exception {
        AppHost host = home();
        host.start(new Intent(RuntimeEnvironment.getApplication(), FindWayMapActivity.class));
        // A query with no matches only gives the "nothing found" toast.
        host.search("Улица Небывалая");
        assertTrue(host.texts(), host.texts().contains("[toast] Ничего не найдено"));
        // A single matching stop offers "Отсюда" directly, with no result list.
        host.search("Центральная");
        host.tap("Отсюда");
        assertTrue(host.texts(), host.texts().contains("Откуда\nпроспект Мира, 5\n"));
        host.search("Кедровая");
        // Several matches produce a list in which stops and addresses are tagged; the address
        // entry is chosen here.
        assertTrue(host.texts(), host.texts().contains("Кедровая улица (остановка)\n"));
        host.tap("Кедровая улица, 12, Кедрогорск, Красноярский край, Россия (адрес)");
        host.tap("Сюда");
        host.menu("action_done");
        assertTrue(host.texts(), host.texts().contains("Центральная площадь — Кедровая улица\n7\n"));
    }

    // Новый поиск до ответа прежнего: показан ответ только нового.
    @Test
    public void searchAgainBeforeAnswer() throws Exception {
        AppHost host = home();
        Object screen = host.start(new Intent(RuntimeEnvironment.getApplication(), FindWayMapActivity.class));
        ((android.support.v7.widget.SearchView) android.support.v4.view.MenuItemCompat.getActionView(
                (android.view.MenuItem) MapJobsTest.field(screen, "menuItemSearch"))).setQuery("Кедровая", true);
        host.search("Улица Небывалая");
        assertFalse(host.texts(), host.texts().contains("Кедровая улица (остановка)"));
        assertTrue(host.texts().contains("[toast] Ничего не найдено"));
    }

    // Найденные пути: листание к пешему пути и обратно, список шагов, машины маршрута показанного пути.
    @Test
    public void nextWayAndVehicles() throws Exception {
        AppHost host = home();
        host.tap("imageViewFindWay");
        host.tap("Городской транспорт");
        host.setLocation(56.2001, 91.6951);
        host.settle();
        host.tapMap(56.204, 91.708);
        host.tap("Сюда");
        host.menu("action_done");
        // Background requests get a real second before settle processes their results on the main
        // thread.
        Thread.sleep(1000);
        host.settle();
        FindWayMapActivity screen = (FindWayMapActivity) host.top();
        ListView steps = (ListView) host.find("listViewTravel");
        assertTrue(steps.getAdapter().getCount() >= 3);
        // Список шагов, как и карта, - от остановки посадки до остановки высадки включительно
        StringBuilder names = new StringBuilder();
        // Reads each step's point name from a freshly inflated row view, so the check sees what
        // the adapter actually binds.
        for (int i = 0; i < steps.getAdapter().getCount(); i++)
            names.append(((android.widget.TextView) steps.getAdapter().getView(i, null, steps)
                    .findViewById(R.id.textViewPointName)).getText()).append('\n');
        assertTrue(names.toString(), names.toString().contains("Пешком\nЦентральная площадь\nКедровая улица\nПешком\n"));
        // There must be one transport marker per vehicle that the server reports for route 1,
        // direction 1.
        assertEquals(new org.json.JSONArray(MapJobsTest.server("getRoutesPosition", "{\"RouteId\":1,\"Direction\":1}")).length(),
                ((java.util.List<?>) MapJobsTest.field(screen, "m_TransportMarkers")).size());
        // Время поездки - от сервера (getTravelTime), а не оценка по расстоянию.
        String travel = "{\"Travels\":[{\"start_point_id\":11,\"finish_point_id\":21,\"route_id\":1,\"direction\":1}]}";
        // The ride leg, at index 1 after the opening walk, must carry exactly the travel_time the
        // server returns under key "1".
        assertEquals(new org.json.JSONObject(MapJobsTest.server("getTravelTime", travel)).getJSONObject("Travels")
                .getJSONObject("1").getDouble("travel_time"), ((ru.lorvabex.citybus.lib.data.findway.LorvaBexWay[])
                MapJobsTest.field(screen, "wayResults"))[0].items.get(1).timeMinutes, 1e-6);
        View overlay = (View) MapJobsTest.field(screen, "viewWayOverlay");
        android.widget.TextView description = (android.widget.TextView) MapJobsTest.field(screen, "textViewWayDescription");
        // A 400 px drag left pages to the walking-only way, and dragging right pages back to the
        // route way.
        fling(host, overlay, -400);
        assertEquals("Пешком", description.getText().toString());
        fling(host, overlay, 400);
        assertEquals("Центральная площадь — Кедровая улица", description.getText().toString());
    }

    // Яндекс-карта: остриё булавки «Куда» (якорь 0.95) стоит на выбранной точке, касание чуть ниже него - касание карты.
    @Test
    public void yandexPinTipStandsOnTheChosenPoint() {
        AppHost host = home();
        // The map-kit preference is stored before the screen starts, so the activity reads it when
        // it is created.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_MAPKIT", 1).commit();
        host.start(new Intent(RuntimeEnvironment.getApplication(), FindWayMapActivity.class));
        host.tapMap(56.206, 91.712);
        host.tap("Сюда");
        com.google.android.gms.maps.internal.PlainMapView map = (com.google.android.gms.maps.internal.PlainMapView) host.find("map");
        // Latitude change per vertical pixel, taken from two screen points one pixel apart; it is
        // positive because screen y grows southward.
        double pixel = map.toLatLng(0, 0)[0] - map.toLatLng(0, 1)[0];
        int height = RuntimeEnvironment.getApplication().getResources().getDrawable(R.drawable.map_to).getIntrinsicHeight();
        // With the tip anchored at 0.95 of the height, the pin reaches only 0.05 × height below
        // the point, so a tap 0.15 × height lower misses it and must act as a map tap that offers
        // "Отсюда" and "Сюда" again.
        host.tapMap(56.206 - 0.15 * height * pixel, 91.712);
        assertTrue(host.texts(), host.texts().contains("Отсюда\nСюда"));
    }

    /**
     * Sends a synthetic down, move and up at y 50 over 40 ms, starting at x 500 and ending at 500
     * + dx with the move halfway; a negative dx drags left, and settle lets the paging finish.
     */
    static void fling(AppHost host, View view, float dx) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 500 + dx / 2, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 500 + dx, 50, 0));
        host.settle();
    }
}
