/*
 * One point of a route, identified by route, direction and order, with a location and an optional
 * attached stoppoint that clear() drops.
 */
package ru.lorvabex.citybus.lib.data;

import com.google.android.gms.maps.model.LatLng;

public class LorvaBexRoutePoint extends LorvaBexBase {
    public final long RouteId;
    public final int Direction;
    public final int Order;

    public int PointId;
    public LatLng Location;

    public LorvaBexStoppoint Point;

    public LorvaBexRoutePoint(long routeId, int direction, int order) {
        super(0);
        RouteId = routeId;
        Direction = direction;
        Order = order;
    }

    @Override
    public void clear() {
        Point = null;
    }
}
