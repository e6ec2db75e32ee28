/*
 * SAX handler that turns each EstimateTime element of a bus arrival feed into a map of its
 * attributes, stamped with the route id given at construction. Each map goes into the full list
 * and, by its GoBack attribute, also into the "1" or "2" direction list, so the same map object
 * can sit in two lists. Other elements add nothing. The getters return the handler's own lists
 * once parsing has finished.
 */
package jaltetix.phone.parser;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BusEstimateTimeHandler extends DefaultHandler {

	private static String busDynInfoTag = "BusDynInfo";
	private static String essentialInfoTag = "EssentialInfo";
	private static String locationTag = "Location";
	private static String nameAttr = "name";
	private static String centerNameTag = "CenterName";
	private static String updateTimeTag = "UpdateTime";
	private static String coordinateSystemTag = "CoordinateSystem";
	private static String stopTag = "Stop";
	private static String busInfoTag = "BusInfo";
	private static String routeTag = "Route";
	private static String estimateTimeTag = "EstimateTime";

	private static String idKey = "Id"; // Route ID
	private static String stopIdKey = "StopID";
	private static String sidKey = "SID"; // 站牌號碼
	private static String stopNameKey = "StopName";
	private static String goBackKey = "GoBack"; // 0:ALL1:去程2:返程
	private static String seqNoKey = "seqNo"; // 排序
	private static String valueKey = "Value"; // 0:進站中1:將到站2:尚未發車
	private static String comeTimeKey = "comeTime"; // 2<value<99的時間,單位 :分鐘
	private static String ivrNoKey = "IVRNO";
	private static String carIdKey = "carId"; // 當 value 為 0, 1 時，會出現車牌
	private static String extVoiceNoKey = "EXTVoiceNo";

	/**
	 * Copied into every estimate map under the "Id" key.
	 */
	private String routeId;
	private StringBuilder text;
	/**
	 * Map values are attribute strings; an absent attribute is stored as null, since
	 * Attributes.getValue returns null for unknown names.
	 */
	private List<Map<String, Object>> allEstimates = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> goBackOneEstimates = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> goBackTwoEstimates = new ArrayList<Map<String, Object>>();

	public BusEstimateTimeHandler(String routeId) {
		super();
		this.routeId = routeId;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		// Reset on every start tag, so characters() only gathers text that follows the latest
		// start tag.
		text = new StringBuilder();

		// A map is built for every element but is kept only for EstimateTime.
		Map<String, Object> map = new HashMap<String, Object>();

		if (localName.equals(estimateTimeTag)) {

			map.put(idKey, routeId); // Route ID
			map.put(stopIdKey, atts.getValue(stopIdKey));
			map.put(sidKey, atts.getValue(sidKey));
			map.put(stopNameKey, atts.getValue(stopNameKey));
			map.put(goBackKey, atts.getValue(goBackKey));
			map.put(seqNoKey, atts.getValue(seqNoKey));
			map.put(valueKey, atts.getValue(valueKey));
			map.put(comeTimeKey, atts.getValue(comeTimeKey));
			map.put(ivrNoKey, atts.getValue(ivrNoKey));
			// The plate is kept only when Value is "0" or "1"; any other value stores "" under
			// carId. Value must be present, or equals on null throws NullPointerException.
			if (atts.getValue(valueKey).equals("0")
					|| atts.getValue(valueKey).equals("1")) {
				map.put(carIdKey, atts.getValue(carIdKey));
			} else {
				map.put(carIdKey, "");
			}
			map.put(extVoiceNoKey, atts.getValue(extVoiceNoKey));

			allEstimates.add(map);

			// GoBack "0" or any other value lands only in allEstimates; GoBack must be present, as
			// with Value.
			if (atts.getValue(goBackKey).equals("1")) {
				goBackOneEstimates.add(map);
			}
			if (atts.getValue(goBackKey).equals("2")) {
				goBackTwoEstimates.add(map);
			}
		}

		Log.d("BusEstimateTimeHandler", "AfterParsing....");
	}

	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);		
	}

	/**
	 * Returns the live list, not a copy, so later parsing with this handler would change what
	 * callers hold.
	 */
	public List<Map<String, Object>> getAllEstimates() {
		return allEstimates;
	}
	
	public List<Map<String, Object>> getGoBackOne() {
		return goBackOneEstimates;
	}
	
	public List<Map<String, Object>> getGoBackTwo() {
		return goBackTwoEstimates;
	}
}
