/*
 * Robolectric tests of the routes list, the route page and the statistics screen. Each test uses
 * its own AppHost and starts from host.installed(). The helper column collects the visible texts
 * of one view id across list rows, so assertions compare ordered lists of names. route builds the
 * route-page intent. hold and away together stand in for a user who leaves for settings while
 * background AsyncTasks finish: hold queues the tasks, and away runs them while another screen is
 * on top, then returns.
 */
package ru.lorvabex.citybus.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexTransport;
import ru.lorvabex.citybus.lib.settings.RootSettingsActivity;

// Маршруты (J11), маршрут (J12) и статистика (J28), как их открывает приложение, на данных сервера-заменителя.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class RoutesJobsTest {
    /**
     * JUnit creates a new instance for every test method, so each test gets a fresh host.
     */
    private final AppHost host = new AppHost();

    /** Тексты с идентификатором ID во всех видимых строках списка LIST. */
    static List<String> column(AppHost host, String list, String id) {
        // Only the ListView's attached children are visited, meaning rows it has laid out on
        // screen; rows scrolled out of view are not included. A row whose view is missing or not
        // VISIBLE is skipped, so an empty result means no shown row displays that field.
        ListView view = (ListView) host.find(list);
        // The view id is resolved by name in the ru.lorvabex.citybus package, so callers pass
        // names such as "textViewPointName" rather than R constants.
        int res = RuntimeEnvironment.getApplication().getResources().getIdentifier(id, "id", "ru.lorvabex.citybus");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            View text = view.getChildAt(i).findViewById(res);
            if (text instanceof TextView && text.getVisibility() == View.VISIBLE)
                out.add(((TextView) text).getText().toString());
        }
        return out;
    }

    /**
     * The route page takes a long "RouteId" and a boolean "Direction", where true is the forward
     * order of stops.
     */
    static Intent route(long id, boolean forward) {
        return new Intent(RuntimeEnvironment.getApplication(), RouteItemActivity.class)
                .putExtra("RouteId", id).putExtra("Direction", forward);
    }

    /** Фоновые задачи приложения с этой минуты ждут в списке, пока их не пустит away(). */
    static List<Runnable> hold() {
        List<Runnable> held = new ArrayList<>();
        // AsyncTask executions from now on are only appended to the list and not run; the override
        // stays in effect until away() passes null.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Пользователь уходит в настройки; задачи из HELD идут, пока его нет; он возвращается назад. */
    static void away(AppHost host, List<Runnable> held) {
        // The order matters. Settings is started first so the previous screen is stopped before
        // the tasks finish. The executor is restored next, so tasks started by the held ones run
        // normally. settle() then delivers the results while the user is still away, and back()
        // returns to the screen that must show them.
        host.start(new Intent(RuntimeEnvironment.getApplication(), RootSettingsActivity.class));
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable task : held)
            task.run();
        host.settle();
        host.back();
    }

    @Test
    public void routesListOpensBackwardDirectionOfTram() {
        host.installed();
        host.tap("imageViewRoutes");
        assertTrue(host.texts().contains("Электрички"));
        // The tab shown on opening lists only route 7, while the suburban-train tab label is
        // present on screen.
        assertEquals(Arrays.asList("7"), column(host, "listViewRoutesList", "textViewRouteNumber"));

        host.tap("Трамваи");
        assertEquals(Arrays.asList("3"), column(host, "listViewRoutesList", "textViewRouteNumber"));
        ViewGroup row = (ViewGroup) ((ListView) host.find("listViewRoutesList")).getChildAt(0);
        // The click goes to the first row's third child view rather than to the row itself, and
        // the resulting page is checked only by route id 2 and its stop order.
        row.getChildAt(2).performClick();
        host.settle();

        Activity top = host.top();
        assertTrue(top instanceof RouteItemActivity);
        assertEquals(2L, top.getIntent().getLongExtra("RouteId", -1));
        assertEquals(Arrays.asList("Парк Победы", "Центральная площадь", "Вокзал"),
                column(host, "listViewRouteItem", "textViewPointName"));
    }

    @Test
    public void routesPickerKeepsPreselectedAndReturnsChecked() {
        host.installed();
        // In ACTION_PICK mode the screen is preselected with route 1 via the long[] "RoutesId"
        // extra, so the first row of the opening tab must already show its checkmark.
        Activity picker = host.start(new Intent(RuntimeEnvironment.getApplication(), RoutesListActivity.class)
                .setAction(Intent.ACTION_PICK).putExtra("RoutesId", new long[] {1L}).putExtra("PointId", 11L));
        ListView list = (ListView) host.find("listViewRoutesList");
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imageViewCheckmark).getVisibility());

        host.tap("Трамваи");
        host.row("listViewRoutesList", 0);
        host.menu("action_done");

        // The result is sorted before comparison because the test does not fix the order of the
        // returned ids; route 1 was preselected and route 2 was checked on the tram tab.
        long[] picked = shadowOf(picker).getResultIntent().getLongArrayExtra("RoutesId");
        Arrays.sort(picked);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertArrayEquals(new long[] {1L, 2L}, picked);
    }

    private View vehicle() {
        ListView list = (ListView) host.find("listViewRouteItem");
        // The loop starts at 1 to skip the header child, and it returns the first row whose
        // transport icon is visible, or null when no vehicle is shown.
        for (int i = 1; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.imageViewTransport).getVisibility() == View.VISIBLE)
                return list.getChildAt(i).findViewById(R.id.imageViewTransport);
        return null;
    }

    @Test
    public void routeShowsVehiclesAndUserReversesAndKeepsIt() {
        host.installed();
        host.start(route(1, true));
        assertEquals(Arrays.asList("Вокзал", "Центральная площадь", "Кедровая улица", "Рынок"),
                column(host, "listViewRouteItem", "textViewPointName"));
        ListView list = (ListView) host.find("listViewRouteItem");
        // Человек стоит у остановки 11 (Центральная площадь, вторая строка после заголовка)
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.imageViewLocation).getVisibility());
        // The first stop row keeps its location icon INVISIBLE rather than GONE, so the check uses
        // that exact value.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.imageViewLocation).getVisibility());
        View vehicle = vehicle();

        host.tap("imageViewReverse");
        assertEquals(Arrays.asList("Рынок", "Кедровая улица", "Центральная площадь", "Вокзал"),
                column(host, "listViewRouteItem", "textViewPointName"));
        // Машины маршрута на линии в одном из направлений
        if (vehicle() != null)
            vehicle = vehicle();
        assertTrue("no vehicle shown", vehicle != null);
        // The icon's tag holds the vehicle id as a Long, which the cast unboxes for the database
        // lookup.
        long transportId = (Long) vehicle.getTag();
        // Tapping the vehicle leads to a screen whose favourites icon adds its route. Afterwards
        // the database must hold color 1 for that vehicle and exactly one MyRoutes row.
        vehicle.performClick();
        host.settle();
        host.tap("imageViewFavorites");
        assertTrue(host.texts().contains("Маршрут добавлен в избранное"));

        SQLiteDatabase db = LorvaBexDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertEquals(1, LorvaBexTransport.select(db, transportId).color);
        assertEquals(1, LorvaBexDatabaseHelper.getRowsCount(db, "MyRoutes"));
    }

    @Test
    public void routeScheduleShowsDeparturesStopByStop() {
        host.installed();
        host.start(route(1, true));
        // buttonChangeMode switches the page to schedule mode, whose rows use textViewStationName
        // and show departure hours such as "06"; imageViewNext then steps to the next stop.
        host.tap("buttonChangeMode");
        assertTrue(host.texts(), column(host, "listViewRouteItem", "textViewStationName").contains("Вокзал"));
        assertTrue(host.texts().contains("06"));
        host.tap("imageViewNext");
        assertEquals(Arrays.asList("Центральная площадь"), column(host, "listViewRouteItem", "textViewStationName"));
        // В режиме расписания строка - не остановка: нажатие её не открывает
        host.row("listViewRouteItem", 1);
        assertTrue(host.top() instanceof RouteItemActivity);
    }

    @Test
    public void routesAndScheduleLoadedWhileUserIsAwayShowOnReturn() {
        host.installed();
        // The executor is overridden before the tap, so the list's load is held and the list stays
        // empty until away() runs it.
        List<Runnable> held = hold();
        host.tap("imageViewRoutes");
        away(host, held);
        assertEquals(Arrays.asList("7"), column(host, "listViewRoutesList", "textViewRouteNumber"));

        host.start(route(1, true));
        // hold() is called only after the route page has loaded, so the only task held here is the
        // schedule load started by the mode switch.
        held = hold();
        host.tap("buttonChangeMode");
        away(host, held);
        assertEquals(Arrays.asList("Вокзал"), column(host, "listViewRouteItem", "textViewStationName"));
        // An empty textViewNoFlights column shows that the schedule came from the finished load
        // and not from the no-departures placeholder.
        assertTrue(host.texts(), column(host, "listViewRouteItem", "textViewNoFlights").isEmpty());
    }

    @Test
    public void numberSearchKeepsMatchingRoutesOfTab() throws Exception {
        host.installed();
        host.tap("imageViewRoutes");
        // Search keeps only routes of the current tab whose number matches the typed part: "8"
        // matches nothing on the opening tab, and "64" on the suburban tab leaves 6401.
        host.search("8");
        assertTrue(column(host, "listViewRoutesList", "textViewRouteNumber").isEmpty());
        host.tap("Электрички");
        host.search("64");
        assertEquals(Arrays.asList("6401"), column(host, "listViewRoutesList", "textViewRouteNumber"));
    }

    @Test
    public void statisticsBadgeOpensItsRoute() {
        host.installed();
        host.tap("linearLayoutStatistics");
        assertTrue(host.top() instanceof StatisticsActivity);
        String texts = host.texts();
        assertTrue(texts, texts.contains("6401") && texts.contains("7"));
        // The statistics screen shows route numbers as badges, and tapping the 6401 badge opens
        // that route's page with its three stops.
        host.tap("6401");
        assertTrue(host.top() instanceof RouteItemActivity);
        assertEquals(Arrays.asList("Вокзал", "Сосновка", "Дачная"),
                column(host, "listViewRouteItem", "textViewPointName"));
    }
}
