/*
 * One leg of a found way travelled on a route, naming the route, its end stations and the order
 * numbers of its boarding and exit points.
 */
package ru.lorvabex.citybus.lib.data.findway;

public class LorvaBexOnBusItem extends LorvaBexWayItem {
    public long routeId;
    public Long startStationId, endStationId;
    public String startStation, endStation;
    public int routePointStartOrder, routePointEndOrder;
    public int routeTransportType;
    public int routeDirection;
    public String routeNumber;

    public LorvaBexOnBusItem() {
        super(WayItemType.OnBusItem);
    }
}
