/*
 * Collects every row element of an XML response as a map from each child element's name to its
 * text, kept in document order in a list.
 */
package jaltetix.phone.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * jaltetix/phone/parser/RowListHandler.java
 */

public class RowListHandler extends DefaultHandler {

	private StringBuilder textBuffer;
	private boolean inRow;
	private Map<String,String> currentRow;

	private final String rowTag = "row";
	private List<Map<String,String>> rows;

	public RowListHandler() {
		super();
		rows = new ArrayList<Map<String,String>>();
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		textBuffer = new StringBuilder();
		// Each row start begins a new map, so rows never share entries.
		if(localName.equals(rowTag)) {
			inRow = true;
			currentRow = new HashMap<String, String>();
		}
	}

	public void characters(char ch[], int start, int length) {
		textBuffer.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		String str = textBuffer.toString();

		// Handled before the inRow check so the row's own end tag is not stored as a child key.
		if(localName.equals(rowTag)) {
			inRow = false;
			rows.add(currentRow);
		}

		if(inRow) {
			// Untrimmed text keyed by the child's local name; a repeated child name keeps only its
			// last value.
			currentRow.put(localName, str);
		}
	}
	
	public List<Map<String,String>> getRows() {
		return rows;
	}
}
