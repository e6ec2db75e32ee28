/*
 * Checks three rules under the nearest-stop screen on their own, with no launch: the range filter
 * BusStopHandler applies while parsing stops, DistanceCalculator at zero distance, and
 * BusStopRepository's lookup of a route id by a stop's routeId.
 */
package jaltetix.phone.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import jaltetix.phone.AppDriver;
import jaltetix.phone.branch.DistanceCalculator;
import jaltetix.phone.parser.BusStopHandler;
import jaltetix.phone.targettype.busstop.BusStopRepository;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

/** The rules the nearest-stop screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class CityRulesTest {

    private static Location at(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** A stop is kept within 0.3° of latitude and 0.3° of longitude on either side, no farther. */
    @Test
    public void stopsAreKeptWithinTheRangeOnEverySide() throws Exception {
        // Around the device at 22.63, 120.30: near is 0.07° and 0.05° off and kept; north and
        // south are over 1.5° off in latitude, east and west 0.35° in longitude; southeast is
        // 0.25° off in longitude but 1.23° in latitude, so both offsets must be within range.
        String[][] stops = {{"near", "22.70", "120.25"}, {"north", "24.20", "120.30"}, {"south", "21.10", "120.30"},
                {"east", "22.63", "120.65"}, {"west", "22.63", "119.95"}, {"southeast", "21.40", "120.55"}};
        StringBuilder xml = new StringBuilder("<BusDynInfo><BusInfo>");
        for (String[] stop : stops) {
            // Every stop carries the attributes the handler reads, identical but for name and
            // position.
            xml.append("<Stop Id=\"1\" routeId=\"紅1\" nameZh=\"").append(stop[0]).append("\" seqNo=\"1\" pgp=\"0\" terminal=\"0\" districtId=\"800\" GoBack=\"1\" latitude=\"")
                    .append(stop[1]).append("\" longitude=\"").append(stop[2]).append("\" EXTVoiceNO=\"1\"/>");
        }
        BusStopHandler handler = new BusStopHandler(AppDriver.app(), at(22.63, 120.30));
        // The parser comes from DeviceSaxParserFactory, so the handler sees local names as on a
        // device.
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml + "</BusInfo></BusDynInfo>")), handler);
        List<Object> kept = new ArrayList<>();
        for (Map<String, Object> stop : handler.getNearbyStops()) {
            kept.add(stop.get("nameZh"));
        }
        assertEquals(List.of("near"), kept);
    }

    /** A stop where the device stands is 0 km away, though the cosines' sum rounds past 1 there. */
    @Test
    public void aStopWhereTheDeviceStandsIsNoDistanceAway() {
        DistanceCalculator calculator = new DistanceCalculator(AppDriver.app());
        calculator.updateLocation(at(22.6270, 120.3170));
        // With zero delta, the distance must be exactly 0.
        assertEquals(0.0, calculator.distanceTo(22.6270, 120.3170), 0);
    }

    /** A stop leads to the route whose name is the stop's routeId; a stop of no known route to none. */
    @Test
    public void aStopJoinsTheRouteNamedByItsRouteId() {
        BusStopRepository repository = new BusStopRepository(AppDriver.app());
        List<Map<String, Object>> routes = new ArrayList<>();
        // Routes have ID and nameZh filled; the other columns are empty.
        for (String[] route : new String[][] {{"101", "紅1"}, {"102", "橘1"}}) {
            Map<String, Object> row = new HashMap<>();
            for (String key : new String[] {"ProviderId", "gxcode", "ddesc", "departureZh", "destinationZh"}) {
                row.put(key, "");
            }
            row.put("ID", route[0]);
            row.put("nameZh", route[1]);
            routes.add(row);
        }
        List<Map<String, Object>> stops = new ArrayList<>();
        // 綠3 names no inserted route.
        for (String routeId : new String[] {"橘1", "紅1", "綠3"}) {
            Map<String, Object> row = new HashMap<>();
            for (String key : new String[] {"Id", "nameZh", "seqNo", "pgp", "terminal", "districtId", "GoBack", "latitude", "longitude", "EXTVoiceNO"}) {
                row.put(key, "1");
            }
            row.put("routeId", routeId);
            stops.add(row);
        }
        // Stops are inserted before routes, and the lookups run after the reset call.
        repository.insertNearestStops(stops);
        repository.insertStops(routes);
        repository.resetDatabase();
        // 橘1 maps to 102 and 紅1 to 101, although the stops were inserted in the opposite order to
        // the routes.
        assertEquals("102", repository.queryRelatedId("橘1"));
        assertEquals("101", repository.queryRelatedId("紅1"));
        // An unknown route gives null, not an empty string.
        assertNull(repository.queryRelatedId("綠3"));
    }
}
