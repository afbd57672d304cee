/*
 * Per-route totals split into forward and backward, with an optional attached route.
 */
package ru.lorvabex.citybus.lib.data;

public class LorvaBexRouteStatistics {
    public long RouteId;
    public int RouteType;
    public String RouteNumber;
    public int Total;
    public int Forward;
    public int Backward;

    public LorvaBexRoute Route;
}
