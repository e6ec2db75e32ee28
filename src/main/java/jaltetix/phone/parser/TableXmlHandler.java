/*
 * SAX handler that flattens a table into one map: th texts under "thListhead", the td texts of
 * each tr under "tdList0", "tdList1" and so on, and the tr count under "tdListCount". The map is
 * appended to rows when a tbody closes. startDocument must run first to create the lists. Example:
 * a thead with one tr of th cells and a tbody with two tr give an empty tdList0 for the header
 * row, tdList1, tdList2 and tdListCount 3.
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

public class TableXmlHandler extends DefaultHandler {

	private List<String> headers;
	private List<String> cells;
	private List<Map<String, Object>> rows;
	private Map<String, Object> currentRow;
	private StringBuilder buffer;
	private String currentElement;

	String lastText = "";
	private static String tableTag = "table";
	

	private static String theadTag = "thead";
	private static String trTag = "tr";
	private static String thTag = "th";
	private static String tdTag = "td";
	private static String tbodyTag = "tbody";

	/**
	 * Counts every tr, header rows included, and is never reset.
	 */
	int rowCount = 0;

	public TableXmlHandler() {
		super();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		buffer = new StringBuilder();
		currentElement = localName;

		// A new list for each tr, so each tdListN key keeps its own cells.
		if (localName.equals(trTag) ) 	cells = new ArrayList<String>();
		
		
		Log.d("AbsenceClass...........", "AfterParsing....");
	}

	public void startDocument() throws SAXException {

		headers = new ArrayList<String>();
		cells = new ArrayList<String>();
		rows = new ArrayList<Map<String, Object>>();
		currentRow = new HashMap<String, Object>();
		Log.d("AbsenceClass...........", "AfterParsing....");
	}

	public void endDocument() throws SAXException {
		Log.d("AbsenceClass...........", "AfterParsing....");
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		String lastText = buffer.toString().trim();

		currentElement = null;

		if (localName.equals(thTag))
			headers.add(lastText);

		if (localName.equals(theadTag))
			currentRow.put("thListhead", headers);

		if (localName.equals(tdTag))
			cells.add(lastText);

		if (localName.equals(trTag)) {
			currentRow.put("tdList" + Integer.toString(rowCount), cells);
			rowCount++;
		}
		 // With several tbody elements the same currentRow is added again, and its count keeps
		 // growing across them.
		 if(localName.equals(tbodyTag)){
			 	currentRow.put("tdListCount", rowCount);
		 		rows.add(currentRow);
		 }
		
		Log.d("Absence 元素解析end", "AfterParsing....");
	}

	public void characters(char[] ch, int start, int length) {

		buffer.append(ch, start, length);

		lastText = buffer.toString().trim();
		Log.d("個人AbsenceClass元素值", "AfterParsing....");
	}

	public List<Map<String, Object>> getRows() {
		return rows;
	}

}
