/*
 * Parses row XML with SAX into RowItem objects. A Row or row start tag opens a new item and copies
 * its targetUrl and targetType attributes. itemAction and param tags copy their attributes onto
 * the open item. endElement stores the buffered text of known leaf elements and appends the item
 * when its Row or row tag closes. getRows returns the accumulated list after the parse.
 */
package jaltetix.phone.branch;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RowXmlHandler extends DefaultHandler{

	private final String rowTag="Row";
	/**
	 * Both spellings open and close a row, so documents using either case parse the same way.
	 */
	private final String lowerRowTag = "row";
		private final String tabNameTag="tabName";
		private final String titleTag="title";
		private final String divisionNameTag="devisionName";
		private final String postDateTag = "postDate";
		private final String itemActionTag = "itemAction";
		private final String paramTag = "param";
		private final String targetUrlTag = "targetUrl";
		private final String targetTypeTag = "targetType";
		/**
		 * Mapped to the same postDate field as postDate; when a row has both, the one that closes
		 * later wins.
		 */
		private final String xpostdateTag = "xpostdate";
	
	private StringBuilder textBuffer;
	private RowItem currentRow;
	private List<RowItem> rows = new ArrayList<RowItem>();
	
	public RowXmlHandler() {
        super();
	};

	@Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException{
		textBuffer = new StringBuilder();
		if (localName.equals(rowTag)||localName.equals(lowerRowTag)){
			currentRow = new RowItem();
			currentRow.setTargetUrl(attributes.getValue(targetUrlTag));
			currentRow.setTargetType(attributes.getValue(targetTypeTag));
		}else if (localName.equals(itemActionTag)){
			currentRow.setMethod(attributes.getValue("method"));
			currentRow.setModule(attributes.getValue("module"));
			currentRow.setName(attributes.getValue("name"));
			currentRow.setType(attributes.getValue("type"));
			
		}else if (localName.equals(paramTag)){
			// A row with several param elements keeps only the last one's value and name, since
			// each overwrites the previous.
			currentRow.setValue(attributes.getValue("value"));
			currentRow.setParamName(attributes.getValue("name"));
		}
    }
	
    @Override
    public void characters(char[] ch, int start, int length) {
        textBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException{
    	String sValue = textBuffer.toString();
    	if (localName.equals(tabNameTag)){
    		currentRow.setTabName(sValue);
    	}else if (localName.equals(titleTag)){
    		currentRow.setTitle(sValue);
    	}else if (localName.equals(divisionNameTag)){
    		currentRow.setDivisionName(sValue);
    	}else if (localName.equals(postDateTag)){
    		currentRow.setPostDate(sValue);
    	}else if (localName.equals(xpostdateTag)){
    		currentRow.setPostDate(sValue);
		}else if(localName.equals(rowTag)||localName.equals(lowerRowTag)){
    		rows.add(currentRow);
    	}
    }
    
    public List<RowItem> getRows(){
    	return this.rows;
    }
    
    
}
