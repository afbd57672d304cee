package ru.lorvabex.citybus.lib;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
        assertTrue(host.texts().contains("7\n06:00 - 22:49\nВокзал\nРынок\n"));
        host.tap("imageViewReverse");
        assertTrue(host.texts(), host.texts().contains("Рынок\nВокзал\n"));
    }

    // «Где я» на Яндекс-карте: адрес своего места, подсказка остановки, её заголовок открывает остановку.
    @Test
    public void whereAmIOnYandex() {
        AppHost host = FindWayJobsTest.home();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_MAPKIT", 1).commit();
        host.tap("imageViewLocation");
        host.setLocation(56.2035, 91.7);
        host.settle();
        host.settle();
        assertTrue(host.texts(), host.texts().contains("проспект Мира, 5"));
        host.tapMap(56.204, 91.708);
        assertTrue(host.texts().contains("Кедровая улица\nв сторону Рынка\n7\n"));
        host.tap("relativeLayoutHeader");
        assertTrue(host.top() instanceof StationItemActivity);
        assertTrue(host.texts().contains("Кедровая улица\nв сторону Рынка\n"));
    }
}
