/*
 * Exercises favourites: the favourites list, the point editor with its stop and route pickers, and
 * the point view with schedule loading, subscription and the proximity alarm. Points and routes
 * are seeded directly with LorvaBexMyPoint and LorvaBexMyRoute, or via insertOrUpdate, and are
 * read back with select through db(host), so the UI and the assertions work on the same database.
 * The alarm test sends the stored PendingIntent itself and reads the posted notification from the
 * Robolectric NotificationManager shadow.
 */
package ru.lorvabex.citybus.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexMyPoint;
import ru.lorvabex.citybus.lib.data.LorvaBexMyRoute;
import ru.lorvabex.citybus.lib.data.LorvaBexNotification;
import ru.lorvabex.citybus.lib.services.LorvaBexGeofenceService;

/** J21–J23, J36: favourites, a "my point" edited and live, the stop alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class FavoritesJobsTest {
    /**
     * Looks up the writable database again on each call, using whichever activity is on top as the
     * Context, so the helper stays usable after screens change.
     */
    private static SQLiteDatabase db(AppHost host) {
        return LorvaBexDatabaseHelper.getInstance(host.top()).getWritableDatabase();
    }

    @Test
    public void favouritesOpenAndDelete() {
        AppHost host = new AppHost();
        host.installed();
        // The point "Домой" is bound to point id 11, which the view below is expected to show as
        // "Центральная площадь".
        LorvaBexMyPoint.insert(db(host), "Домой", 11);
        // A saved route is seeded next to the point; only the point list is exercised here.
        LorvaBexMyRoute.insert(db(host), 1, 1);
        host.tap("imageViewFavorites");
        host.row("listViewMyPoints", 0);
        assertTrue(host.top() instanceof MyPointViewActivity);
        assertTrue(host.texts(), host.texts().contains("Центральная площадь"));
        host.back();
        host.longTap("Домой");
        host.tap("Удалить");
        // Deleting needs the "Да" confirmation, and both the stored rows and the screen text are
        // checked afterwards.
        host.tap("Да");
        assertEquals(0, LorvaBexMyPoint.select(db(host)).length);
        assertFalse(host.texts().contains("Домой"));
    }

    @Test
    public void editNewPoint() {
        AppHost host = new AppHost();
        host.installed();
        host.start(new Intent(host.top(), FavoritesListActivity.class));
        host.menu("action_add");
        host.tap("linearLayoutRowRoutes");
        // Opening the route picker before any stop is chosen is refused with a hint.
        assertTrue(host.texts().contains("Сначала выберите остановку"));
        host.tap("linearLayoutRowMyPointName");
        ((EditText) host.find("Новая остановка")).setText("");
        host.tap("OK");
        host.menu("action_save");
        assertTrue(host.texts().contains("Введите название"));
        host.tap("linearLayoutRowMyPointName");
        ((EditText) host.find("")).setText("Работа");
        host.tap("OK");
        host.menu("action_save");
        // With a name present, validation moves on to the missing stop, which gives a separate
        // message.
        assertTrue(host.texts().contains("Выберите остановку"));
        host.tap("linearLayoutRowPoint");
        // Процесс приложения перезапущен, пока открыт выбор остановки: в памяти ничего нет
        LorvaBexDatabaseHelper.clearCache();
        // The direction picked after the cache wipe must still resolve to point 11, as the check
        // on points[0].Point.Id below confirms.
        host.tap("в сторону Рынка");
        host.tap("linearLayoutRowRoutes");
        host.tap("7");
        // Route "7" is ticked and confirmed with action_done before the low-floor row is toggled
        // on.
        host.menu("action_done");
        host.tap("linearLayoutRowLowFloor");
        host.menu("action_save");
        assertTrue(host.top() instanceof FavoritesListActivity);
        LorvaBexMyPoint[] points = LorvaBexMyPoint.select(db(host));
        assertEquals("Работа", points[0].Name);
        assertEquals(11L, (long) points[0].Point.Id);
        assertTrue(points[0].LowFloorOnly);
        assertEquals("7", points[0].Routes.get(0).Route);
        assertTrue(host.texts().contains("Работа"));
    }

    // Точка, которой уже нет в базе: «Сохранить» ничего не делает
    @Test
    public void editMissingPointSave() {
        AppHost host = new AppHost();
        host.installed();
        // No point has id 999, so save must leave the editor open rather than finish or crash.
        host.start(new Intent(host.top(), MyPointEditActivity.class).putExtra(MyPointEditActivity.EXTRA_MYPOINT_ID, 999L));
        host.menu("action_save");
        assertTrue(host.top() instanceof MyPointEditActivity);
    }

    // Расписание ещё читается, а с экрана уже ушли
    @Test
    public void scheduleLoadsAfterLeaving() {
        AppHost host = new AppHost();
        host.installed();
        LorvaBexMyPoint.insert(db(host), "Домой", 11);
        host.start(new Intent(host.top(), MyPointViewActivity.class).putExtra("MyPointId", LorvaBexMyPoint.select(db(host))[0].Id));
        // Background work started while the hold is active goes into held; the finally block
        // always resets the AsyncTask executor, even if the tap throws, so later tests run
        // normally.
        java.util.List<Runnable> held = RoutesJobsTest.hold();
        try {
            host.tap("buttonChangeMode");
        } finally {
            org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The screen is left first, and only then do the held loads run and settle delivers their
        // results; the test passes if the late result does not crash and MainActivity is on top.
        host.back();
        held.forEach(Runnable::run);
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void livePointSubscribeAndAlarm() throws Exception {
        AppHost host = new AppHost();
        host.installed();
        // The point is built by hand with exactly one route, so the view is expected to show
        // "Рынок" and not "Парк Победы": the attached routes limit what is listed.
        LorvaBexMyPoint point = new LorvaBexMyPoint();
        point.Name = "Домой";
        point.Point = LorvaBexDatabaseHelper.getPoint(db(host), 11);
        point.Routes.add(LorvaBexDatabaseHelper.getRoute(db(host), 1));
        LorvaBexMyPoint.insertOrUpdate(db(host), point);
        long id = LorvaBexMyPoint.select(db(host))[0].Id;
        host.start(new Intent(host.top(), MyPointViewActivity.class).putExtra("MyPointId", id));
        String texts = host.texts();
        assertTrue(texts, texts.contains("Рынок") && !texts.contains("Парк Победы"));

        host.tap("textViewMyPointItemNotification");
        host.tap("Да");
        assertTrue(host.texts().contains("Подписка оформлена"));
        // Confirming the subscription must both show the toast text and store a notification row
        // for this point id.
        assertNotNull(LorvaBexNotification.selectByMyPoint(db(host), id));

        // The toast count is taken before the alarm is switched on, so exactly one new toast can
        // be asserted.
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        host.tap("Будильник у остановки");
        assertTrue(host.texts().contains("Оповещение включено"));
        assertEquals(toasts + 1, org.robolectric.shadows.ShadowToast.shownToastCount());
        Context app = host.top().getApplicationContext();
        // FLAG_NO_CREATE only returns a PendingIntent that already exists, so a non-null alarm
        // proves that switching the alarm on registered one for LorvaBexGeofenceService.
        PendingIntent alarm = PendingIntent.getService(app, 0, new Intent(app, LorvaBexGeofenceService.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT);
        // KEY_PROXIMITY_ENTERING true makes the service see the same extra that a LocationManager
        // proximity alert sends on entering the area.
        alarm.send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        host.settle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Вы рядом с остановкой «Центральная площадь»",
                shadowOf(manager).getAllNotifications().get(0).extras.getString("android.text"));
        // Открытая снова точка сразу показывает подписку
        host.back();
        host.start(new Intent(host.top(), MyPointViewActivity.class).putExtra("MyPointId", id));
        // A freshly opened view must load the stored subscription at once, which shows in its
        // m_Subscribed field.
        assertEquals(true, MapJobsTest.field(host.top(), "m_Subscribed"));
    }
}
