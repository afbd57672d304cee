/*
 * Checks the natural ordering of LorvaBexRoute used by Collections.sort: routes are ordered by
 * transport type first, then by route number compared as a number.
 */
package ru.lorvabex.citybus.lib.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Порядок маршрутов в списках: сначала по виду транспорта, затем по номеру как по числу.
@RunWith(RobolectricTestRunner.class)
public class LorvaBexRouteTest {
    /**
     * Builds a route with only Type and Route set, the two fields the ordering depends on.
     */
    private static LorvaBexRoute route(int type, String number) {
        LorvaBexRoute route = new LorvaBexRoute(0);
        route.Type = type;
        route.Route = number;
        return route;
    }

    @Test
    public void routesSortByTypeThenNumber() {
        List<LorvaBexRoute> routes = new ArrayList<LorvaBexRoute>(Arrays.asList(
                route(LorvaBexRoute.ROUTE_TYPE_TRAM, "1"),
                route(LorvaBexRoute.ROUTE_TYPE_BUS, "12"),
                route(LorvaBexRoute.ROUTE_TYPE_BUS, "Э"),
                route(LorvaBexRoute.ROUTE_TYPE_BUS, "7А")));
        Collections.sort(routes);

        StringBuilder order = new StringBuilder();
        for (LorvaBexRoute route : routes)
            order.append(route.Type).append(':').append(route.Route).append(' ');
        // Buses (type 1) come before the tram (type 3). Among buses "7А" precedes "12" because 7 <
        // 12, whereas plain string order would put "12" first. "Э", which has no digits, goes
        // after the numbered routes.
        assertEquals("1:7А 1:12 1:Э 3:1 ", order.toString());
    }
}
