package ru.lorvabex.citybus.lib.helpers;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import ru.lorvabex.citybus.lib.CardInfoActivity;
import ru.lorvabex.citybus.lib.FindSuburbWayActivity;
import ru.lorvabex.citybus.lib.MapActivity;
import ru.lorvabex.citybus.lib.RouteItemActivity;
import ru.lorvabex.citybus.lib.StationGroupsListActivity;
import ru.lorvabex.citybus.lib.SuburbWayListActivity;
import ru.lorvabex.citybus.lib.services.LorvaBexGeofenceService;

/**
 * Конструктор intent для перехода в различных точках приложения
 */
public class LorvaBexIntentHelper {
    /**
     * Запуск активити для просмотра информации по маршруту и остановкам
     *
     * @param context Специфичный Context
     * @param routeId Идентификатор маршрута
     * @param direction Направление (можно null)
     */
    public static Intent startRouteItemActivity(Context context, long routeId, Boolean direction) {
        Intent intent = new Intent(context, RouteItemActivity.class);
        // The direction extra is omitted when null, so the receiver sees it as absent rather than
        // false.
        intent.putExtra("RouteId", routeId);
        if (direction != null) {
            intent.putExtra("Direction", direction);
        }
        return intent;
    }

    /**
     * Запуск активити для поиска маршрута на пригородном транспорте
     *
     * @param context Специфичный Context
     */
    public static Intent startFindSuburbWayActivity(Context context) {
        return new Intent(context, FindSuburbWayActivity.class);
    }

    /**
     * Запуск активити для выбора остановок
     *
     * @param context Специфичный Context
     * @param isSuburb Признак пригородных остановок (можно null)
     */
    public static Intent startStationGroupsListActivity(Context context, Boolean isSuburb) {
        // ACTION_PICK opens the list to return a chosen stop group to the caller.
        Intent intent = new Intent(context, StationGroupsListActivity.class)
                .setAction(Intent.ACTION_PICK);
        // Omitted when null, so the receiver can tell "not set" from false.
        if (isSuburb != null) intent.putExtra("EXTRA_IS_SUBURB", isSuburb);
        return intent;
    }

    /**
     * Запуск активити для просмотра маршрутов для пригородного сообщения
     *
     * @param context Специфичный Context
     * @param groupFrom Идентификатор группы остановки отправления
     * @param groupTo Идентификатор группы остановки прибытия
     * @param date Желаемое время поездки
     * @param transportTypes Типы транспортных средств
     */
    public static Intent startSuburbWayListActivity(Context context, long groupFrom, long groupTo,
                                                    Date date, ArrayList<Integer> transportTypes) {
        Intent intent = new Intent(context, SuburbWayListActivity.class);
        // The date is sent as long seconds, e.g. 90500 ms becomes 90. A null date throws
        // NullPointerException.
        intent.putExtra("EXTRA_DATE", date.getTime()/1000);
        intent.putExtra("EXTRA_GROUP_FROM", groupFrom);
        intent.putExtra("EXTRA_GROUP_TO", groupTo);
        // The list is passed as a Serializable extra.
        intent.putExtra("EXTRA_TRANSPORT_TYPES", transportTypes);
        return intent;
    }

    /**
     * Запуск активити для просмотра карты -- где я
     *
     * @param context Специфичный Context
     */
    public static Intent startWhereIMapActivity(Context context) {
        return new Intent(context, MapActivity.class);
    }

    /**
     * Запуск активити просмотра информации по проездному
     *
     * @param context Специфичный Context
     * @param state Состояние карты
     */
    public static Intent startCardInfoActivity(Context context, JSONObject state) {
        Intent intent = new Intent(context, CardInfoActivity.class);
        // The state travels as JSON text that the receiver must parse back. A null state throws
        // NullPointerException.
        intent.putExtra("EXTRA_CARDSTATE", state.toString());
        return intent;
    }

    /**
     * Запуск гео-фенсинга
     *
     * @param context Специфичный Context
     * @param message Сообщение
     * @param key Ключ
     */
    public static Intent startGeofenceService(Context context, String message, String key) {
        Intent intent = new Intent(context, LorvaBexGeofenceService.class);
        intent.putExtra("EXTRA_MESSAGE", message);
        intent.putExtra("EXTRA_KEY", key);
        return intent;
    }
}
