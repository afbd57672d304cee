/*
 * Plain mutable holder for one vehicle's live state on a route: identity, position, speed and
 * heading, and estimates for upcoming stops. It has no behaviour.
 */
package ru.lorvabex.citybus.lib.data;

public class LorvaBexRouteState {
    public long TransportId;
    public String TransportNumber;
    public String TransportModel;
    public int TransportType;
    public String RouteName;
    public String RouteNumber;
    public String RouteBeginPointName;
    public String RouteEndPointName;
    public int RouteDirection;
    public String RouteCurrentPointName;
    public double Latitude;
    public double Longitude;
    public double Speed;
    public double Azimuth;
    public int AbsoluteTime;
    public double EstimateTime;
    public double EstimateTimeNext;
    public int EstimateStations;
    public double EstimateDistance;
    public double wayTime;
    public double timeToNext;
    public long RouteId;
    public boolean IsLowFloor;

    /**
     * These fields are boxed, so they start as null rather than zero like the primitive fields
     * above.
     */
    public Long time;
    public Long lastStopTime;
    public Long lastStationId;
    public Long timeDiff;
    public Long baseTime;
    public boolean isSimulated = false;
    public boolean OnStation;
}
