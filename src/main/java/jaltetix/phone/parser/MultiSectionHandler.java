/*
 * SAX handler that groups item elements under their enclosing items element. Each items start
 * makes a section map of its id, multiSection and multiValueSeperator attributes plus a fresh item
 * list. Each item adds a value and text map to that list. When items closes, the list is stored
 * under the "item" key and the section is appended, so sections follow document order.
 */
package jaltetix.phone.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MultiSectionHandler extends DefaultHandler{
	
	private final String itemsTag = "items";
	private final String idAttr = "id"; 
	private final String multiSectionAttr = "multiSection";
	private final String separatorAttr = "multiValueSeperator";
	private final String itemTag = "item";
	private final String valueAttr = "value"; 
	private final String textAttr = "text"; 
		
	/**
	 * Refers to the list of the latest items element, so getItems returns only the last section's
	 * items, or null if no items element has started.
	 */
	private List<Map<String, String>> itemList;
	private Map<String, String> currentItem;
	private HashMap<String, Object> currentSection;
	private List<Map<String, Object>> sections = new ArrayList<Map<String, Object>>();
	
	private StringBuilder buffer;
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		buffer = new StringBuilder();
		
		if (localName.equals(itemsTag)) {
			currentSection = new HashMap<String, Object>();
			currentSection.put(idAttr, atts.getValue(idAttr)); 
			currentSection.put(multiSectionAttr, atts.getValue(multiSectionAttr));
			currentSection.put(separatorAttr, atts.getValue(separatorAttr));
			itemList = new ArrayList<Map<String,String>>();
		} else if (localName.equals(itemTag)) {
			currentItem = new HashMap<String,String>();
			currentItem.put(valueAttr, atts.getValue(valueAttr));
			currentItem.put(textAttr, atts.getValue(textAttr));
			// An item needs a preceding items start: before any, itemList is null and add throws;
			// after an items end, it joins the previous section's list, which that section still
			// references.
			itemList.add(currentItem);
		}		
	}

	public void characters(char[] ch, int start, int length) {
		buffer.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equals(itemsTag)) {
			currentSection.put(itemTag, itemList);
			sections.add(currentSection);
		}
	}

  public List<Map<String, String>> getItems() {
    return itemList;
  }

  public List<Map<String, Object>> getSections() {
    return sections;
  }
}
