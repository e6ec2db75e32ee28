/*
 * SAX handler that keeps only the Stop elements within 0.3 degrees of latitude and of longitude
 * from the Location given at construction. Each kept stop becomes a map of its attributes, added
 * to nearbyStops and, for GoBack "1" or "2", also to that direction's list, with the same map
 * object shared. Other elements add nothing. The getters return the live lists after parsing.
 */
package jaltetix.phone.parser;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BusStopHandler extends DefaultHandler {

	private static String busDynInfoTag = "BusDynInfo";
	private static String essentialInfoTag = "EssentialInfo";
	private static String locationTag = "Location";
	private static String nameAttr = "name";
	private static String centerNameTag = "CenterName";
	private static String updateTimeTag = "UpdateTime";
	private static String coordinateSystemTag = "CoordinateSystem";
	private static String stopTag = "Stop";

	private static String idKey = "Id";
	private static String routeIdKey = "routeId";
	private static String nameZhKey = "nameZh";
	private static String seqNoKey = "seqNo";
	private static String pgpKey = "pgp";
	private static String terminalKey = "terminal";
	private static String districtIdKey = "districtId";
	private static String goBackKey = "GoBack";
	private static String latitudeKey = "latitude";
	private static String longitudeKey = "longitude";
	private static String extVoiceNoKey = "EXTVoiceNO";

	/**
	 * Reference point for the proximity test; it is read for every Stop, so it must be non-null
	 * before parsing.
	 */
	protected Location location;

	private Context context;
	private StringBuilder text;
	private List<Map<String, Object>> nearbyStops = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> goBackOneStops = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> goBackTwoStops = new ArrayList<Map<String, Object>>();

	public BusStopHandler(Context context, Location location) {
		super();
		this.context = context;
		this.location = location;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		text = new StringBuilder();

		Map<String, Object> map = new HashMap<String, Object>();
		if (localName.equals(stopTag)) {
			// latitude and longitude must be present and numeric: Double.parseDouble throws
			// NullPointerException on null and NumberFormatException on other text.
			double stopLat = Double.parseDouble(atts.getValue(latitudeKey));
			double stopLong = Double.parseDouble(atts.getValue(longitudeKey));
			double diffLat = location.getLatitude() - stopLat;
			double diffLong = location.getLongitude() - stopLong;
			// A box test, not a distance. Both differences must be strictly under 0.3 degrees.
			// Example: user at 25.05, 121.50 and stop at 25.30, 121.75 give 0.25 and 0.25, so the
			// stop is kept; a stop at 25.40 gives 0.35 and is dropped.
			if (Math.abs(diffLat) < 0.3 && Math.abs(diffLong) < 0.3) {
				
				map.put(idKey, atts.getValue(idKey));
				map.put(routeIdKey, atts.getValue(routeIdKey));
				map.put(nameZhKey, atts.getValue(nameZhKey));
				map.put(seqNoKey, atts.getValue(seqNoKey));
				map.put(pgpKey, atts.getValue(pgpKey));
				map.put(terminalKey, atts.getValue(terminalKey));
				map.put(districtIdKey, atts.getValue(districtIdKey));
				map.put(latitudeKey, atts.getValue(latitudeKey));
				map.put(longitudeKey, atts.getValue(longitudeKey));
				map.put(extVoiceNoKey, atts.getValue(extVoiceNoKey));
				map.put(goBackKey, atts.getValue(goBackKey));

				nearbyStops.add(map);

				// GoBack must be present here, or equals on null throws NullPointerException;
				// other values land only in nearbyStops.
				if (atts.getValue(goBackKey).equals("1")) {
					goBackOneStops.add(map);
				}

				if (atts.getValue(goBackKey).equals("2")) {
					goBackTwoStops.add(map);
				}
			}
		}

		Log.d("BusStopHandler", "AfterParsing....");
	}

	public List<Map<String, Object>> getGoBackTwoStops() {
		return goBackTwoStops;
	}

	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String endVal = text.toString();
	}

	/**
	 * Includes nearby stops of every GoBack value, not just the two direction lists.
	 */
	public List<Map<String, Object>> getNearbyStops() {
		return nearbyStops;
	}
}
