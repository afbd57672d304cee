/*
 * Robolectric tests that drive the station screens through the shared AppHost, which installs the
 * city data, taps views by id or by visible text and dumps the texts on screen. Each test begins
 * with host.installed(), opens a screen by a tap or an explicit intent, and then checks list
 * columns read through RoutesJobsTest.column, extras on the top activity, or the result intent of
 * a picker. One test passes the work captured by RoutesJobsTest.hold() to RoutesJobsTest.away()
 * with the host, so the chosen date's schedule is handled around the user leaving the stop screen.
 * Another rewrites the stored city JSON to force forecast errors.
 */
package ru.lorvabex.citybus.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lorvabex.citybus.lib.RoutesJobsTest.away;
import static ru.lorvabex.citybus.lib.RoutesJobsTest.column;
import static ru.lorvabex.citybus.lib.RoutesJobsTest.hold;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.helpers.LorvaBexIntentHelper;

// Остановки (J13), выбор группы остановок (J14) и прогноз на остановке (J15), как их открывает приложение.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StationsJobsTest {
    /**
     * A new host for every test, because JUnit creates a new test instance per method, so screens
     * and taps from one test never carry into the next.
     */
    private final AppHost host = new AppHost();

    @Test
    public void stationsNearFirstThenAllOpensStop() {
        host.installed();
        host.tap("imageViewStations");
        // The near list comes first on this screen: its top group is "Центральная площадь", and
        // the "0 м" text shows that group at zero distance.
        List<String> near = column(host, "listViewStationsList", "textViewGroupTitle");
        assertEquals("Центральная площадь", near.get(0));
        assertTrue(host.texts().contains("0 м"));

        // "Все" switches to the full list, which starts with a different group ("Вокзал") than the
        // near list does.
        host.tap("Все");
        assertEquals("Вокзал", column(host, "listViewStationsList", "textViewGroupTitle").get(0));
        // A direction row opens the stop screen for that point, and the point id travels in the
        // "PointId" extra, here 41.
        host.tap("в сторону центра");
        assertTrue(host.top() instanceof StationItemActivity);
        assertEquals(41L, host.top().getIntent().getLongExtra("PointId", -1));
    }

    @Test
    public void stationPickerReturnsPointAndGroupPickerSuburbGroup() {
        host.installed();
        // ACTION_PICK makes the list hand the chosen point back with RESULT_OK instead of opening
        // it, so the result is read from the activity's shadow.
        Activity picker = host.start(new Intent(RuntimeEnvironment.getApplication(), StationsListActivity.class)
                .setAction(Intent.ACTION_PICK));
        host.tap("в сторону Рынка");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(11L, shadowOf(picker).getResultIntent().getLongExtra("PointId", -1));

        // With the flag set to true the group list offers the suburb groups only: "Дачная" is
        // listed and "Рынок" is not.
        Activity groups = host.start(LorvaBexIntentHelper.startStationGroupsListActivity(RuntimeEnvironment.getApplication(), true));
        String texts = host.texts();
        assertTrue(texts, texts.contains("Дачная") && !texts.contains("Рынок"));
        host.tap("Дачная");
        // The picked group comes back under EXTRA_GROUP_ID; -1 as the default makes a missing
        // extra fail the check against 6.
        assertEquals(6L, shadowOf(groups).getResultIntent().getLongExtra(StationGroupsListActivity.EXTRA_GROUP_ID, -1));
    }

    @Test
    public void stopShowsArrivalsFiltersAndGoesToNextStop() {
        host.installed();
        host.start(new Intent(RuntimeEnvironment.getApplication(), StationItemActivity.class).putExtra("PointId", 11L));
        List<String> eta = column(host, "listViewStationItem", "textViewEstimateTime");
        assertFalse(host.texts(), eta.isEmpty());
        // The first arrival is shown either as minutes ("…мин") or as "сейчас" for a vehicle that
        // is arriving now.
        assertTrue(eta.toString(), eta.get(0).endsWith("мин") || eta.get(0).equals("сейчас"));
        // At least two end-point names in the list show arrivals for more than one destination.
        assertTrue(column(host, "listViewStationItem", "textViewEndPointName").size() >= 2);

        // A tap on the estimate column switches to clock times; the pattern accepts any text with
        // a digit followed later by a colon, or "сейчас".
        host.tap("textViewEstimateTime");
        assertTrue(column(host, "listViewStationItem", "textViewEstimateTime").get(0).matches(".*\\d.*:.*|сейчас"));

        // The toast alone is not enough: after leaving the screen the MyPoints table must hold
        // exactly one row, so the favourite was actually written.
        host.tap("imageViewStationItemFavorites");
        assertTrue(host.texts().contains("Остановка «Центральная площадь» добавлена в избранное"));
        host.back();
        // The app's singleton helper is used so the count reads the same database the screen wrote
        // to.
        SQLiteDatabase db = LorvaBexDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertEquals(1, LorvaBexDatabaseHelper.getRowsCount(db, "MyPoints"));

        // The reverse button moves to the stop serving the opposite direction, "в сторону
        // Вокзала".
        host.tap("imageViewStationItemReverse");
        assertTrue(host.texts(), host.texts().contains("в сторону Вокзала"));
    }

    @Test
    public void stopScheduleLoadedWhileUserIsAwayShowsOnReturn() {
        host.installed();
        host.start(new Intent(RuntimeEnvironment.getApplication(), StationItemActivity.class).putExtra("PointId", 11L));
        host.tap("buttonChangeMode");
        host.tap("buttonPickDate");
        // Завтрашний день: его рейсы ещё впереди в любое время суток
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // buttonPickDate shows a DatePickerDialog, found here as the latest dialog; Calendar.MONTH
        // is zero-based, as updateDate expects, so no adjustment is needed.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        // The capture must start before OK is clicked, so that the schedule request started by the
        // positive button is among the held work handed to away().
        List<Runnable> held = hold();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        away(host, held);
        assertFalse(host.texts(), column(host, "listViewStationItem", "textViewEstimateTime").isEmpty());
    }

    @Test
    public void stopMissingFromDataLeavesEmptyScreen() {
        host.installed();
        // 999 is not a point in the data: the screen stays open, and the progress bar ends up GONE
        // rather than spinning forever.
        host.start(new Intent(RuntimeEnvironment.getApplication(), StationItemActivity.class).putExtra("PointId", 999L));
        assertTrue(host.top() instanceof StationItemActivity);
        assertEquals(android.view.View.GONE, host.find("progressBarStationItemProcess").getVisibility());
    }

    @Test
    public void searchByNameNarrowsStationsList() throws Exception {
        host.installed();
        host.tap("imageViewStations");
        host.tap("Все");
        // Searching for "Рын" narrows the full list to the single group "Рынок".
        host.search("Рын");
        assertEquals(Arrays.asList("Рынок"), column(host, "listViewStationsList", "textViewGroupTitle"));
    }

    @Test
    public void headerRouteFiltersArrivalsAndThirdErrorClearsAndRotatesServer() {
        host.installed();
        host.start(new Intent(RuntimeEnvironment.getApplication(), StationItemActivity.class).putExtra("PointId", 11L));
        // A tap on route "3" in the header filters the arrivals: turning the route column into a
        // set must leave exactly {"3"}.
        host.tap("3");
        List<String> routes = column(host, "listViewStationItem", "textViewRouteNumber");
        assertFalse(routes.isEmpty());
        assertEquals(routes.toString(), java.util.Collections.singleton("3"), new java.util.HashSet<>(routes));

        // Город, которого нет на сервере: каждый запрос прогноза (и нажатие фильтра) отвечает 404
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(host.top());
        String city = prefs.getString("ru.lorvabex.krasbus.PROPERTY_GENERAL_CITY_JSON", "");
        // Replacing the quoted city code "demo" with "nowhere" makes every later forecast request
        // fail; commit() writes synchronously, so the next tap already sees the change.
        prefs.edit().putString("ru.lorvabex.krasbus.PROPERTY_GENERAL_CITY_JSON", city.replace("\"demo\"", "\"nowhere\"")).commit();
        host.tap("3");
        host.tap("3");
        // Two failed requests leave the server index at 0; the third failure shows the connection
        // toast, empties the arrival list and moves the index to 1.
        assertEquals(0, prefs.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_SERVERID", 0));
        host.tap("3");
        assertTrue(host.texts().contains("[toast] Нет соединения с сервером"));
        assertTrue(column(host, "listViewStationItem", "textViewEstimateTime").isEmpty());
        assertEquals(1, prefs.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_SERVERID", 0));
    }
}
