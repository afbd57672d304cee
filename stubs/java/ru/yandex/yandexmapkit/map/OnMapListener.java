// Stand-in for Yandex MapKit 1.x OnMapListener.
package ru.yandex.yandexmapkit.map;

public interface OnMapListener {
    void onMapActionEvent(MapEvent event);
}
