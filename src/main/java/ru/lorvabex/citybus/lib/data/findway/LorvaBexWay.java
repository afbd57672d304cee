package ru.lorvabex.citybus.lib.data.findway;

import java.util.ArrayList;
import java.util.List;

public class LorvaBexWay implements Comparable<LorvaBexWay> {
    /**
     * время маршрута в минутах
     */
    public double timeMinutes;
    /**
     * расстояние пешком и в автобусе
     */
    public double onFootDistance, busDistance;
    /**
     * количество пересадок
     */
    public int transfersCount;
    /**
     * этапы маршрута
     */
    public final List<LorvaBexWayItem> items = new ArrayList<>();

    /**
     * Orders ways by total minutes, so sorting puts the fastest first. Call updateTime beforehand,
     * or stale totals are compared.
     */
    @Override
    public int compareTo(LorvaBexWay another) {
        return Double.compare(timeMinutes, another.timeMinutes);
    }

    /**
     * расчет общего времени маршрута
     */
    public void updateTime() {
        // Sums the item times; an empty item list gives 0.
        double time = 0;

        for (LorvaBexWayItem item : items) {
            time += item.timeMinutes;
        }

        timeMinutes = time;
    }
}
