package ru.lorvabex.citybus.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        assertTrue(host.texts().contains("[toast] Выберите станции отправления и прибытия"));
        host.tap("textViewFrom");
        // Пикер пригородных станций видит признак IsSuburb, записанный обновлением.
        assertFalse(host.texts().contains("Рынок"));
        host.tap("Сосновка");
        host.tap("textViewTo");
        host.tap("Сосновка");
        host.menu("action_done");
        assertTrue(host.texts().contains("[toast] Станции отправления и прибытия совпадают"));
        host.tap("textViewTo");
        host.tap("Дачная");
        host.menu("action_done");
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
        home();
        android.database.sqlite.SQLiteDatabase db = ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper
                .getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (int stop : new int[] {51, 61}) {
            LorvaBexSchedule row = new LorvaBexSchedule();
            row.RouteId = 1; row.Direction = 1; row.Weekdays = 127; row.ScheduleId = 999; row.FlightNumber = "6499";
            row.StoppointId = stop; row.Order = stop == 51 ? 1 : 2; row.NextDay = stop == 61; row.DateFrom = 0d;
            row.ArriveTime = row.DepartureTime = stop == 51 ? 85800L : 1200L;
            android.content.ContentValues values = row.getContentValues();
            values.remove("_id");
            db.insert("Schedule", null, values);
        }
        AppHost host = new AppHost();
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
        host.setLocation(56.2001, 91.6951);
        host.settle();
        assertTrue(host.texts().contains("Откуда\n56.200100, 91.695100\n"));
        host.menu("action_done");
        assertTrue(host.texts().contains("[toast] Не выбрана конечная точка"));
        host.tapMap(56.204, 91.708);
        host.tap("Сюда");
        host.menu("action_done");
        assertTrue(host.texts().contains("Центральная площадь — Кедровая улица\n7\n"));
        host.tap("7");
        assertTrue(host.top() instanceof RouteItemActivity);
    }
}
