/*
 * SAX handler that collects the text of every keepsiteId element, in document order and keeping
 * duplicates, into a list read with getIds after parsing. The buffer restarts at each start tag,
 * so an end tag sees only the text gathered since the most recent opening tag.
 */
package jaltetix.phone.branch;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KeepSiteIdHandler extends DefaultHandler{
	private StringBuilder buffer;
	private final String elementName="keepsiteId";
	
	  private List<String> ids;

	  public KeepSiteIdHandler() {
		  ids = new ArrayList<String>();
	  }
				  
	  public void startElement(String uri, String localName, String qName,
	      Attributes attributes) throws SAXException {
		  buffer = new StringBuilder();		  
	  }

	  public void characters(char[] ch, int start, int length)
	      {
		  buffer.append(ch, start, length);
	  }

	  
	  public void endElement(String uri, String localName, String qName)
	      throws SAXException {	    
	    String value = buffer.toString();
	    if (localName.equals(elementName)) {
	    	ids.add(value);	      
	    }
	  }

	  public List<String> getIds() {
	    return ids;
	  }

}
