/*
 * Describes one leg of a found route, walking or riding, with its end points, length in metres and
 * time in minutes; subclasses fix the leg kind for good through the protected constructor.
 */
package ru.lorvabex.citybus.lib.data.findway;

import com.google.android.gms.maps.model.LatLng;

/**
 * Этап пути: пешком или на транспорте
 */
public abstract class LorvaBexWayItem {

    public enum WayItemType {
        OnBusItem,
        OnFootItem
    }

    /**
     * Вид этапа
     */
    public final WayItemType itemType;
    /**
     * Начало и конец этапа
     */
    public LatLng pointFrom, pointTo;
    /**
     * Длина этапа, м
     */
    public double distance;
    /**
     * Время на этап, мин
     */
    public double timeMinutes;

    protected LorvaBexWayItem(WayItemType itemType) {
        this.itemType = itemType;
    }
}
