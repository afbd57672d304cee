/*
 * Settings tests that open the screens from the home screen the way a user does, tapping rows by
 * their visible text. They check either which screen or link opens (intents leaving the app are
 * collected in host.outside) or the preference values the app reads, under the key prefix P. Some
 * tests first rewrite the stored city JSON so that rows for missing features disappear. The
 * statistics test uses a helper that records a single station view, then counts and deletes the
 * recorded rows.
 */
package ru.lorvabex.citybus.lib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.lorvabex.citybus.lib.AppHost;
import ru.lorvabex.citybus.lib.CardsListActivity;
import ru.lorvabex.citybus.lib.data.statistics.LorvaBexTransaction;
import ru.lorvabex.citybus.lib.helpers.LorvaBexStatisticsHelper;
import ru.lorvabex.citychat.settings.TransferAccountActivity;

// Настройки: корневой экран и его разделы, открытые с главного экрана так, как их открывает пользователь.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class SettingsJobsTest {
    /**
     * The key prefix the app uses for its preferences; reading the same keys checks where the
     * choices are actually stored.
     */
    private static final String P = "ru.lorvabex.krasbus.PROPERTY_";
    private final AppHost host = new AppHost();
    /**
     * The application's default preferences, which are the same ones the screens write to.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Новый пользователь с данными города открывает «Настройки» на главном экране. */
    private void openSettings() {
        host.installed();
        host.tap("Настройки");
        assertTrue(host.top() instanceof RootSettingsActivity);
    }

    /** Листает список настроек до конца. */
    private void scrollDown() {
        // A ListView only creates rows for the visible part of the list; selecting the last row
        // and settling brings the bottom rows into being, so they can be found by their text.
        ListView list = (ListView) host.find("listViewMenu");
        list.setSelection(list.getCount() - 1);
        host.settle();
    }

    @Test
    public void rootRowsOpenScreensLinksAndHelp() {
        openSettings();
        // The chosen city's name appears as its own row text, followed by a newline.
        assertTrue(host.texts().contains(AppHost.DEMO_CITY + "\n"));
        // A long tap on a row opens its help dialog instead of the section.
        host.longTap("Общие");
        assertTrue(host.texts().startsWith("Справка\nКарта, прогноз, обновление и внешний вид."));
        host.back();
        host.tap("Транспортные карты");
        assertTrue(host.top() instanceof CardsListActivity);
        host.back();
        // Both rows leave the app: the site link is recorded first and the transport-data link
        // second, matching their order in host.outside.
        host.tap("Сайт");
        scrollDown();
        host.tap("Данные о транспорте");
        assertEquals("http://kedrogorsk.example/", host.outside.get(0).getDataString());
        assertEquals("http://kpt.kedrogorsk.example/", host.outside.get(1).getDataString());
    }

    @Test
    public void rowsOfMissingCityFeaturesAndLinksStayAway() throws Exception {
        host.installed();
        JSONObject city = new JSONObject(prefs.getString(P + "GENERAL_CITY_JSON", null));
        // An empty feature list and an empty provider link must hide the rows that depend on them:
        // no news setting, no card rows, and a transport-data row that opens nothing.
        city.put("features", new org.json.JSONArray());
        city.getJSONObject("fields").put("CITY_LOCATION_PROVIDER_LINK", "");
        prefs.edit().putString(P + "GENERAL_CITY_JSON", city.toString()).commit();
        host.tap("Настройки");
        String root = host.texts();
        host.tap("Общие");
        assertFalse(host.texts().contains("Новости"));
        host.back();
        scrollDown();
        // The root texts are gathered both before and after scrolling, because the list shows only
        // part of its rows at a time.
        root += host.texts();
        assertFalse(root, root.contains("Транспортные карты") || root.contains("Данные о картах"));
        host.tap("Данные о транспорте");
        assertTrue(host.outside.isEmpty());
    }

    @Test
    public void generalSettingsStoreWhereTheAppReadsThem() {
        openSettings();
        host.tap("Общие");
        // Each pair of taps opens a setting's choice by its current value and then picks the new
        // one; the refresh dialog's title is checked between its two taps.
        host.tap("Google Карты");
        host.tap("Яндекс.Карты");
        host.tap("Минуты");
        host.tap("Время");
        host.tap("15 сек");
        assertEquals("Обновление", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        host.tap("30 сек");
        host.tap("Основной");
        host.tap("Резервный");
        host.tap("6");
        host.tap("12");
        host.tap("4");
        host.tap("8");
        String shown = host.texts();
        assertTrue(shown, shown.contains("Яндекс.Карты\n") && shown.contains("Время\n") && shown.contains("30 сек\n")
                && shown.contains("Резервный\n") && shown.contains("12\n") && shown.contains("8\n"));
        host.tap("Новости");
        host.tap("Прежний главный экран");
        scrollDown();
        // Every switch is tapped once, flipping it from its current value; turning on schedule
        // updates shows the toast about the load taking time.
        for (String row : new String[] {"Плавное движение", "Автообновление", "Обновлять расписание", "Реклама по городу", "Без Google Play"})
            host.tap(row);
        assertTrue(host.texts().contains("[toast] Загрузка расписания может занять время"));

        // Each default passed to getInt differs from the expected value (for example 15 against
        // 30), so a value that was never written makes the check fail.
        assertEquals(1, prefs.getInt(P + "GENERAL_MAPKIT", 0));
        assertEquals(1, prefs.getInt(P + "GENERAL_FORECASTMODE", 0));
        assertEquals(30, prefs.getInt(P + "GENERAL_REFRESHPERIOD", 15));
        assertEquals(1, prefs.getInt(P + "GENERAL_SERVERID", 0));
        assertEquals(12, prefs.getInt(P + "GENERAL_FAVROUTES_COUNT", 6));
        assertEquals(8, prefs.getInt(P + "GENERAL_FAVSTATIONS_COUNT", 4));
        assertFalse(prefs.getBoolean(P + "GENERAL_SHOWNEWS", true));
        assertTrue(prefs.getBoolean(P + "GENERAL_OLDSTART", false));
        // Первый запуск включает плавное движение, касание его выключает.
        assertFalse(prefs.getBoolean(P + "GENERAL_SIMULATE_MOVING", true));
        assertFalse(prefs.getBoolean(P + "GENERAL_AUTOUPDATE", true));
        assertTrue(prefs.getBoolean(P + "GENERAL_UPDATE_SCHEDULE", false));
        assertTrue(prefs.getBoolean(P + "GENERAL_TARGET_AD", false));
        assertTrue(prefs.getBoolean(P + "GENERAL_PLAYSERVICES", false));
    }

    @Test
    public void cityListSurvivesTheOpenGroupLeavingTheRefreshedList() throws Exception {
        // Row 1 of the menu opens the city list; choosing the city there stores the list under
        // INT_CITIES_JSON.
        host.launch();
        host.row("listViewMenu", 1);
        host.tap(AppHost.DEMO_CITY);
        host.back();
        // the list stored last time had the chosen city in a group the server no longer gives
        org.json.JSONArray cities = new org.json.JSONArray(prefs.getString(P + "INT_CITIES_JSON", null));
        // Giving the first city a group the refreshed list doesn't contain reproduces a stale
        // stored list. The reopened list must still show the city, indented by two tabs, under
        // "Сибирь".
        cities.getJSONObject(0).put("group", "Прежняя");
        prefs.edit().putString(P + "INT_CITIES_JSON", cities.toString()).commit();
        host.row("listViewMenu", 1);
        assertTrue(host.texts(), host.texts().contains("Сибирь\n\t\t" + AppHost.DEMO_CITY + "\n"));
    }

    @Test
    public void routesSettingsStoreTheStopOrder() {
        openSettings();
        host.tap("Маршруты");
        host.tap("Обратное");
        host.tap("Обратное и прямое");
        assertTrue(host.texts().contains("Обратное и прямое\n"));
        // "Обратное и прямое" is stored as 2; the default of 1 keeps an unwritten key from
        // passing.
        assertEquals(2, prefs.getInt(P + "ROUTE_DIRECTION", 1));
    }

    @Test
    public void errorReportsSwitchAlsoGatesUsageStatistics() throws Exception {
        openSettings();
        // The first call deletes anything recorded earlier, so later counts only see their own
        // view: one row with reports on, zero with them off.
        recordedAfterAStationView(); // очищает записанное раньше
        host.tap("Конфиденциальность");
        host.tap("Отчёты об ошибках"); // первый запуск оставил их выключенными
        assertTrue(prefs.getBoolean(P + "PRIVACY_BUGSENSE", false));
        assertEquals(1, recordedAfterAStationView());
        host.tap("Отчёты об ошибках");
        assertFalse(prefs.getBoolean(P + "PRIVACY_BUGSENSE", true));
        assertEquals(0, recordedAfterAStationView());
    }

    private int recordedAfterAStationView() throws Exception {
        LorvaBexStatisticsHelper.addTransaction(RuntimeEnvironment.getApplication(), "station", "11");
        // The sleep gives the recorded transaction time to reach the statistics database before it
        // is read.
        Thread.sleep(1000);
        SQLiteDatabase db = new LorvaBexStatisticsHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        try {
            // Selecting with null returns every row. Deleting them all keeps each call's count
            // limited to its own transaction, and the database is closed even if the query throws.
            LorvaBexTransaction[] rows = LorvaBexTransaction.select(db, null);
            LorvaBexTransaction.delete(db, rows);
            return rows.length;
        } finally {
            db.close();
        }
    }

    @Test
    public void featuresToggleTransportNearAndOpenTheChatTransfer() {
        openSettings();
        host.tap("Возможности");
        // The switch is turned on, and then off again after the screen is reopened, with the
        // preference following it each time.
        host.tap("Транспорт рядом");
        assertTrue(prefs.getBoolean(P + "WHEREI_TRANSPORTNEAR", false));
        host.back();
        host.tap("Возможности");
        host.tap("Транспорт рядом");
        assertFalse(prefs.getBoolean(P + "WHEREI_TRANSPORTNEAR", true));
        // The account-transfer row opens the chat's TransferAccountActivity.
        host.tap("Перенос учётной записи");
        assertTrue(host.top() instanceof TransferAccountActivity);
    }
}
